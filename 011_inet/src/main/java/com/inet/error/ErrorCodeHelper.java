package com.inet.error;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

/**
 * Register new error code classes.
 */
public class ErrorCodeHelper {

	/**
	 * Plain HashMap with no synchronization, so registration should finish before concurrent
	 * lookups start.
	 */
	static final HashMap<Integer, ErrorCode> ERROR_CODES = new HashMap<>();

	/**
	 * Registers a new class with ErrorCodes. Save the enum values in a HashMap that maps from the error code-number to
	 * the ErrorCode.
	 *
	 * @param clazz the new ErrorCode class
	 * @throws IllegalStateException when a duplicate error code number occurs.
	 */
	public static void register( Class<? extends ErrorCode> clazz ) throws IllegalStateException
	{
		// Returns null for a class that is not an enum, in which case nothing is registered.
		ErrorCode[] codes = clazz.getEnumConstants();
		if( codes != null )
		{
			for( ErrorCode errorCode : codes )
			{
				// Entries put before a duplicate is detected stay in the map, and the later code
				// replaces the earlier one for that number.
				ErrorCode oldCode = ERROR_CODES.put( errorCode.getErrorCodeNumber(), errorCode );
				if( oldCode != null )
				{
					throw new IllegalStateException(
						"Duplicate code: " + errorCode.getErrorCodeNumber() + ", " + oldCode.getClass() + ", " + clazz );
				}
			}
		}
	}

	static ResourceBundle getBundle( String baseName, @Nullable Object caller )
	{
		return ResourceBundle.getBundle( baseName );
	}

}
