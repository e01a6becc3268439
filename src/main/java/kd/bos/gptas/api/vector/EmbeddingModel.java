/*
 * Fixed embedding model choices stored by name in bos_knl_kmconfig.indexmethod; DYNAMIC_EMBEDDING
 * stands for a model row picked in modeltype.
 */
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
    None, DYNAMIC_EMBEDDING, KINGDEE_EMBEDDING_NEW
}
