/*
 * Vector search over knowledge entities with a given embedding model. create() returns the
 * common VectorServiceImpl for that model.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorServiceImpl;

public interface VectorService {
    static VectorService create(DynamicEmbeddingModel embeddingModel) {
        return new VectorServiceImpl(embeddingModel);
    }

    List<VectorResult> search(List<String> entityIds, String content, int topK);
}
