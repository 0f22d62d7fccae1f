package com.inet.remote.gui;

/**
 * Exception if module path is not found.
 *
 */
public class ModuleNotFoundException extends Exception {
    /**
     * Its message is the path that was not found.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new ModuleNotFoundException
     *
     * @param path which is not found
     */
    public ModuleNotFoundException(String path) {
        super(path);
    }
}
