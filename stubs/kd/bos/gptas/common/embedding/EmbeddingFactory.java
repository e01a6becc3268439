/*
 * Stand-in for the embedding model client factory. The service turns a text into a unit vector of
 * the model's dimension from hashed character n-grams: each unigram and bigram of the lower-cased
 * text adds +1 or -1 to one bucket, both picked by the gram's hash. The same text gives the same
 * vector and texts sharing many n-grams give close vectors. The None model has no service.
 */
package kd.bos.gptas.common.embedding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public class EmbeddingFactory {
    public static EmbeddingService create(DynamicEmbeddingModel model) {
        if (model == null || model == DynamicEmbeddingModel.None) {
            throw new KDBizException("No embedding service for the embedding model None.");
        }
        int dimension = model.getDimension();
        return text -> new EmbeddingVector(embed(text, dimension));
    }

    private static List<Float> embed(String text, int dimension) {
        double[] buckets = new double[dimension];
        String s = text == null ? "" : text.toLowerCase();
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                add(buckets, s.substring(i, i + 1));
            }
            if (i + 1 < s.length()) {
                add(buckets, s.substring(i, i + 2));
            }
        }
        double norm = 0;
        for (double b : buckets) {
            norm += b * b;
        }
        norm = Math.sqrt(norm);
        List<Float> vector = new ArrayList<>(dimension);
        for (double b : buckets) {
            vector.add(norm == 0 ? 0f : (float) (b / norm));
        }
        return vector;
    }

    private static void add(double[] buckets, String gram) {
        int h = gram.hashCode() * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        buckets[Math.floorMod(h, buckets.length)] += (h & 0x40000000) == 0 ? 1 : -1;
    }
}
