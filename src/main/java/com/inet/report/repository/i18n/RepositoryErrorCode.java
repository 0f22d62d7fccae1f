/*
 * Repository error codes, each tied to a fixed number that getErrorCodeNumber returns.
 */
package com.inet.report.repository.i18n;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

@InternalApi
public enum RepositoryErrorCode implements ErrorCode
{
    noActiveRepository(8001),
    repositoryDisabled(8003),
    RptNotIndexed(8011);

    RepositoryErrorCode(int number) {
        this.errorCode = number;
    }



    static {
        // Runs once when the enum class initializes; repositoryDisabled is flagged as both a
        // no-stack and a not-found code, RptNotIndexed only as no-stack.
        ErrorCodeHelper.register( RepositoryErrorCode.class );
        ErrorCodeHelper.addNoStackCode( RptNotIndexed );
        ErrorCodeHelper.addNoStackCode( repositoryDisabled );
        ErrorCodeHelper.addNotFoundCode( repositoryDisabled );

    }

    private final int errorCode;

    @Override
    public int getErrorCodeNumber() {
        return errorCode;
    }
}
