/*
 * Scheduled job that imports articles. execute reads an optional "type" from the job parameters
 * and collects the numbers of knl_group records that are status "C", level 1 and enabled, and of
 * that type when one is given. It passes those numbers and the whole parameter map to
 * ArticleHandler.importArticle.
 */
package kd.bos.gptas.community.km;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.community.article.handler.ArticleHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class KnlSynchronScheduleTask extends AbstractTask {
    @Override
    public void setTaskId(String id) {
        // The stored task id always starts with the class name, followed by the id it was given.
        super.setTaskId("KnlSynchronScheduleTask" + id);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String assistantNumber = (String) map.get("type");
        ArticleHandler.importArticle(getDomains(assistantNumber), map);
    }

    /**
     * 获取配置的数据源域
     */
    private List<String> getDomains(String assistantNumber) {
        List<String> domains = new ArrayList<>(20);
        // The array always has four slots; without a type the fourth entry stays null and is
        // passed along as is.
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter("status", "=", "C");
        qFilters[1] = new QFilter("level", "=", 1);
        qFilters[2] = new QFilter("enable", "=", "1");
        if (StringUtils.isNotBlank(assistantNumber)) {
            qFilters[3] = new QFilter("type", "=", assistantNumber);
        }
        // Only the number field is loaded; if nothing matches, an empty domain list still goes to
        // importArticle.
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group", "number", qFilters);
        for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
            DynamicObject cloudDy = entry.getValue();
            String number = cloudDy.getString("number");
            domains.add(number);
        }
        return domains;
    }
}
