/*
 * Stand-in for the embedding model client interface: turns a text into a vector.
 */
package kd.bos.gptas.common.embedding.service;

import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public interface EmbeddingService {
    EmbeddingVector embed(String text);
}
