/*
 * Checks LaunchESA against a throwaway install area: launch() must load the conf folder's
 * properties and logging files and, when a log folder sits beside the install area, send stdout
 * and stderr lines to a log file. Saving and restoring the streams, osgi.install.area and the
 * logging configuration keeps one test's global changes out of the next.
 */
package com.ibm.esa.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchESATest {

    @TempDir
    Path temp;

    private PrintStream out;
    private PrintStream err;
    private String installArea;

    @BeforeEach
    void keepStreams() {
        out = System.out;
        err = System.err;
        installArea = System.getProperty("osgi.install.area");
    }

    @AfterEach
    void restore() throws Exception {
        System.setOut(out);
        System.setErr(err);
        // Rereading the configuration resets the LogManager, which closes the handlers launch()
        // added.
        LogManager.getLogManager().readConfiguration();
        if (installArea == null) {
            System.clearProperty("osgi.install.area");
        } else {
            System.setProperty("osgi.install.area", installArea);
        }
    }

    /**
     * Builds temp/esa/conf with two files giving the same key the values a and b, plus a logging
     * file setting the level of the logger named key + ".logger"; returns temp/esa as the install
     * area.
     */
    private Path installArea(String key) throws Exception {
        Path conf = Files.createDirectories(temp.resolve("esa/conf"));
        Files.writeString(conf.resolve("a.properties"), key + "=a\n");
        Files.writeString(conf.resolve("b.properties"), key + "=b\n");
        Files.writeString(conf.resolve("logging.esa.properties"), key + ".logger.level=FINE\n");
        return conf.getParent();
    }

    @Test
    void launchLoadsConfAndSendsStdOutErrToTheLog() throws Exception {
        Path install = installArea("esa.test.url");
        Files.createDirectories(temp.resolve("log"));
        System.setProperty("osgi.install.area", install.toUri().toString());

        LaunchESA.launch();
        System.out.println("line to stdout");
        System.err.println("line to stderr");

        // The value b means b.properties was applied after a.properties.
        assertEquals("b", System.getProperty("esa.test.url"));
        assertEquals(Level.FINE, Logger.getLogger("esa.test.url.logger").getLevel());
        // Restoring here closes the file handler, so the two lines are written out before the file
        // is read.
        restore();
        String log = Files.readString(temp.resolve("log/errout.esa0.log"));
        assertTrue(log.contains("STDOUT: line to stdout"), log);
        assertTrue(log.contains("STDERR: line to stderr"), log);
    }

    @Test
    void launchWithoutLogFolderKeepsTheStreams() throws Exception {
        // A plain path here, not a file URI as in the test above, and no log folder exists beside
        // it.
        System.setProperty("osgi.install.area", installArea("esa.test.path").toString());

        LaunchESA.launch();

        assertEquals("b", System.getProperty("esa.test.path"));
        assertSame(out, System.out);
        assertSame(err, System.err);
    }

    @Test
    void readPropertiesFilesLoadsOnlyPropertiesFiles() throws Exception {
        Path properties = Files.writeString(temp.resolve("x.properties"), "esa.test.x=1\n");
        Path other = Files.writeString(temp.resolve("y.txt"), "esa.test.y=1\n");

        LaunchESA.readPropertiesFiles(properties.toString());
        // y.txt does not end in .properties, so its key must stay unset.
        LaunchESA.readPropertiesFiles(other.toString());

        assertEquals("1", System.getProperty("esa.test.x"));
        assertNull(System.getProperty("esa.test.y"));
    }
}
