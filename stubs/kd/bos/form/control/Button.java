/* Stand-in for the host platform's button; an upload button passes the uploaded file urls (Strings). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /**
     * User uploads files through the button: beforeUpload, then afterUpload with the urls unless a
     * listener refused (sent the client a beforeUploadResult with status 0).
     */
    public void upload(String[] urls) {
        List<Map<String, Object>> actions = ((FormView) getView()).getClientActions();
        int sent = actions.size();
        for (UploadListener listener : uploadListeners) {
            listener.beforeUpload(new BeforeUploadEvent(this));
        }
        if (actions.stream().skip(sent)
                .anyMatch(a -> "beforeUploadResult".equals(a.get("action")) && Map.of("status", 0).equals(a.get("param")))) {
            return;
        }
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(evt);
        }
    }
}
