/*
 * Adapts loggers from com.inet.logging to slf4j by wrapping each one in a CRLogger, caching the
 * wrapper so later lookups can reuse it.
 */
package org.slf4j.impl;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.slf4j.ILoggerFactory;

/**
 * A Factory for the Logger
 */
public class CRLoggerFactory implements ILoggerFactory {

	/**
	 * Keyed by the underlying logger, so names that LogManager resolves to an equal logger share
	 * one wrapper.
	 */
	private Map<Logger, org.slf4j.Logger> loggers = Collections.synchronizedMap( new WeakHashMap<>() );

	/**
	 * @param name
	 * @see org.slf4j.ILoggerFactory#getLogger(java.lang.String)
	 */
	@Override
	public org.slf4j.Logger getLogger( @Nonnull String name ) {
		Logger logger = LogManager.getLogger( name );
		org.slf4j.Logger slf4jLogger = loggers.get( logger );
		// On a miss, the new wrapper is stored for reuse by later calls.
		if( slf4jLogger == null ) {
			slf4jLogger = new CRLogger( logger );
			loggers.put(logger, slf4jLogger);
		}
		return slf4jLogger;
	}

}
