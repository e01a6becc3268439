/*
 * State of an OCR task: status ("running", "success", else failed), progress text, and on success
 * the document text and its chunk list.
 */
package kd.bos.gptas.kmbase.service;

import java.util.List;

public class DocContent {
    private String status;
    private String docContent;
    private List<String> chunkList;
    private String progress;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDocContent() {
        return docContent;
    }

    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }

    public List<String> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<String> chunkList) {
        this.chunkList = chunkList;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
