/*
 * Hides the developer_community_article and developer_community_qa source records by adding a
 * "number not in" filter each time the list builds its filter.
 */
package kd.bos.gptas.community.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class KnowledageSourceListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Set<String> community = new HashSet<>();
        community.add("developer_community_article");
        community.add("developer_community_qa");
        e.addCustomQFilter(new QFilter("number", "not in", community));
    }
}
