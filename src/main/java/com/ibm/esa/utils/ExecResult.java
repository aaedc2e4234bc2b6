package com.ibm.esa.utils;

/**
 * Result of a command run by {@link ExecCommand}.
 */
public class ExecResult {

    // Exit code used when the command could not be run at all
    static final int NOT_RUN = -1;

    private final int exitCode;

    ExecResult(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * @return true only when the command ran and exited with 0
     */
    public boolean isSuccess() {
        // NOT_RUN is -1, so a command that could not start never counts as a success.
        return exitCode == 0;
    }
}
