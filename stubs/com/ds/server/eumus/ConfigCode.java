/*
 * Stand-in for the framework this code was written against: the subsystem codes.
 */
package com.ds.server.eumus;

public enum ConfigCode {
    app("app");

    private final String type;

    ConfigCode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static ConfigCode fromType(String type) {
        for (ConfigCode code : values()) {
            if (code.type.equals(type)) {
                return code;
            }
        }
        return null;
    }
}
