package com.zallador.talsec.security;

/**
 * Exception with error code.
 */
public class ErrorCodeException extends Exception {
    public final int code;

    /**
     * Class constructor.
     *
     * @param code    Code of exception.
     * @param message Message of exception.
     */
    public ErrorCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Getter for exception code.
     *
     * @return Exception code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Class constructor.
     *
     * @param code    Code of exception.
     * @param message Message of exception.
     * @param cause   Cause of the exception.
     */
    public ErrorCodeException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }


}
