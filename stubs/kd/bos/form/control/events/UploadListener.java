/* Stand-in for the host platform's upload listener of attachment panels and buttons. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
