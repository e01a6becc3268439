/*
 * Stand-in for the host platform's operation service. Runs the schema's operation: a new instance
 * of each operation plug-in (onPreparePropertys, beforeExecuteOperationTransaction), then the
 * operation type's work (save/submit/audit set status A/B/C, a save keeping a status already set,
 * unaudit/unsubmit back to A, and store the rows, ids assigned in place; donothing only runs the
 * plug-ins), then afterExecuteOperationTransaction. A business exception from a plug-in fails the
 * result.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("save", "A", "submit", "B", "audit", "C", "unaudit", "A", "unsubmit", "A");

    public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] data, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject schema = EntityMetadataCache.getSchema(entityNumber);
        JSONObject operation = schema.getJSONObject("operations") == null ? null : schema.getJSONObject("operations").getJSONObject(opKey);
        String opType = operation == null ? opKey : operation.getString("type");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (operation != null && operation.getJSONArray("plugins") != null) {
            for (Object className : operation.getJSONArray("plugins")) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) TypesContainer.createInstance((String) className);
                plugin.setContext(type, option);
                plugins.add(plugin);
            }
        }
        OperationResult result = new OperationResult();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            BeforeOperationArgs before = new BeforeOperationArgs(data);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            for (DynamicObject row : data) {
                if (STATUS.containsKey(opType)) {
                    // A save keeps a status the record already has; the other types set theirs.
                    if (row.getDataEntityType().getProperty("status") != null
                            && (!"save".equals(opType) || kd.bos.dataentity.utils.StringUtils.isBlank(row.get("status")))) {
                        row.set("status", STATUS.get(opType));
                    }
                    DataStore.save(row);
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(e::getMessage);
        }
        return result;
    }
}
