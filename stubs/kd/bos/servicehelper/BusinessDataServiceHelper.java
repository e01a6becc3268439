/* Stand-in for the host platform's business data service over the in-memory DataStore. */
package kd.bos.servicehelper;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        return DataStore.select(entityNumber, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.load(entityNumber, pk);
    }
}
