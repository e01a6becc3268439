/*
 * Reply of the OCR service's queryComplexDocExtractInfo call: error code (0 = ok), description and
 * the task's state and content as data.
 */
package kd.bos.gptas.kmbase.service;

public class QueryExtractInfoResult {
    private int errorCode;
    private String description;
    private DocContent data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DocContent getData() {
        return data;
    }

    public void setData(DocContent data) {
        this.data = data;
    }
}
