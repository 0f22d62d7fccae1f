/*
 * Each constant carries a fixed error number, returned by getErrorCodeNumber, that must not repeat
 * once the enum is passed to ErrorCodeHelper.register.
 */
package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * A list of basic error codes.
 */
@InternalApi
public enum BaseErrorCode implements ErrorCode {
	/**
	 * Numbers may be negative; ErrorCode.valueOf finds them only after registration.
	 */
	UserNotLoggedIn( -1502 ),

	UserLoginRequired( -1503 ),

	IllegalPath( 1501 ),

	AccessDeniedOrFileNotExists( 1510 ),

	forbidden( 1512 ),

	ServiceUnavailable( 1514 ),

	InvalidOrigin( 1515 ),

	LicenseInvalid( 308 ),

	MaxClients( 28 );

	private final int code;

	private BaseErrorCode( int code )
	{
		this.code = code;
	}

	@Override
	public int getErrorCodeNumber()
	{
		return code;
	}
}
