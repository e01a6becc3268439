/*
 * Stand-in for the host platform's attachment panel: keeps the attachment data (maps name, url,
 * relativeUrl, visible) and runs the upload and remove listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /**
     * User uploads files (maps url, name): beforeAttachmentUpload (an exception aborts), upload,
     * the files join the attachment data unless cancelled (the cancel message is shown), afterUpload.
     */
    public void upload(List<Map<String, Object>> files) {
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, files);
        for (BeforeAttachmentUploadListener listener : beforeUploadListeners) {
            listener.beforeAttachmentUpload(before);
        }
        UploadEvent evt = new UploadEvent(this, files.toArray());
        for (UploadListener listener : uploadListeners) {
            listener.upload(evt);
        }
        if (evt.isCancel()) {
            if (evt.getCancelMsg() != null) {
                getView().showErrorNotification(evt.getCancelMsg());
            }
        } else {
            for (Map<String, Object> file : files) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", file.get("name"));
                data.put("url", file.get("url"));
                data.put("relativeUrl", file.get("relativeUrl"));
                data.put("visible", "1111");
                attachmentData.add(data);
            }
        }
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(evt);
        }
    }

    /** User removes the attachment at the index: afterRemove with its data. */
    public void remove(int index) {
        UploadEvent evt = new UploadEvent(this, new Object[]{attachmentData.remove(index)});
        for (UploadListener listener : uploadListeners) {
            listener.afterRemove(evt);
        }
    }
}
