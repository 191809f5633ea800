/*
 * Checked exception for a failed operation, made with a message, a cause or neither; the library's
 * file and pump exceptions extend it.
 */
package com.valtarex.lib.exception;

/**
 * A failure while carrying out an operation.
 */
public class ExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExecutionException() {
        super();
    }

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }
}
