/*
 * Imports the community's articles into a knowledge entity. For each knowledge-group number it
 * lists the group's articles from the community ArticleService and writes each into the entity
 * params "entityid" (number, title as name, datasource 1000 for an article and 1001 for a Q&A
 * post, the group, the content), updating the record with the same number or creating one. The
 * rows go through the entity's save operation with isNeedSplit, so their content is split.
 */
package kd.bos.gptas.community.article.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArticleHandler {

    public static void importArticle(List<String> domains, Map<String, Object> params) {
        String entityId = (String) params.get("entityid");
        List<DynamicObject> rows = new ArrayList<>(16);
        for (String groupNumber : domains) {
            DynamicObject group = BusinessDataServiceHelper.loadSingle("knl_group",
                    new QFilter[] {new QFilter("number", "=", groupNumber)});
            List<Map<String, Object>> articles = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "dev", "community", "ArticleService", "listArticles", groupNumber);
            for (Map<String, Object> article : articles) {
                String number = (String) article.get("number");
                DynamicObject row = BusinessDataServiceHelper.loadSingle(entityId,
                        new QFilter[] {new QFilter("number", "=", number)});
                if (row == null) {
                    row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
                    row.set("number", number);
                }
                row.set("name", article.get("title"));
                row.set("datasource", Boolean.TRUE.equals(article.get("qa")) ? 1001L : 1000L);
                row.set("group", group);
                row.set("inputcontent_tag", article.get("content"));
                rows.add(row);
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        SaveServiceHelper.saveOperate("save", entityId, rows.toArray(new DynamicObject[0]), option);
    }
}
