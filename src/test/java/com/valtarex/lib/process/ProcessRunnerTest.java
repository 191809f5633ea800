/*
 * Tests ProcessRunner.execute with a command path, a single argument string and two flags; the
 * last flag decides whether output is printed. It checks that the exit value is returned, that
 * piped stdout and stderr both reach System.out, and that unpiped output is read but not printed.
 * It also checks that a missing file, a directory and an unreadable file are refused with distinct
 * exceptions. The commands used are Unix paths, /bin/sh and /usr/bin/head.
 */
package com.valtarex.lib.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valtarex.lib.exception.MissingFileException;
import com.valtarex.lib.exception.NotAFileException;
import com.valtarex.lib.exception.UnreadableFileException;

public class ProcessRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void returnsExitValueAndPipesOutputAndErrors() throws Exception {
        File script = folder.newFile("script.sh");
        // The script writes one line to each stream and exits with 3, which execute must return.
        Files.write(script.toPath(), "echo to-out; echo to-err >&2; exit 3\n".getBytes());
        // Autoflush makes the child's copied output visible in captured by the time of the checks.
        System.setOut(new PrintStream(captured, true));
        assertEquals(3, ProcessRunner.execute("/bin/sh", script.getPath(), false, true));
        assertTrue(captured.toString().contains("to-out"));
        assertTrue(captured.toString().contains("to-err"));
    }

    @Test(timeout = 10000)
    public void drainsUnpipedOutputWithoutPrintingIt() throws Exception {
        System.setOut(new PrintStream(captured, true));
        // more than a pipe holds: the process would block if nothing read it
        assertEquals(0, ProcessRunner.execute("/usr/bin/head", "-c 300000 /dev/zero", false, false));
        assertEquals(0, captured.size());
    }

    @Test(expected = MissingFileException.class)
    public void refusesMissingCommand() throws Exception {
        // The path names nothing in the temporary folder, and the arguments are null.
        ProcessRunner.execute(new File(folder.getRoot(), "missing").getPath(), null, false, false);
    }

    @Test(expected = NotAFileException.class)
    public void refusesDirectory() throws Exception {
        ProcessRunner.execute(folder.getRoot().getPath(), null, false, false);
    }

    @Test(expected = UnreadableFileException.class)
    public void refusesUnreadableCommand() throws Exception {
        File command = folder.newFile("unreadable");
        // Clears read permission for all users.
        command.setReadable(false, false);
        if (command.canRead()) // root reads any plain file, but not a write-only sysctl
            command = new File("/proc/sys/vm/drop_caches");
        // Skips the test where no unreadable file could be found.
        Assume.assumeFalse(command.canRead());
        ProcessRunner.execute(command.getPath(), null, false, false);
    }
}
