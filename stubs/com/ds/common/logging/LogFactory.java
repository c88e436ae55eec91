/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.common.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(String type, Class clazz) {
        return new Log(Logger.getLogger(type + "." + clazz.getName()));
    }
}
