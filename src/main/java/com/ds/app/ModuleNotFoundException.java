package com.ds.app;

public class ModuleNotFoundException extends Exception {
    public ModuleNotFoundException() {
    }

    public ModuleNotFoundException(String message) {
        super(message);
    }
}
