/*
 * Maps knowledge chunks into vector store rows (id, knowledgeId, repoId = entity number, groupId,
 * content, chunkType) and store hits back into VectorResults. The chunk of a result takes the
 * record name, sequence, extended content and text of its segment row in the knowledge entity.
 */
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stateless, so one instance can serve any entity. On the write side, the static toStoreRow merges
 * the rows of several plug-ins and adds the embedded vector. On the read side, toVectorResults
 * loads the segment rows of all hits in one query, then builds one result per hit in the order of
 * the hits.
 */
public class KnowledgeVectorStorePlugin {
    /**
     * Selecting header and entry fields together gives one row per segment, carrying its record's
     * name; rows are keyed by segmententity.id below.
     */
    private static final String SEGMENT_FIELDS = "id,name,segmententity.id,segmententity.seq,segmententity.segment_tag,segmententity.extendcontent_tag";

    public Map<String, Object> toStoreRow(String entityId, Chunk chunk) {
        Map<String, Object> row = new HashMap<>(8);
        row.put("id", chunk.getId());
        row.put("knowledgeId", chunk.getKnowledgeId());
        // repoId is the entity number, the same value KMImExportService.batchImport writes, so
        // exported and generated rows share one shape.
        row.put("repoId", entityId);
        row.put("groupId", chunk.getGroupId());
        row.put("content", chunk.getContent());
        row.put("chunkType", chunk.getChunkType());
        return row;
    }

    /**
     * The store row of a chunk: every plug-in's fields plus the chunk's embedded vector.
     */
    public static Map<String, Object> toStoreRow(List<KnowledgeVectorStorePlugin> plugins,
            EmbeddingService embeddingService, String entityId, Chunk chunk) {
        // Plug-ins are applied in list order, and a later plug-in overwrites the keys of an
        // earlier one. The vector is put last, so no plug-in can replace it. An empty list gives a
        // row holding only the vector.
        Map<String, Object> row = new HashMap<>(8);
        for (KnowledgeVectorStorePlugin plugin : plugins) {
            row.putAll(plugin.toStoreRow(entityId, chunk));
        }
        // One embedding call per chunk, made on its content.
        row.put("vector", embeddingService.embed(chunk.getContent()).getVector());
        return row;
    }

    public List<VectorResult> toVectorResults(String entityId, List<Map<String, Object>> hits) {
        List<Long> chunkIds = new ArrayList<>(hits.size());
        for (Map<String, Object> hit : hits) {
            // Ids are cast to Long, so the store has to return them as Long.
            chunkIds.add((Long) hit.get("id"));
        }
        Map<Long, DynamicObject> segments = new HashMap<>(hits.size());
        // Without hits the query is skipped and an empty list is returned.
        if (!chunkIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entityId, SEGMENT_FIELDS,
                    new QFilter[]{new QFilter("segmententity.id", "in", chunkIds)})) {
                segments.put(row.getLong("segmententity.id"), row);
            }
        }
        List<VectorResult> results = new ArrayList<>(hits.size());
        for (Map<String, Object> hit : hits) {
            Chunk chunk = new Chunk();
            chunk.setId((Long) hit.get("id"));
            chunk.setEntityId(entityId);
            chunk.setKnowledgeId((Long) hit.get("knowledgeId"));
            chunk.setGroupId((Long) hit.get("groupId"));
            chunk.setContent((String) hit.get("content"));
            chunk.setChunkType((String) hit.get("chunkType"));
            // A hit whose segment row is no longer found keeps the store's content, a null name
            // and chunkSeq 0.
            DynamicObject segment = segments.get(chunk.getId());
            if (segment != null) {
                chunk.setKnowledgeName(segment.getString("name"));
                chunk.setChunkSeq(segment.getInt("segmententity.seq"));
                chunk.setExtendContent(segment.getString("segmententity.extendcontent_tag"));
                // The store's text is replaced by the current segment text. If a segment changed
                // after its vector was saved, the result shows the new text while its score still
                // comes from the old vector.
                chunk.setContent(segment.getString("segmententity.segment_tag"));
            }
            VectorResult result = new VectorResult();
            result.setChunk(chunk);
            // Any numeric score type is accepted. The similarity type is set to COSINE for every
            // hit, and the rank is left at 0.
            result.setScore(((Number) hit.get("score")).floatValue());
            result.setSimilarityType("COSINE");
            results.add(result);
        }
        return results;
    }
}
