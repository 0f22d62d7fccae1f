package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.error.BaseErrorCode;
import com.inet.error.HasErrorCode;

/**
 * An exception used if the license is invalid.<br>
 *
 */
@InternalApi
public class InvalidLicenseException extends IllegalStateException implements HasErrorCode {

    /**
     * Every instance uses the LicenseInvalid code, whatever message it is given.
     */
    private final int errorCode;

    /**
     * The constructor of InvalidLicense.
     * @param s the message
     */
    public InvalidLicenseException( String s ) {
        super( s );
        errorCode = BaseErrorCode.LicenseInvalid.getErrorCodeNumber();
    }

    /**
     * The constructor of InvalidLicense.
     */
    public InvalidLicenseException() {
        this( BaseErrorCode.LicenseInvalid.getMsg() );
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
