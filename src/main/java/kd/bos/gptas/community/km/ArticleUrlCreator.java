/*
 * Builds a link for a knowledge article. It loads the record's number and datasource by the
 * event's id and entity, then fills a configured URL template with the number. It does this only
 * when the number is non-blank and the datasource is 1000 or 1001.
 */
package kd.bos.gptas.community.km;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.KMUrlCreator;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.utils.ConfigReader;

/**
 * 从文章中获取地址
 */
public class ArticleUrlCreator implements KMUrlCreator {
    @Override
    public String getUrl(UrlCreateEvent event) {
        String entityNumber = event.getEntityId();
        Long knlId = event.getId();
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(knlId,entityNumber,"number,datasource");
        String number = dynamicObject.getString("number");
        long datasource = dynamicObject.getLong("datasource");
        // A blank number or any other datasource returns an empty string, never null.
        if (StringUtils.isNotBlank(number) && (datasource == 1000L || datasource == 1001L)) {
            return String.format(ConfigReader.getProperty("kingdeeknlurl2"), number);
        }
        return "";
    }
}
