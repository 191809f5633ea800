/*
 * Launches an external command as a child process and waits for its exit value. execute rejects an
 * empty command, validates absolute paths through checkExecutable, and builds the command line
 * with buildCommandLine. It then either calls Runtime.exec directly or, when useOsCommand is set,
 * picks a launcher by testing prefixes of osName. An OutputPump reads the child's output while the
 * caller blocks in waitFor, and the pump is shut down on both the success and the failure path.
 * The strings, settings and osName fields are set once in the static initializer and shared by
 * every call.
 */
package com.valtarex.lib.process;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import com.valtarex.kvm.client.framebuffer.ExecutionContext;
import com.valtarex.lib.exception.ExecutionException;
import com.valtarex.lib.exception.MissingFileException;
import com.valtarex.lib.exception.NotAFileException;
import com.valtarex.lib.exception.PumpException;
import com.valtarex.lib.exception.UnreadableFileException;
import com.valtarex.lib.log.Log;

public class ProcessRunner {
    /**
     * Shared Settings instance chosen at class load from a system property with a default; it
     * supplies the command templates used by runWithConfiguredCommand and runWithAltCommand.
     */
    static final Settings settings;
    /**
     * Table of log texts, settings keys and command prefixes; index 4 is the tag on every Log call
     * here and index 0 is the pattern replaced in the templates.
     */
    private static final String[] strings;
    /**
     * Read once at class load; execute compares its prefix to pick a launcher.
     */
    private static String osName;

    /**
     * Runs the command with the given options, waits for it to finish
     * and returns its exit value.
     */
    public static int execute(String command, String options, boolean useOsCommand, boolean pipe) throws ExecutionException, MissingFileException, NotAFileException, UnreadableFileException {
        int timeout = Settings.timeout;
        // A null or empty command fails before anything is logged or launched; the exception
        // carries a File with an empty path because there is no name to report.
        if (command == null || command.length() <= 0) {
            throw new MissingFileException(strings[16], new File(""));
        }
        // Normalising null to empty keeps the literal text "null" out of the command line built
        // later.
        if (options == null) {
            options = "";
        }

        Log.info(strings[4], strings[21] + command + strings[15] + options + "");

        // Only absolute paths are checked; a relative command is left to the lookup that exec
        // performs.
        checkExecutable(command);
        OutputPump pump = null;
        int val;

        /*
         * Attempt to launch process and capture its exit value.
         */
        Process process = null;
        try {
            if (useOsCommand) {
                Log.info(strings[4], strings[18] + osName);
                if (osName.startsWith(strings[14])) {
                    process = runViaCmd(command, options);
                } else if (osName.startsWith(strings[23])) {
                    process = runWithAltCommand(command, options);
                } else {
                    // Fallback for any OS name that matches neither prefix above.
                    process = runWithConfiguredCommand(command, options);
                }
            } else {
                // Just do a normal call
                String cmd = buildCommandLine(command, options, false);
                Log.info(strings[4], strings[22] + cmd + "");
                // Runtime.exec(String) splits this line on whitespace, which is why this path
                // builds it without quoting.
                process = Runtime.getRuntime().exec(cmd);
            }

            // Start pumping the process output
            try {
                // The pump is started before waitFor so the child's output is consumed while this
                // thread blocks.
                pump = new OutputPump(process, pipe);
                pump.start();
                Log.info(strings[4], strings[17]);
            } catch (PumpException e) {
                // The process keeps running if the pump cannot be started.
                Log.warn(strings[4], strings[20]);
            }

            val = process.waitFor();
            Log.info(strings[4], strings[19] + command + strings[24] + val);
        } catch (Exception exc) {
            // IOException from exec and InterruptedException from waitFor both end here; the pump
            // is stopped and the child destroyed before wrapping, so no process is left running.
            Log.info(strings[4], strings[13], exc);
            if (pump != null) {
                pump.shutdown();
                pump = null;
            }
            if (process != null) {
                process.destroy();
            }
            if (exc instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers.
                Thread.currentThread().interrupt();
            }
            throw new ExecutionException(exc);
        }

        /*
         * Clean up after thread.
         */
        if (pump != null) {
            pump.shutdown();
            pump = null;
        }
        // Uses the timeout value captured on entry, not a fresh read of Settings.timeout.
        if (timeout != 0) {
            ExecutionContext.counter++;
        }
        return val;
    }

    /**
     * Only launcher that asks buildCommandLine to quote; the result is appended to a fixed prefix
     * from the table.
     */
    private static Process runViaCmd(String command, String options) throws IOException {
        String cmd = buildCommandLine(command, options, true);
        Log.info(strings[4], strings[26] + cmd + "");
        return Runtime.getRuntime().exec(strings[25] + cmd + "");
    }

    private static Process runWithConfiguredCommand(String command, String options) throws IOException {
        String cmd = buildCommandLine(command, options, false);
        Log.info(strings[4], strings[29] + cmd + "");
        // The command line is placed into a template taken from settings; quoteReplacement keeps
        // any dollar sign or backslash in a path literal instead of letting replaceAll read it as
        // a group reference.
        cmd = settings.getString(strings[28]).replaceAll(strings[0], Matcher.quoteReplacement(cmd));
        Log.info(strings[4], strings[27] + cmd + "");
        return Runtime.getRuntime().exec(cmd);
    }

    private static Process runWithAltCommand(String command, String options) throws IOException {
        String cmd = buildCommandLine(command, options, false);
        Log.info(strings[4], strings[1] + cmd + "");
        // Same substitution as runWithConfiguredCommand, but with a different template key.
        cmd = settings.getString(strings[2]).replaceAll(strings[0], Matcher.quoteReplacement(cmd));
        Log.info(strings[4], strings[3] + cmd + "");
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Result is always command, a space, then options; for example "a b" with "-x" and quote false
     * gives "a b -x".
     */
    private static String buildCommandLine(String command, String options, boolean quote) {
        int timeout = Settings.timeout;
        if (quote && command.indexOf(' ') >= 0) {
            // When the command has a colon and timeout is non-zero, only the text up to and
            // including the first colon is kept.
            int colonIndex = command.indexOf(':');
            if (colonIndex >= 0) {
                String commandTmp = command.substring(0, colonIndex + 1);
                if (command.length() > colonIndex + 1) {
                    command = commandTmp + "" + command.substring(colonIndex + 1) + "";
                    if (timeout != 0) {
                        command = commandTmp;
                    }
                } else {
                    command = commandTmp;
                }
            }
            if (colonIndex < 0 || timeout != 0) {
                command = "" + command + "";
            }
        }
        command = command + " " + options;
        return command;
    }

    /**
     * Checks run in order exists, isFile, canRead; exists comes first because a missing file would
     * also fail isFile, and it gives the more specific exception.
     */
    public static void checkExecutable(String command) throws ExecutionException, MissingFileException, NotAFileException, UnreadableFileException {
        int timeout = Settings.timeout;
        Log.info(strings[4], strings[5] + command + "");
        File file = new File(command);

        if (!file.isAbsolute()) {
            Log.info(strings[4], strings[8]);
            return;
        }

        if (!file.exists()) {
            Log.info(strings[4], strings[7] + command + "");
            throw new MissingFileException(strings[9], file);
        }

        if (!file.isFile()) {
            Log.info(strings[4], strings[11] + command + "");
            throw new NotAFileException(strings[12], file);
        }

        if (!file.canRead()) {
            Log.info(strings[4], strings[10] + command + "");
            throw new UnreadableFileException(strings[6], file);
        }
        // Reached only when every check passed.
        if (ExecutionContext.counter != 0) {
            Settings.timeout = ++timeout;
        }
    }

    // Unmasks the first character of a one-character string.
    private static char[] xorToChars(String input) {
        final char[] out = input.toCharArray();
        char[] temp = out;

        // Only a string of exactly one character is changed; longer or empty input is returned as
        // it came.
        if (temp.length == 1) {
           out[0] ^= 0x44;
        }

        return out;
    }

    // Unmasks every character with a key that repeats every five characters.
    private static String xorToString(char[] input) {
        int index = 0;
        while (index < input.length) {
            int mod = index % 5;
            input[index] ^= mod == 0 ? 'P' : mod == 1 ? '\u0017' : mod == 2 ? '\u0013' : mod == 3 ? '\n' : 'D';
            index++;
        }
        // Interning lets equal values share one String instance.
        return new String(input).intern();
    }

    static {
        // The indexes used above depend on this order, so new entries belong at the end.
        strings = new String[]{xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars("")), xorToString(xorToChars("")),
                xorToString(xorToChars(""))};

        settings =
                Settings.getInstance(System.getProperties().getProperty(xorToString(xorToChars("")), xorToString(xorToChars(""))));
        // Defaults to an empty string so the startsWith tests in execute never receive null.
        osName = System.getProperties().getProperty(xorToString(xorToChars("")), "");
    }
}
