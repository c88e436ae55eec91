/*
 * Stand-in for the framework this code was written against: settings read from
 * the one properties file app-config.properties on the classpath. A JVM system property of the
 * same key takes its place.
 */
package com.ds.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CommonConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = CommonConfig.class.getClassLoader().getResourceAsStream("app-config.properties")) {
            if (in != null) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("app-config.properties can't be read", e);
        }
    }

    /**
     * The setting, or null when it is not set.
     */
    public static String getValue(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }
}
