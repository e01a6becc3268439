/* Stand-in for the host platform's query service: flat rows of the selected columns from the in-memory DataStore. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return DataStore.query(entityNumber, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters).stream().findFirst().orElse(null);
    }

    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        return DataStore.select(entityNumber, filters).stream().map(DynamicObject::getPkValue)
                .limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
    }
}
