/* Stand-in for the host platform's listener called before an attachment upload (an exception aborts it). */
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
