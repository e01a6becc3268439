/*
 * An embedding model described by an aikm_embedding_model row (number, name, embeddingconfig,
 * dimension, maxtoken). The row is loaded lazily, by pk, or by number for KINGDEE_EMBEDDING_NEW;
 * None has no row.
 */
package kd.bos.gptas.api.vector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Every getter goes through the synchronized getRow. getRow queries aikm_embedding_model at most
 * once per instance and caches the result, including a null result. When no row exists, getNumber
 * falls back to the number given at construction, and getDimension and getMaxToken return 0. The
 * two constants are shared, so their row is loaded once and then reused by every caller.
 */
public class DynamicEmbeddingModel {
    private static final String ENTITY = "aikm_embedding_model";

    /**
     * Has neither pk nor number, so getRow never queries. getNumber returns null and both sizes
     * return 0.
     */
    public static final DynamicEmbeddingModel None = new DynamicEmbeddingModel(null, null);
    public static final DynamicEmbeddingModel KINGDEE_EMBEDDING_NEW = new DynamicEmbeddingModel(null, "KINGDEE_EMBEDDING_NEW");

    private final Object modelPk;
    private final String modelNumber;
    private DynamicObject row;
    private boolean loaded;

    /**
     * Public construction is by pk only; lookup by number is used only by the
     * KINGDEE_EMBEDDING_NEW constant.
     */
    public DynamicEmbeddingModel(Object modelPk) {
        this(modelPk, null);
    }

    private DynamicEmbeddingModel(Object modelPk, String modelNumber) {
        this.modelPk = modelPk;
        this.modelNumber = modelNumber;
    }

    public static DynamicEmbeddingModel getByEmbeddingModel(EmbeddingModel embeddingModel) {
        switch (embeddingModel) {
            case None:
                return None;
            case KINGDEE_EMBEDDING_NEW:
                return KINGDEE_EMBEDDING_NEW;
            default:
                // DYNAMIC_EMBEDDING has no shared instance and falls here with an
                // IllegalArgumentException. A model row for it has to be built with the pk
                // constructor.
                throw new IllegalArgumentException("No fixed model for " + embeddingModel);
        }
    }

    public String getNumber() {
        DynamicObject model = getRow();
        return model == null ? modelNumber : model.getString("number");
    }

    public int getDimension() {
        DynamicObject model = getRow();
        return model == null ? 0 : model.getInt("dimension");
    }

    public int getMaxToken() {
        DynamicObject model = getRow();
        return model == null ? 0 : model.getInt("maxtoken");
    }

    private synchronized DynamicObject getRow() {
        if (!loaded) {
            if (modelPk != null) {
                // A pk takes precedence. A number is looked up only when no pk was given.
                row = BusinessDataServiceHelper.loadSingle(modelPk, ENTITY);
            } else if (modelNumber != null) {
                row = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("number", "=", modelNumber)});
            }
            // Set even when nothing was found, so a missing row is not looked up again for this
            // instance.
            loaded = true;
        }
        return row;
    }
}
