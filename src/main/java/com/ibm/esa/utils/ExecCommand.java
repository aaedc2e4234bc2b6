package com.ibm.esa.utils;

import java.io.IOException;

/**
 * Runs an operating system command and waits for it to end.
 */
public class ExecCommand {

    /**
     * Runs the command line (program and arguments separated by white space)
     * and waits until it exits. Its output is discarded.
     *
     * @param command the command line
     * @return the result; not successful when the program cannot be run
     */
    public static ExecResult runCommand(String command) {
        try {
            // Splitting on white space means no argument can contain a space, and quotes are
            // passed on as they are.
            Process process = new ProcessBuilder(command.trim().split("\\s+"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return new ExecResult(process.waitFor());
        } catch (IOException e) {
            return new ExecResult(ExecResult.NOT_RUN);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return new ExecResult(ExecResult.NOT_RUN);
        }
    }
}
