/*
 * One hit of a vector search: the chunk, its score, the similarity type ("COSINE" or "L2")
 * and its rank from 1.
 */
package kd.bos.gptas.api.vector;

import java.io.Serializable;

public class VectorResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Chunk chunk;
    private float score;
    private String similarityType;
    private int rank;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
