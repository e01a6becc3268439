/*
 * A chunk of a vector save task that failed, with the failure message.
 */
package kd.bos.gptas.api.vector;

public class VectorTaskItem {
    private final Chunk chunk;
    private final String message;

    public VectorTaskItem(Chunk chunk, String message) {
        this.chunk = chunk;
        this.message = message;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public String getMessage() {
        return message;
    }
}
