/*
 * Builds IllegalArgumentException objects whose message is a bracketed error-code prefix followed
 * by localized text, looked up by a message key with the caller's arguments. Every public method
 * gets its prefix from errorPrefix, and number arguments are turned into text before the lookup.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

/**
 * Every method builds and returns an exception without throwing it, so the caller must throw it.
 */
public class ErrorFactory {
    
    /**
     * The parameter name and the number as text fill the "negativeParam" message; for example,
     * "width" and -5 with a null code give "[-1] " plus that text.
     */
    public static IllegalArgumentException negativeParamException( String paramName, int number, ErrorCode errorCode ) {
        return new IllegalArgumentException(errorPrefix( errorCode ) + LocalizedMessages.getMsg("negativeParam", paramName, String.valueOf(number)));
    }
    
    private static String errorPrefix(ErrorCode errorCode) {
        // A null error code gives the prefix "[-1] "; otherwise the code number is used, for
        // example "[12] ".
        return errorCode == null ? "[-1] " : "[" + errorCode.getErrorCodeNumber() + "] ";
    }

    public static IllegalArgumentException invalidPropertyException( String name, int value, ErrorCode errorCode ) {
        return new IllegalArgumentException(errorPrefix( errorCode ) + LocalizedMessages.getMsg("InvalidPropertyArgument", name, String.valueOf( value )));
    }

    /**
     * The value comes first here, but the message still receives the name first and then the value
     * text, as in invalidArgumentException.
     */
    public static IllegalArgumentException invalidIntArgumentException( int value, String name, ErrorCode errorCode ) {
        return invalidArgumentException(String.valueOf( value ), name, errorCode);
    }

    public static IllegalArgumentException invalidArgumentException( Object value, String name, ErrorCode errorCode ) {
        // value+"" turns a null value into the text "null" rather than failing, and uses toString
        // for any other object.
        return new IllegalArgumentException(errorPrefix( errorCode ) +
        		com.inet.report.i18n.LocalizedMessages.getMsg("InvalidArgument", name, value+""));
    }
    
    public static IllegalArgumentException joinAlreadyExistsException( String table, String field, ErrorCode errorCode ) {
        // The table and field fill the message in that order.
        return new IllegalArgumentException(errorPrefix( errorCode ) +
        		com.inet.report.i18n.LocalizedMessages.getMsg("JoinAlreadyExists", table, field));
    }

    public static IllegalArgumentException argumentEmptyException(String argument, ErrorCode errorCode) {
        return new IllegalArgumentException(errorPrefix( errorCode ) + LocalizedMessages.getMsg("ArgumentIsEmpty", argument));
    }

    public static IllegalArgumentException nameAlreadyExistsException(String name, String existingName, ErrorCode errorCode) {
        // The new name comes first, then the name it clashes with.
        return new IllegalArgumentException(errorPrefix( errorCode ) + LocalizedMessages.getMsg("NameAlreadyExists", name, existingName));
    }

    public static IllegalArgumentException nameNotFoundException( String name, ErrorCode errorCode ) {
        return new IllegalArgumentException(errorPrefix( errorCode ) + LocalizedMessages.getMsg("NameNotFound", name));
    }

}
