/* Stand-in for the host platform's business data reader over the in-memory DataStore; select fields are ignored (full rows). */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectFields) {
        return DataStore.load(entityNumber, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields, QFilter[] filters) {
        return loadFromCache(entityNumber, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.select(entityNumber, filters).forEach(row -> result.put(row.getPkValue(), row));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : load(pks, type)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> DataStore.load(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
