/* Stand-in for the host platform's business exception; with an ErrorCode the message is the code's message. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
