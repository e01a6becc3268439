/* Stand-in for the host platform's save service: saveOperate runs the save operation, save/update store rows plainly. */
package kd.bos.servicehelper.operation;

import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public static OperationResult saveOperate(String opKey, String entityNumber, DynamicObject[] data, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityNumber, data, option);
    }

    public static DynamicObject[] save(DynamicObject[] data) {
        for (DynamicObject row : data) {
            DataStore.save(row);
        }
        return data;
    }

    public static void update(DynamicObject data) {
        DataStore.save(data);
    }
}
