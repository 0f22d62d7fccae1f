/*
 * An unchecked exception that carries only a message.
 */
package com.inet.remote.gui;

public class RemoteRuntimeException extends RuntimeException {

	public RemoteRuntimeException(String message) {
		super(message);
	}

}
