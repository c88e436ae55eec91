/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.org;

public class RoleNotFoundException extends Exception {
    public RoleNotFoundException(String message) {
        super(message);
    }
}
