/*
 * Lists the RPC plugin's error codes with their numbers. The static block registers the enum with
 * ErrorCodeHelper as the class loads, before any code is used.
 */
package com.inet.pdfc.rpc.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

public enum RpcErrorCode implements ErrorCode {
    invalidProfileName( 101_900 );

    private int errorCodeNumber;

    static {
        ErrorCodeHelper.register( RpcErrorCode.class );
    }

    private RpcErrorCode( int errorCodeNumber ) {
        this.errorCodeNumber = errorCodeNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }

}
