/*
 * Stand-in for the rerank model client. It scores each hit's chunk content against the query by
 * character-bigram overlap (Dice coefficient over the lower-cased texts), keeps the best n, sets
 * their score and renumbers their rank from 1.
 */
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;

public interface RerankService {
    static RerankService create(String rerankNumber) {
        return RerankService::rerank;
    }

    List<VectorResult> rerankSearchResults(String query, List<VectorResult> hits, int topN);

    private static List<VectorResult> rerank(String query, List<VectorResult> hits, int topN) {
        List<VectorResult> results = new ArrayList<>(hits);
        for (VectorResult hit : results) {
            hit.setScore(dice(query, hit.getChunk().getContent()));
        }
        results.sort(Comparator.comparingDouble(VectorResult::getScore).reversed());
        results = new ArrayList<>(results.subList(0, Math.min(topN, results.size())));
        for (int i = 0; i < results.size(); i++) {
            results.get(i).setRank(i + 1);
        }
        return results;
    }

    private static float dice(String a, String b) {
        Map<String, Integer> ga = bigrams(a);
        Map<String, Integer> gb = bigrams(b);
        int common = 0;
        for (Map.Entry<String, Integer> e : ga.entrySet()) {
            common += Math.min(e.getValue(), gb.getOrDefault(e.getKey(), 0));
        }
        int total = ga.values().stream().mapToInt(Integer::intValue).sum()
                + gb.values().stream().mapToInt(Integer::intValue).sum();
        return total == 0 ? 0f : 2f * common / total;
    }

    private static Map<String, Integer> bigrams(String text) {
        String s = text == null ? "" : text.toLowerCase();
        Map<String, Integer> grams = new HashMap<>();
        for (int i = 0; i + 1 < s.length(); i++) {
            grams.merge(s.substring(i, i + 2), 1, Integer::sum);
        }
        return grams;
    }
}
