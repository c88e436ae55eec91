package com.ds.app;

public class DeskTopPropertyNotFoundException extends Exception {
    public DeskTopPropertyNotFoundException() {
    }

    public DeskTopPropertyNotFoundException(String message) {
        super(message);
    }
}
