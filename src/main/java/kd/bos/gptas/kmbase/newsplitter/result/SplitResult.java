/*
 * One split chunk with its extended content (for example the answer of a Q/A pair) and its
 * segment type; a blank type is stored as TEXT by CommonSplitBuilder.
 */
package kd.bos.gptas.kmbase.newsplitter.result;

public class SplitResult {
    private String content;
    private String extendContent;
    private String segmentType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public String getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }
}
