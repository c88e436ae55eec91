/*
 * Stand-in for the framework this code was written against: a subsystem, named
 * by the setting <type>.name.
 */
package com.ds.server;

public class SubSystem {
    private final String name;

    SubSystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
