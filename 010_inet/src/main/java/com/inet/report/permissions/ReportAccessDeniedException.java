package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.WebUserInfo;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This exception is thrown if access to any part of the system is denied for the current user.
 */
@InternalApi
public class ReportAccessDeniedException extends ReportException {

    /**
     * Creates the exception from a denied access, the message contains the URL of the given exception.
     * 
     * @param ade the denied access
     */
    public ReportAccessDeniedException(@Nonnull AccessDeniedException ade) {
        this(resolveErrorCode(ade), ade.getUrl());
    }

    /**
     * Creates the exception for the given URL.
     * 
     * @param url {@link URL} of report definition
     */
    public ReportAccessDeniedException(URL url) {
        this(resolveErrorCode(null), url);
    }

    /**
     * Creates the exception for the given path.
     * 
     * @param path path of the forbidden resource
     */
    public ReportAccessDeniedException(String path) {
        this(resolveErrorCode(null), path);
    }

    /**
     * Creates the exception with the given error code for the given URL.
     *
     * @param errorCode errorCode
     * @param url {@link URL} of report definition
     */
    public ReportAccessDeniedException(ErrorCode errorCode, URL url) {
        this(errorCode, (Object)url);
    }

    private ReportAccessDeniedException(ErrorCode errorCode, Object part) {
        super(ReportExceptionFactory.formatMsg(errorCode, part), errorCode.getErrorCodeNumber());
    }

    /**
     * @param ade the error
     * @return the error code depending on the current user.
     */
    @Nonnull
    private static ErrorCode resolveErrorCode(@Nullable AccessDeniedException ade) {
        WebUserInfo wui = WebUserInfoFactory.getSessionWebUserInfo();
        String user = wui == null ? null : wui.getWebUserName();

        ErrorCode errorCode;
        if (user == null) {
            errorCode = ErrorCode.UserNotLoggedIn;
        } else {
            errorCode = ErrorCode.AccessDenied;
            BaseUtils.debug(wui + "  Current User: " + user + ", " + ade);
        }
        return errorCode;
    }

    /**
     * Check whether the current catch scope have to redirect to the login page.
     *
     * @return true to login
     */
    public boolean isLoginRequired() {
        return getErrorCode() != ErrorCode.IllegalPath.getErrorCodeNumber();
    }

}
