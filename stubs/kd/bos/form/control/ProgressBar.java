/* Stand-in for the host platform's progress bar: while started, each tick asks the listeners for the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** One client poll: onProgress on the listeners; the progress they set becomes the percent. */
    public void tick() {
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
    }
}
