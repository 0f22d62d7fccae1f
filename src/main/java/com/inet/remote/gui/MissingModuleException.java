package com.inet.remote.gui;

/**
 * A exception that is fired if a modul for a path is not available.
 */
public class MissingModuleException extends Exception {

	/** 
	 * Creates a new exception for a specific path.
	 * @param path the missing path.
	 */
    public MissingModuleException(String path) {
        // The path is used as the exception message.
        super(path);
    }
}
