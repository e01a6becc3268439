/*
 * Vector service of one embedding model: embeds chunks and writes them to the model's vector
 * store in place of the stored chunks of their knowledge ids, deletes them by knowledge id, and
 * searches entities by the embedded question, restricted by knowledge ids and chunk ids. Chunks
 * and hits are mapped to and from store rows by the installed KnowledgeVectorStorePlugins;
 * listeners get the count of chunks saved.
 */
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class VectorServiceImpl implements VectorService {
    /**
     * Every embedding and store call goes through the one model given at construction, so each
     * instance serves exactly one embedding model.
     */
    private final DynamicEmbeddingModel embeddingModel;
    protected VectorStoreService vectorStore;
    /**
     * batchSave hands the whole list to toStoreRow, but search maps hits with the first plugin
     * only, so an empty list makes search throw.
     */
    private List<KnowledgeVectorStorePlugin> vectorStorePluginList =
            Collections.singletonList(new KnowledgeVectorStorePlugin());
    /**
     * A copy-on-write list lets listeners be added while batchSave is notifying others.
     */
    private final List<Consumer<Integer>> embeddingCompleteListeners = new CopyOnWriteArrayList<>();

    public VectorServiceImpl(EmbeddingModel embeddingModel) {
        this(DynamicEmbeddingModel.getByEmbeddingModel(embeddingModel));
    }

    public VectorServiceImpl(DynamicEmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
        this.vectorStore = VectorStoreFactory.create(embeddingModel);
    }

    public void setVectorStorePlugin(List<KnowledgeVectorStorePlugin> plugins) {
        // The given list is kept as is, not copied.
        this.vectorStorePluginList = plugins;
    }

    public List<KnowledgeVectorStorePlugin> getVectorStorePluginList() {
        return vectorStorePluginList;
    }

    /**
     * The entity ids are not used here; the service comes from EmbeddingFactory for this
     * instance's model.
     */
    public EmbeddingService getEmbeddingService(List<String> entityIds) {
        return EmbeddingFactory.create(embeddingModel);
    }

    public void addEmbeddingCompleteListener(Consumer<Integer> listener) {
        embeddingCompleteListeners.add(listener);
    }

    /**
     * Every chunk is embedded before anything is deleted, so an embedding failure leaves the
     * stored chunks untouched.
     */
    public boolean batchSave(String entityId, List<Chunk> chunks) {
        EmbeddingService embeddingService = getEmbeddingService(Collections.singletonList(entityId));
        List<Map<String, Object>> rows = new ArrayList<>(chunks.size());
        for (Chunk chunk : chunks) {
            rows.add(KnowledgeVectorStorePlugin.toStoreRow(vectorStorePluginList, embeddingService, entityId, chunk));
        }
        // Each knowledge id is deleted once; for chunks with ids 7, 7 and 9 the delete gets [7,
        // 9]. If the following insert returns false, those deletions are not undone.
        vectorStore.delete(entityId, chunks.stream().map(Chunk::getKnowledgeId).distinct().collect(Collectors.toList()));
        if (!vectorStore.insert(entityId, rows)) {
            return false;
        }
        // Listeners run only after a successful insert and get the number of chunks passed in, for
        // example 3, not the number of rows written.
        for (Consumer<Integer> listener : embeddingCompleteListeners) {
            listener.accept(chunks.size());
        }
        return true;
    }

    public void delete(String entityId, List<Long> knowledgeIds) {
        vectorStore.delete(entityId, knowledgeIds);
    }

    @Override
    public List<VectorResult> search(List<String> entityIds, String content, int topK) {
        // Passes null for both the knowledge-id and the chunk-id filter.
        return search(entityIds, null, null, content, topK);
    }

    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds,
            String content, int topK) {
        // The question is embedded once, and that vector is reused for every entity.
        List<Float> vector = getEmbeddingService(entityIds).embed(content).getVector();
        List<VectorResult> results = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> hits = vectorStore.search(entityId, vector, knowledgeIds, chunkIds, topK);
            results.addAll(vectorStorePluginList.get(0).toVectorResults(entityId, hits));
        }
        // Merges all entities' hits by descending score; the sort is stable, so equal scores keep
        // the entity order.
        results.sort(Comparator.comparing(VectorResult::getScore).reversed());
        // For example, two entities returning five hits each with topK 5 leave the five best of
        // ten; a negative topK makes subList throw.
        if (results.size() > topK) {
            results = new ArrayList<>(results.subList(0, topK));
        }
        // Ranks start at 1 and are set after the cut, so they run 1 to topK.
        for (int i = 0; i < results.size(); i++) {
            results.get(i).setRank(i + 1);
        }
        return results;
    }
}
