/*
 * Stand-in for the framework this code was written against: hands on to
 * java.util.logging.
 */
package com.ds.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}
