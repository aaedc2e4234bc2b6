/*
 * Prepares the Equinox runtime's configuration at startup: launch() derives the install area and
 * its conf directory from the osgi.install.area system property, loads logging settings from
 * logging.esa.properties there, merges each .properties file in that directory into the system
 * properties, and then routes System.out and System.err into a rotating log file. The steps share
 * the static directory fields, so determineEquinoxInstallDir must run first. An IOException from
 * reading the logging configuration is printed and skips the remaining steps.
 */
package com.ibm.esa.launch;

import com.ibm.esa.launch.log.LogStandardStream;
import com.ibm.esa.launch.log.StdOutErrLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LaunchESA {

    private static String sep = String.valueOf(File.separatorChar);
    private static String installEquinoxDir = null;
    private static String equinoxConfDir = null;

    /**
     * These hold the streams that were current when the class was loaded, before redirectStdOutErr
     * replaces them.
     */
    private static PrintStream stdout = System.out;
    private static PrintStream stderr = System.err;

    /**
     * CONFIG messages on this logger appear only if the logging configuration read in launch()
     * enables that level for it.
     */
    private static final Logger LOGGER =  Logger.getLogger("confLogger");

    private static final LogManager logManager =  LogManager.getLogManager();


	public static void launch() {
		try {
			determineEquinoxInstallDir();

			if (equinoxConfDir != null) {
				// readConfiguration applies the file to the whole LogManager, so it must come
				// before the property files are read, whose CONFIG logging depends on it.
				logManager.readConfiguration(new FileInputStream(equinoxConfDir + sep + "logging.esa.properties"));
				readPropertyFiles(equinoxConfDir);
				redirectStdOutErr();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    private static void determineEquinoxInstallDir() {
        installEquinoxDir = System.getProperty("osgi.install.area");

        if (installEquinoxDir != null && !installEquinoxDir.endsWith(sep)) {
            // The corrected value is written back so later readers of the property also get the
            // trailing separator, e.g. "/opt/esa" becomes "/opt/esa/".
            installEquinoxDir = installEquinoxDir + sep;
            System.setProperty("osgi.install.area", installEquinoxDir );
        }
        // Equinox gives the install area as a URL (file:/...): use its path
        if (installEquinoxDir != null && installEquinoxDir.startsWith("file:")) {
            // Example: "file:/opt/esa/" becomes "/opt/esa/"; File drops the trailing separator, so
            // it is added again.
            installEquinoxDir = new File(installEquinoxDir.substring("file:".length())).getPath() + sep;
        }
        // With the example above this gives "/opt/esa/conf/".
        equinoxConfDir = installEquinoxDir + "conf" + sep;
    }

	/**
	 * Redirect stdout and stderr to a file in logs
	 *
	 * setup the logger
	 */
	private static void redirectStdOutErr() {

		try {

			File filePath = new File(installEquinoxDir);

			// getParent of "/opt/esa/" is "/opt", so the log lands in a sibling directory, e.g.
			// "/opt/log/errout.esa0.log", where %g is the rotation generation.
			String errFile = filePath.getParent() + "/log/errout.esa%g.log";

			// Each file holds up to 5,000,000 bytes and three generations rotate (0 to 2); append
			// false truncates the current file at startup.
			Handler fileHandler = new FileHandler(errFile, 5000000, 3, false);

			fileHandler.setFormatter(new SimpleFormatter());

			Logger logger = Logger.getLogger("StandardOutput");
			// Records then go only to the file handler, not also to handlers of parent loggers.
			logger.setUseParentHandlers(false);
			logger.addHandler(fileHandler);

			// The replacement stream wraps a LogStandardStream built on this logger and the STDOUT
			// level, with autoflush on.
			System.setOut(new PrintStream(new LogStandardStream(logger, StdOutErrLevel.STDOUT), true));


			logger = Logger.getLogger("StandardError");
			logger.setUseParentHandlers(false);
			// The same handler serves both loggers, so stdout and stderr output interleave in one
			// file.
			logger.addHandler(fileHandler);

			System.setErr(new PrintStream(new LogStandardStream(logger, StdOutErrLevel.STDERR),true));


		} catch (SecurityException | IOException e) {
			// stdout and stderr stay unchanged if the log file cannot be opened
		}
	}

	/**
	 * Loads one named file into the system properties only if its name ends in .properties and it
	 * exists; otherwise nothing is loaded, but the property dump is still logged. Loaded keys
	 * overwrite existing ones, and any error is printed, not rethrown.
	 */
	public static void readPropertiesFiles(String conffilename) {
		try {

			LOGGER.log(Level.CONFIG,"Entering read properties" + conffilename);
			File conffile = new File(conffilename);
			// Read properties file.
			if (conffile.toString().endsWith(".properties") && conffile.exists()) {
				LOGGER.log(Level.CONFIG,conffile.toString());
				System.getProperties().load(
						new BufferedReader(new InputStreamReader(
								new FileInputStream(conffile),"UTF-8")));
			}
			LOGGER.log(Level.CONFIG,System.getProperties().toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read the list of properties present in a directory and add to the
	 * System
	 * @param confDir
	 */

	private static void readPropertyFiles(String confDir) {

		try {
			LOGGER.log(Level.CONFIG,"Entering read properties" + confDir);
            File dirInfo = new File(confDir);
            // listFiles gives null when the path is not a readable directory, in which case
            // nothing is loaded.
            File[] files = dirInfo.listFiles();
            if( files == null || files.length == 0) return;
            // Loading follows this order, so a key in a later file overrides the same key from an
            // earlier one, e.g. b.properties wins over a.properties.
            Arrays.sort(files); // sorted in increasing alphabetical order
            for (int findex = 0; findex < files.length; findex++) {
                LOGGER.log(Level.CONFIG,"file list" + files[findex]);
                // Read properties file.
                if (files[findex].toString().endsWith(".properties") && files[findex].exists()) {
                    LOGGER.log(Level.CONFIG,files[findex].toString());
                    // load adds to the live system properties instead of replacing them, so values
                    // set on the command line survive unless a file sets the same key.
                    System.getProperties().load(
                            new BufferedReader(new InputStreamReader(
                                    new FileInputStream(files[findex]),"UTF-8")));
                }
            }
            LOGGER.log(Level.CONFIG,System.getProperties().toString());
        } catch (Throwable e) {
            //FIXME  need to do proper logging and exceptions
            e.printStackTrace();
            // Unlike readPropertiesFiles, a failure here, such as an unreadable file, ends the JVM
            // with status 1.
            System.exit(1);
        }
    }
}
