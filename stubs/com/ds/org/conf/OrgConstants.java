/*
 * Stand-in for the framework this code was written against: the default subsystem code.
 */
package com.ds.org.conf;

import com.ds.server.eumus.ConfigCode;

public class OrgConstants {
    public static final ConfigCode CONFIG_KEY = ConfigCode.app;
}
