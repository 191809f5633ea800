package com.valtarex.lib.process;

import java.io.IOException;
import java.io.InputStream;

import com.valtarex.lib.exception.PumpException;

/**
 * Reads a process's standard output and error, so that the process never
 * blocks on a full pipe: copied to System.out when piped, else discarded.
 */
public class OutputPump {
    private final Thread[] threads;

    public OutputPump(Process process, boolean pipe) {
        threads = new Thread[] { pumpThread(process.getInputStream(), pipe), pumpThread(process.getErrorStream(), pipe) };
    }

    public void start() throws PumpException {
        try {
            for (Thread thread : threads)
                thread.start();
        } catch (IllegalThreadStateException | OutOfMemoryError e) {
            throw new PumpException(e);
        }
    }

    /**
     * Waits for the output to end, at most a second a stream; a pump
     * still reading after that runs on as a daemon until its stream ends.
     */
    public void shutdown() {
        try {
            for (Thread thread : threads)
                thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread pumpThread(final InputStream in, final boolean pipe) {
        Thread thread = new Thread() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int count; (count = in.read(buffer)) > 0;) {
                        if (pipe)
                            System.out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // the stream was closed: nothing more to pump
                }
                System.out.flush();
            }
        };
        thread.setDaemon(true);
        return thread;
    }
}
