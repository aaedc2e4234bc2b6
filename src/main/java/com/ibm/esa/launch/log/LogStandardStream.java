package com.ibm.esa.launch.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OutputStream that logs each line written to it as one record of the given level.
 * The line end itself is not logged.
 */
public class LogStandardStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LogStandardStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        // Bytes before a newline are only buffered, so a last line with no newline at its end is
        // never logged.
        if (b != '\n') {
            line.write(b);
            return;
        }
        // bytes come from a PrintStream, which encodes with the default charset
        String text = line.toString();
        line.reset();
        // A CRLF line end leaves the CR in the buffer, so it is dropped here.
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        logger.log(level, text);
    }
}
