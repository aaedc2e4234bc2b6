/*
 * Runs test -d on an existing and a missing folder and runs an unknown program; only the first
 * must report success.
 */
package com.ibm.esa.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecCommandTest {

    @Test
    void onlyACommandThatExitsWithZeroSucceeds(@TempDir Path temp) {
        assertTrue(ExecCommand.runCommand("test -d " + temp).isSuccess());
        assertFalse(ExecCommand.runCommand("test -d " + temp.resolve("missing")).isSuccess());
        // The program cannot be started, so runCommand returns its not-run result.
        assertFalse(ExecCommand.runCommand("no-such-program-for-esa -V").isSuccess());
    }
}
