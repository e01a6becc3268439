/*
 * Marks the source of a knowledge manager row: sets field gptassource of that aikm_knl_manager
 * (or else aikm_nounknl_manager) row and saves it.
 */
package kd.bos.gptas.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GptasSourceCodeUtil {
    public static void addGptasSourceColumn(long knowledgeManagerId, String source) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(knowledgeManagerId, "aikm_knl_manager");
        if (row == null) {
            row = BusinessDataServiceHelper.loadSingle(knowledgeManagerId, "aikm_nounknl_manager");
        }
        row.set("gptassource", source);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
