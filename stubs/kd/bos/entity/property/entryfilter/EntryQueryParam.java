/* Stand-in for the host platform's entry filter parameter (its items all must hold). */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }
}
