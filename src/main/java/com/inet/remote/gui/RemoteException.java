package com.inet.remote.gui;

/**
 * Runtime exception of the remote interface.
 */
public class RemoteException extends RuntimeException {

    /**
     * @param text Exception text
     */
    public RemoteException(String text) {
        // Unchecked, so callers need not declare it.
        super(text);
    }
}
