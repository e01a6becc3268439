/*
 * Stand-in for the embedding model client's result: the vector of one embedded text.
 */
package kd.bos.gptas.common.embedding.model;

import java.util.List;

public class EmbeddingVector {
    private List<Float> vector;

    public EmbeddingVector(List<Float> vector) {
        this.vector = vector;
    }

    public List<Float> getVector() {
        return vector;
    }
}
