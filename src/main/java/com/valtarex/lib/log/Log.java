/*
 * Maps five levels onto java.util.logging: trace to FINER, debug to FINE, info to INFO, warn to
 * WARNING, error to SEVERE. Each public method passes to log, which gets the logger named by the
 * context and records the text with an optional throwable.
 */
package com.valtarex.lib.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging front end: each context names a java.util.logging logger.
 */
public class Log {
    private Log() {
    }

    public static void trace(String context, String text) {
        log(Level.FINER, context, text, null);
    }

    public static void trace(String context, String text, Throwable t) {
        log(Level.FINER, context, text, t);
    }

    /**
     * Same level and output as the three-argument trace; the separate name changes nothing.
     */
    public static void traceException(String context, String text, Throwable t) {
        log(Level.FINER, context, text, t);
    }

    public static void debug(String context, String text) {
        log(Level.FINE, context, text, null);
    }

    public static void debug(String context, String text, Throwable t) {
        log(Level.FINE, context, text, t);
    }

    public static void info(String context, String text) {
        log(Level.INFO, context, text, null);
    }

    public static void info(String context, String text, Throwable t) {
        log(Level.INFO, context, text, t);
    }

    public static void warn(String context, String text) {
        log(Level.WARNING, context, text, null);
    }

    public static void warn(String context, String text, Throwable t) {
        log(Level.WARNING, context, text, t);
    }

    public static void error(String context, String text) {
        log(Level.SEVERE, context, text, null);
    }

    public static void error(String context, String text, Throwable t) {
        log(Level.SEVERE, context, text, t);
    }

    private static void log(Level level, String context, String text, Throwable t) {
        // Logger.getLogger throws on a null name, so a null context falls back to the root logger;
        // a null throwable logs the text alone.
        Logger.getLogger(context == null ? "" : context).log(level, text, t);
    }
}
