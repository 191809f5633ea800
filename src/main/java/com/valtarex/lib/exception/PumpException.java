package com.valtarex.lib.exception;

/**
 * Thrown when a process output pump cannot be started.
 */
public class PumpException extends ExecutionException {
    private static final long serialVersionUID = 1L;

    public PumpException(Throwable cause) {
        super(cause);
    }
}
