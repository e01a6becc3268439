/*
 * Turns a JSON text into a list of string-keyed maps through the platform serializer, converting
 * any parse failure into a localized business exception.
 */
package kd.bos.gptas.kmbase.newsplitter.utils;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NounSplitter {

    private static final Log logger = LogFactory.getLog(NounSplitter.class);

    public List<LinkedHashMap<String, String>> parseArray(String content) {
        List<LinkedHashMap<String, String>> data;
        try {
            data = (List<LinkedHashMap<String, String>>) SerializationUtils.fromJsonString(content, List.class);
        } catch (Exception e) {
            // The cause is only logged; callers see the localized message, and no partial list is
            // ever returned.
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("数据解析失败，请检查数据格式是否正确。","NounSplitter_0",
                    "bos-gptas-km"));
        }
        return data;
    }
}
