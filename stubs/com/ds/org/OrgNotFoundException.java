/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.org;

public class OrgNotFoundException extends Exception {
    public OrgNotFoundException(String message) {
        super(message);
    }
}
