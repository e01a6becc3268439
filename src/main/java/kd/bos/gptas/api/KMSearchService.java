/*
 * Knowledge search: searches one knowledge entity, narrowed by filters, with options for view
 * permission, rerank and chunk-sequence regrouping.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;

public interface KMSearchService {
    List<VectorResult> search(String entityId, QFilter[] filters, String content, int topK, KMSearchOption option);
}
