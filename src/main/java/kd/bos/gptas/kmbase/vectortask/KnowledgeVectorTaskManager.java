/*
 * Runs vector save tasks for knowledge chunks. submitForKnowledge returns a task id at once and,
 * on a pool thread, embeds the chunks knowledge by knowledge and saves them in place of the
 * knowledge's stored vectors, recording each knowledge's KnowledgeVectorModel and each failed
 * chunk as a VectorTaskItem, then calls back with the models.
 * The task state lives in a static registry keyed by task id, read by the static lookups.
 */
package kd.bos.gptas.kmbase.vectortask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.KnowledgeVectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Instances only hold the embedding service, the vector store and the plugins used to build store
 * rows; the two registries and the pool are static, so every manager shares them, and a task id
 * returned by one instance can be read through the static lookups without that instance.
 */
public class KnowledgeVectorTaskManager {
    private static final Log log = LogFactory.getLog(KnowledgeVectorTaskManager.class);
    /**
     * Task id to (knowledge id to outcome). A knowledge's model appears only once that knowledge
     * is finished, so a lookup during a running task sees the finished knowledges in processing
     * order.
     */
    private static final Map<String, Map<Long, KnowledgeVectorModel>> KNOWLEDGES = new ConcurrentHashMap<>();
    private static final Map<String, List<VectorTaskItem>> FAILED_ITEMS = new ConcurrentHashMap<>();
    /**
     * Ten threads shared by all managers; further submissions wait in the pool's queue.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(KnowledgeVectorTaskManager.class.getName(), 10);

    private final EmbeddingService embeddingService;
    private final VectorStoreService vectorStore;
    private final List<KnowledgeVectorStorePlugin> plugins;

    public KnowledgeVectorTaskManager(EmbeddingService embeddingService, VectorStoreService vectorStore,
            List<KnowledgeVectorStorePlugin> plugins) {
        this.embeddingService = embeddingService;
        this.vectorStore = vectorStore;
        this.plugins = plugins;
    }

    /**
     * Both registry entries are put before the job is submitted, so a lookup with the returned id
     * finds empty containers, never null, even before the pool thread starts. An empty chunk list
     * gives no groups, and the callback, if one is given, receives an empty list.
     */
    public String submitForKnowledge(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> resultCallBack) {
        String taskId = UUID.randomUUID().toString();
        // The pool thread writes while the lookups read; the synchronized LinkedHashMap keeps
        // knowledges in first-seen order.
        Map<Long, KnowledgeVectorModel> models = Collections.synchronizedMap(new LinkedHashMap<>());
        List<VectorTaskItem> failed = new CopyOnWriteArrayList<>();
        KNOWLEDGES.put(taskId, models);
        FAILED_ITEMS.put(taskId, failed);
        // Grouping keeps the order in which each knowledge id first appears: knowledge ids 5, 7, 5
        // on chunks c1, c2, c3 give 5:[c1, c3] then 7:[c2].
        Map<Long, List<Chunk>> byKnowledge = new LinkedHashMap<>();
        for (Chunk chunk : chunks) {
            byKnowledge.computeIfAbsent(chunk.getKnowledgeId(), k -> new ArrayList<>()).add(chunk);
        }
        // Knowledges are saved one after another on a single pool thread; returning null makes the
        // lambda a Callable.
        threadPool.submit(() -> {
            for (Map.Entry<Long, List<Chunk>> entry : byKnowledge.entrySet()) {
                models.put(entry.getKey(), saveKnowledge(entry.getKey(), entry.getValue(), failed));
            }
            if (resultCallBack != null) {
                // The callback runs on the pool thread and gets a copy of the values, not the live
                // map.
                resultCallBack.accept(new ArrayList<>(models.values()));
            }
            return null;
        });
        return taskId;
    }

    /**
     * Each chunk is embedded into a store row, and a failure is recorded for that chunk while the
     * loop goes on. The vectors are then replaced with only the chunks that embedded. With three
     * chunks where the second fails, chunks one and three are stored and the model is unsuccessful
     * with the second chunk's message.
     */
    private KnowledgeVectorModel saveKnowledge(Long knowledgeId, List<Chunk> chunks, List<VectorTaskItem> failed) {
        KnowledgeVectorModel model = new KnowledgeVectorModel();
        model.setKnowledgeId(knowledgeId);
        // Holds every chunk id, whether or not the chunk could be embedded.
        List<Long> chunkIds = new ArrayList<>(chunks.size());
        List<Chunk> embedded = new ArrayList<>(chunks.size());
        List<Map<String, Object>> rows = new ArrayList<>(chunks.size());
        String message = null;
        for (Chunk chunk : chunks) {
            chunkIds.add(chunk.getId());
            try {
                rows.add(KnowledgeVectorStorePlugin.toStoreRow(plugins, embeddingService, chunk.getEntityId(), chunk));
                embedded.add(chunk);
            } catch (Exception e) {
                log.error("embed chunk failed", e);
                message = e.getMessage();
                failed.add(new VectorTaskItem(chunk, message));
            }
        }
        // With no embedded rows the store is not touched, so the knowledge's earlier vectors
        // remain.
        if (!rows.isEmpty()) {
            String storeError;
            try {
                // The first chunk's entity id is used for the whole knowledge. Deleting by
                // knowledge id before inserting replaces the old vectors; if the delete throws,
                // the insert is not attempted.
                vectorStore.delete(chunks.get(0).getEntityId(), Collections.singletonList(knowledgeId));
                storeError = vectorStore.insert(chunks.get(0).getEntityId(), rows) ? null
                        : ResManager.loadKDString("向量库写入失败。", "KnowledgeVectorTaskManager_0", "bos-gptas-km");
            } catch (Exception e) {
                log.error("vector store write failed", e);
                storeError = e.getMessage();
            }
            // A store error overrides any embedding message and marks every embedded chunk failed,
            // so each chunk of the knowledge shows up in the failed list at most once.
            if (storeError != null) {
                message = storeError;
                for (Chunk chunk : embedded) {
                    failed.add(new VectorTaskItem(chunk, storeError));
                }
            }
        }
        model.setChunkIds(chunkIds);
        model.setSuccess(message == null);
        model.setMessage(message);
        return model;
    }

    /**
     * Returns a snapshot copy; an unknown task id gives an empty list.
     */
    public static List<VectorTaskItem> getFailedVectorTaskChunks(String taskId) {
        List<VectorTaskItem> failed = FAILED_ITEMS.get(taskId);
        return failed == null ? Collections.emptyList() : new ArrayList<>(failed);
    }

    /**
     * Null both for an unknown task and for a knowledge that is not finished yet.
     */
    public static KnowledgeVectorModel getVectorKnowledge(String taskId, Long knowledgeId) {
        Map<Long, KnowledgeVectorModel> models = KNOWLEDGES.get(taskId);
        return models == null ? null : models.get(knowledgeId);
    }

    public static List<KnowledgeVectorModel> getVectorKnowledges(String taskId) {
        Map<Long, KnowledgeVectorModel> models = KNOWLEDGES.get(taskId);
        if (models == null) {
            return Collections.emptyList();
        }
        // Holding the map's lock while copying keeps a concurrent put from the pool thread out of
        // the iteration.
        synchronized (models) {
            return new ArrayList<>(models.values());
        }
    }
}
