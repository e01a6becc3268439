/*
 * Stand-in for the vector database client interface: stores chunk vectors per entity, pages
 * them, deletes them by knowledge id and searches them by cosine similarity.
 */
package kd.bos.gptas.common.vectordb.service;

import java.util.List;
import java.util.Map;

public interface VectorStoreService {
    boolean supportVector();

    boolean supportFullText();

    /**
     * Pages the stored rows of the given knowledge ids (null = all) as parallel lists keyed by
     * field: "vector", "id", "knowledgeId", "repoId", "groupId" and any other stored field.
     */
    Map<String, List<?>> query(String entityNumber, List<Long> knowledgeIds, long start, long limit);

    /** Stores the rows; a row whose "id" is already stored replaces it. */
    boolean insert(String entityNumber, List<Map<String, Object>> rows);

    void delete(String entityNumber, List<Long> knowledgeIds);

    /**
     * Returns the stored rows closest to the vector, restricted to the knowledge ids and chunk ids
     * (null = no restriction), each with a Float "score" (cosine), best first, at most topK.
     */
    List<Map<String, Object>> search(String entityNumber, List<Float> vector, List<Long> knowledgeIds,
            List<Long> chunkIds, int topK);
}
