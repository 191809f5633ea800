package com.valtarex.lib.exception;

import java.io.File;

/**
 * Thrown when a command file fails a check; names the file.
 */
public class NotAFileException extends ExecutionException {
    private static final long serialVersionUID = 1L;
    private final File file;

    public NotAFileException(String message, File file) {
        super(message);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
