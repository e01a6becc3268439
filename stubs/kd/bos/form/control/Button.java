/* Stand-in for the host platform's button; an upload button passes the uploaded file urls (Strings). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** User uploads files through the button: beforeUpload, then afterUpload with the urls. */
    public void upload(String[] urls) {
        for (UploadListener listener : uploadListeners) {
            listener.beforeUpload(new BeforeUploadEvent(this));
        }
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(evt);
        }
    }
}
