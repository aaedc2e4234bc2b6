package com.ibm.esa.launch.log;

import java.util.logging.Level;

/**
 * Log levels of the lines written to stdout and stderr once they are sent to the log.
 * Both rank at least as high as INFO, so a handler at INFO keeps them.
 */
public class StdOutErrLevel extends Level {

    private static final long serialVersionUID = 1L;

    /**
     * These reuse the values of INFO and WARNING, so level filters treat the lines like those
     * levels.
     */
    public static final Level STDOUT = new StdOutErrLevel("STDOUT", Level.INFO.intValue());
    public static final Level STDERR = new StdOutErrLevel("STDERR", Level.WARNING.intValue());

    private StdOutErrLevel(String name, int value) {
        super(name, value);
    }
}
