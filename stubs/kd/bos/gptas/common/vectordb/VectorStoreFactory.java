/*
 * Stand-in for the vector database client factory. With ai.vdb.enable=true it gives a store with
 * vector and full-text support, with milvus.host set one with vector support only, otherwise it
 * throws. The store is kept in memory per entity and shared by every instance in the JVM.
 */
package kd.bos.gptas.common.vectordb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class VectorStoreFactory {
    /** entity number -> chunk id -> stored row, in insertion order. */
    private static final Map<String, Map<Long, Map<String, Object>>> STORE = new HashMap<>();

    public static VectorStoreService create(DynamicEmbeddingModel model) {
        if ("true".equals(System.getProperty("ai.vdb.enable"))) {
            return new MemoryVectorStore(true);
        }
        if (StringUtils.isNotBlank(System.getProperty("milvus.host"))) {
            return new MemoryVectorStore(false);
        }
        throw new KDBizException("No vector database is configured (ai.vdb.enable or milvus.host).");
    }

    private static class MemoryVectorStore implements VectorStoreService {
        private final boolean fullText;

        MemoryVectorStore(boolean fullText) {
            this.fullText = fullText;
        }

        @Override
        public boolean supportVector() {
            return true;
        }

        @Override
        public boolean supportFullText() {
            return fullText;
        }

        private static List<Map<String, Object>> rows(String entityNumber, List<Long> knowledgeIds, List<Long> chunkIds) {
            synchronized (STORE) {
                return STORE.getOrDefault(entityNumber, new LinkedHashMap<>()).values().stream()
                        .filter(r -> knowledgeIds == null || knowledgeIds.contains(r.get("knowledgeId")))
                        .filter(r -> chunkIds == null || chunkIds.contains(r.get("id")))
                        .map(HashMap::new).collect(Collectors.toList());
            }
        }

        @Override
        public Map<String, List<?>> query(String entityNumber, List<Long> knowledgeIds, long start, long limit) {
            List<Map<String, Object>> page = rows(entityNumber, knowledgeIds, null).stream().skip(start).limit(limit)
                    .collect(Collectors.toList());
            Set<String> keys = new LinkedHashSet<>(List.of("vector", "id", "knowledgeId", "repoId", "groupId"));
            page.forEach(r -> keys.addAll(r.keySet()));
            Map<String, List<?>> result = new LinkedHashMap<>();
            for (String key : keys) {
                List<Object> values = new ArrayList<>(page.size());
                page.forEach(r -> values.add(r.get(key)));
                result.put(key, values);
            }
            return result;
        }

        @Override
        public boolean insert(String entityNumber, List<Map<String, Object>> rows) {
            synchronized (STORE) {
                Map<Long, Map<String, Object>> entity = STORE.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
                for (Map<String, Object> row : rows) {
                    entity.put((Long) row.get("id"), new HashMap<>(row));
                }
            }
            return true;
        }

        @Override
        public void delete(String entityNumber, List<Long> knowledgeIds) {
            synchronized (STORE) {
                Map<Long, Map<String, Object>> entity = STORE.get(entityNumber);
                if (entity != null) {
                    entity.values().removeIf(r -> knowledgeIds.contains(r.get("knowledgeId")));
                }
            }
        }

        @Override
        public List<Map<String, Object>> search(String entityNumber, List<Float> vector, List<Long> knowledgeIds,
                List<Long> chunkIds, int topK) {
            List<Map<String, Object>> hits = rows(entityNumber, knowledgeIds, chunkIds);
            hits.forEach(r -> r.put("score", cosine(vector, (List<?>) r.get("vector"))));
            hits.sort(Comparator.comparing((Map<String, Object> r) -> (Float) r.get("score")).reversed());
            return new ArrayList<>(hits.subList(0, Math.min(Math.max(topK, 0), hits.size())));
        }

        private static Float cosine(List<Float> a, List<?> b) {
            double dot = 0, na = 0, nb = 0;
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                double x = a.get(i), y = ((Number) b.get(i)).doubleValue();
                dot += x * y;
                na += x * x;
                nb += y * y;
            }
            return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
        }
    }
}
