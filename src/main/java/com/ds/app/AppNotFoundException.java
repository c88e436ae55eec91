package com.ds.app;

public class AppNotFoundException extends Exception {
    public AppNotFoundException() {
    }

    public AppNotFoundException(String message) {
        super(message);
    }
}
