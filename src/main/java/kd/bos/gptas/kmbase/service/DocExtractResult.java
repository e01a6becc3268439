/*
 * Reply of the OCR service's complexDocExtract call: error code (0 = task created), description
 * and the task id as data.
 */
package kd.bos.gptas.kmbase.service;

public class DocExtractResult {
    private int errorCode;
    private String description;
    private Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
