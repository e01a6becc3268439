/*
 * Error codes of the product, turned into the platform's ErrorCode for KDBizException.
 */
package kd.bos.gptas.common;

import kd.bos.exception.ErrorCode;

public enum GptasErrorCode {
    INVALID_PARAMETER("gptas.invalidParameter", "参数无效。"),
    VECTOR_STORE_WRITE_ERROR("gptas.vectorStoreWriteError", "向量库写入失败。");

    private final String code;
    private final String message;

    GptasErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode toErrorCode() {
        return new ErrorCode(code, message);
    }
}
