/*
 * Shared set-up of the tests: a fresh data store with its seed rows, the vector database switched
 * on, a knowledge base configured for an entity as the platform's initialization does, and a
 * knowledge record saved (split) and audited (vectorized) through the entity's operations.
 */
package kd.bos.gptas;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

import kd.bos.data.DataStore;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.kmbase.common.KMConfigWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() {
        DataStore.reset();
        System.setProperty("ai.vdb.enable", "true");
    }

    public static void configure(String entityNumber) {
        KMConfigWriter.save(entityNumber, EmbeddingModel.KINGDEE_EMBEDDING_NEW, null, Collections.emptyMap());
    }

    public static DynamicObject audited(String entity, String number, String content) throws InterruptedException {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        data.set("number", number);
        data.set("inputcontent_tag", content);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{data}, option);
        OperationServiceHelper.executeOperate("audit", entity, new DynamicObject[]{data}, OperateOption.create());
        for (int i = 0; i < 200 && !"S".equals(BusinessDataServiceHelper.loadSingle(data.getPkValue(), entity).getString("uploadstatus")); i++) {
            Thread.sleep(50);
        }
        return data;
    }
}
