/*
 * Business exception of the product: carries one of its error codes with a message that is shown
 * to the user.
 */
package kd.bos.gptas.common;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class GptasException extends KDBizException {
    public GptasException(GptasErrorCode errorCode, String message) {
        super(new ErrorCode(errorCode.toErrorCode().getCode(), message));
    }
}
