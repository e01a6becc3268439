/*
 * Stand-in for the host platform's JSON serialization (fastjson). Read back as Map or List, JSON
 * objects become LinkedHashMaps and arrays ArrayLists; other classes are read as beans.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (Map.class.isAssignableFrom(cls) || List.class.isAssignableFrom(cls)) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
