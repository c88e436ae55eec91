/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.org;

public class PersonNotFoundException extends Exception {
    public PersonNotFoundException(String message) {
        super(message);
    }
}
