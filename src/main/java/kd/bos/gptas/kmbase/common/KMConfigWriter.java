/*
 * Creates or updates the bos_knl_kmconfig row for an entity number and stores it through a "save"
 * operation. A new row saved without a SplitConfig takes chunk length, overlap and separator from
 * the entity's KMEntityType. An existing row keeps its stored chunk fields unless a SplitConfig is
 * passed. The index method is written only while the entity has no record in status "B".
 */
package kd.bos.gptas.kmbase.common;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KMConfigWriter {

    private static final String BOS_GPTAS_KM = "bos-gptas-km";

    /**
     * 保存配置到单据中,如果这个表单还没有保存过配置，使用默认值
     */
    public static void save(String entityNumber, EmbeddingModel embeddingModel, SplitConfig splitConfig, Map<String, String> params) {
        // 如果已提交单据已配置向量模型则采用向量模型数据（提交的单据向量模型可能为none）
        DynamicObject existsSubmitData = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{new QFilter("status", "=", "B")});
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_knl_kmconfig");
        // The row is found by number here, while KMConfigReader matches on kmformid.number; both
        // are set to entityNumber below.
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", entityNumber)};
        Map<Object, DynamicObject> currentData = BusinessDataReader.loadFromCache(dataEntityType, qFilters);
        DynamicObject data;
        if (currentData.isEmpty()) {
            data = new DynamicObject(dataEntityType);
            // The defaults apply only to a new row; for an existing row a null splitConfig leaves
            // its chunk fields untouched.
            if (splitConfig == null) {
                splitConfig = new SplitConfig();
                KMEntityType kmEntityType = (KMEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
                splitConfig.setChunkover(kmEntityType.getOverLap());
                splitConfig.setChunkSize(kmEntityType.getChunkLength());
                splitConfig.setSeparators(kmEntityType.getSeparator());
            }
        } else {
            data = currentData.values().iterator().next();
        }
        LocaleString caption = FormMetadataCache.getFormConfig(entityNumber).getCaption();

        data.set("number", entityNumber);
        if (existsSubmitData == null) { // 没有已提交的单据则采用传入的向量模型
            // embeddingModel must be non-null whenever no status "B" record exists; KMConfigReader
            // later resolves this name with Enum.valueOf.
            data.set("indexmethod", embeddingModel.name());
        }
        data.set("name", caption);
        // kmformid receives the entity number, so the reader's kmformid.number filter finds this
        // row.
        data.set("kmformid", entityNumber);

        if (splitConfig != null) {
            data.set("chunksize", splitConfig.getChunkSize());
            data.set("chunkoverlap", splitConfig.getChunkover());
            data.set("separators", splitConfig.getSeparators());
            data.set("keepseparator", splitConfig.isKeepSeparator());
        }
        DynamicObject[] saveData = new DynamicObject[]{data};
        SaveServiceHelper.saveOperate("save", "bos_knl_kmconfig", saveData, OperateOption.create());
    }
}
