/*
 * Wraps a caller-given code, message and cause; the errorCode parameter shadows the static
 * constant.
 */
package com.zallador.talsec.security;

public class CodedErrorException extends ErrorCodeException {
    public static final int errorCode = -8884;

    public CodedErrorException(int errorCode, String str, Throwable th) {
        super(errorCode, str, th);
    }
}
