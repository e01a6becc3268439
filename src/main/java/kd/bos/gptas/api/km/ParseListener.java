/*
 * Listener of a running parse: receives progress text and is asked whether to stop.
 */
package kd.bos.gptas.api.km;

public interface ParseListener {
    boolean getStop();

    void updateProgress(String progress);
}
