/*
 * Stand-in for the framework this code was written against.
 */
package com.ds.common;

public class JDSException extends Exception {
    public JDSException(String message) {
        super(message);
    }
}
