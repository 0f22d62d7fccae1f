package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * Common error code
 */
@InternalApi
public enum BaseErrorCode implements ErrorCode {

    /** The current item requires a logged-in user **/
    UserNotLoggedIn(-1502),

    /** The current item requires a login. "filter.noLogin" = true shoud be set. **/
    UserLoginRequired(-1503),

    /**
     * Client request used a path that violates the path rules
     */
    IllegalPath(1501),

    /**
     * The path do not exists or access to it was denied
     */
    AccessDeniedOrFileNotExists(1510),

    /**
     * Access to this resource is forbidden via this channel or of the client has no administrator rights.
     */
    forbidden(1512),

    /**
     * Service unavailable (e.g. server in maintenance)
     */
    ServiceUnavailable(1514),

    /**
     * The Origin header is not allowed.
     */
    InvalidOrigin(1515),

    /** The license used is invalid or expired */
    LicenseInvalid(308),

    /** Denied as the session limit is reached. */
    MaxClients(28);

    static {
        // Registering in the static block fills the shared registry when this enum is first
        // initialized; a code number used twice, here or in another registered enum, makes class
        // initialization fail with IllegalStateException.
        ErrorCodeHelper.register( BaseErrorCode.class );
    }

    /**
     * The error Code
     */
    private final int errorCodeNumber;

    /**
     * Create a new Code
     */
    BaseErrorCode(int code) {
        // Numbers may be negative, as for the login codes; only their uniqueness across registered
        // enums is enforced.
        this.errorCodeNumber = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }

}
