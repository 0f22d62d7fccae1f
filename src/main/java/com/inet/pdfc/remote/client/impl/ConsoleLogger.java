package com.inet.pdfc.remote.client.impl;

import com.inet.lib.util.StringFunctions;
import com.inet.logging.AbstractStaticLogger;
import com.inet.logging.LogLevel;

import java.util.Calendar;

/**
 * Simple console logger for the PDFC RPC client.
 */
public class ConsoleLogger extends AbstractStaticLogger {

	/**
	 * Creates a new console logger with an empty name.
	 */
	public ConsoleLogger() {
		super( "" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void log( LogLevel level, String caller, Object message ) {
		// A null caller is printed as nothing rather than as the text "null".
		if( caller == null ) {
			caller = "";
		}
		// Throwables are printed with their stack trace instead of only their toString().
		if( message instanceof Throwable ) {
			System.out.println( "[" + Calendar.getInstance().getTime() + "] " + level.name() + ": " + caller + StringFunctions.traceToString( (Throwable)message ) );
		} else {
			System.out.println( "[" + Calendar.getInstance().getTime() + "] " + level.name() + ": " + caller + message );
		}
	}

}
