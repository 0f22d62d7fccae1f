package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Factory for argument errors
 */
public class ArgumentErrors {

    /**
     * some parameter to small
     *
     * @param name the param name
     * @param value the param value
     * @param e the error code
     * @return the exception
     */
    public static IllegalArgumentException negativeParamError(String name, int value, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("negativeParam", name, String.valueOf(value)));
    }

    private static String errorPrefix(ErrorCode e) {
        // Without an error code the message is prefixed "[-1] ".
        return e == null ? "[-1] " : "[" + e.getErrorCodeNumber() + "] ";
    }

    /**
     * invalid property value
     *
     * @param name the param name
     * @param value the param value
     * @param e the error code
     * @return the exception
     */
    public static IllegalArgumentException invalidPropertyError(String name, int value, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("InvalidPropertyArgument", name, String.valueOf(value)));
    }

    /**
     * invalid parameter
     *
     * @param value the value
     * @param name the field
     * @param e the error code
     * @return the exception
     */
    public static IllegalArgumentException invalidIntArgument(int value, String name, ErrorCode e) {
        // Formats the int as text and delegates, so its message matches invalidArgument.
        return invalidArgument(String.valueOf(value), name, e);
    }

    /**
     * invalid parameter
     *
     * @param value the value
     * @param name the field
     * @param e the error code
     * @return the exception
     */
    public static IllegalArgumentException invalidArgument(Object value, String name, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("InvalidArgument", name, String.valueOf(value)));
    }

    public static IllegalArgumentException joinAlreadyExistsError(String origin, String dest, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("JoinAlreadyExists", origin, dest));
    }

    public static IllegalArgumentException argumentEmptyError(String name, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("ArgumentIsEmpty", name));
    }

    public static IllegalArgumentException nameAlreadyExistsError(String name, String className, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("NameAlreadyExists", name, className));
    }

    public static IllegalArgumentException nameNotFoundError(String name, ErrorCode e) {
        String errorCode = errorPrefix(e);
        return new IllegalArgumentException(errorCode + Msg.getMsg("NameNotFound", name));
    }

    /**
     * Unlike the other factories, e is dereferenced for the message key, so it must not be null
     * here.
     */
    public static IllegalStateException illegalStateError(ErrorCode e, Object... nameAndArgs) {
        String errorCode = errorPrefix(e);
        return new IllegalStateException(errorCode + Msg.getMsg(e.name(), nameAndArgs));
    }

}
