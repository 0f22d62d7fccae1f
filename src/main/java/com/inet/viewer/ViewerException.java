package com.inet.viewer;

import com.inet.error.HasErrorCode;
import com.inet.lib.util.StringFunctions;

/**
 * An error while the viewer gets the data of a report, e.g. a page or an export, from its render data.
 */
public class ViewerException extends RuntimeException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    /** the export format or init mode of the failed request, as sent in the error token */
    String format;

    /** the engine version of the server */
    String version;

    /** the Java version of the server */
    String javaVersion;

    /** the operating system of the server */
    String os;

    /** the type of the report cache, -1 if none */
    int cache;

    /** the full details, e.g. the stack trace of the server */
    String detail;

    private String supportMail;

    /** the version of the viewer protocol, e.g. "2.1" */
    private String protocolVersion;

    private PromptData[] prompts;

    private boolean needPrompts;

    /**
     * Create an exception with the values of an error token of the viewer stream.
     *
     * @param errorCode the error code
     * @param message the message
     * @param format the export format or init mode of the request
     * @param version the engine version
     * @param javaVersion the Java version of the server
     * @param os the operating system of the server
     * @param cacheType the type of the report cache, -1 if none
     * @param detail the full details
     */
    public ViewerException( int errorCode, String message, String format, String version, String javaVersion, String os, int cacheType,
                            String detail ) {
        super( message );
        this.errorCode = errorCode;
        this.format = format;
        this.version = version;
        this.javaVersion = javaVersion;
        this.os = os;
        this.cache = cacheType;
        this.detail = detail;
    }

    /**
     * Create an exception with the values of an error token of the viewer stream including the support address.
     *
     * @param errorCode the error code
     * @param message the message
     * @param format the export format or init mode of the request
     * @param version the engine version
     * @param javaVersion the Java version of the server
     * @param os the operating system of the server
     * @param cacheType the type of the report cache, -1 if none
     * @param detail the full details
     * @param supportMail the support address or null
     */
    public ViewerException( int errorCode, String message, String format, String version, String javaVersion, String os, int cacheType,
                            String detail, String supportMail ) {
        this( errorCode, message, format, version, javaVersion, os, cacheType, detail );
        this.supportMail = supportMail;
    }

    /**
     * Create an exception for an error of the engine, with the stack trace of the cause as details.
     *
     * @param errorCode the error code
     * @param message the message
     * @param format the export format or init mode of the request
     * @param version the engine version
     * @param javaVersion the Java version of the server
     * @param os the operating system of the server
     * @param cacheType the type of the report cache, -1 if none
     * @param protocolVersion the version of the viewer protocol
     * @param cause the error
     * @param supportMail the support address or null
     */
    public ViewerException( int errorCode, String message, String format, String version, String javaVersion, String os, int cacheType,
                            String protocolVersion, Throwable cause, String supportMail ) {
        this( errorCode, message, format, version, javaVersion, os, cacheType, cause == null ? null : StringFunctions.traceToString( cause ),
              supportMail );
        this.protocolVersion = protocolVersion;
        if( cause != null ) {
            initCause( cause );
        }
    }

    /**
     * Create an exception that requests values for the given prompts.
     *
     * @param prompts the prompts that need values
     */
    public ViewerException( PromptData[] prompts ) {
        super( "NeedsPrompts" );
        this.prompts = prompts;
        this.needPrompts = true;
    }

    /**
     * Create an exception.
     *
     * @param message the message
     */
    public ViewerException( String message ) {
        super( message );
    }

    /**
     * Create an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public ViewerException( String message, Throwable cause ) {
        super( message, cause );
        if( cause instanceof HasErrorCode ) {
            errorCode = ( (HasErrorCode)cause ).getErrorCode();
        }
    }

    /**
     * Wrap a throwable in a ViewerException. A ViewerException is returned as it is.
     *
     * @param cause the throwable, not null
     * @return the exception
     */
    public static ViewerException createViewerException( Throwable cause ) {
        if( cause instanceof ViewerException ) {
            return (ViewerException)cause;
        }
        String msg = cause.getMessage();
        // short or single word messages get the simple name of the exception class as prefix
        if( msg == null || msg.length() < 20 || msg.indexOf( ' ' ) < 0 ) {
            String name = cause.getClass().getSimpleName();
            msg = msg == null ? name : name + ": " + msg;
        }
        return new ViewerException( msg, cause );
    }

    /**
     * Create an exception with a message put in front of the message of the cause. The error code and details of a
     * cause that is a ViewerException are kept.
     *
     * @param message the message to put in front, e.g. the answer of the server
     * @param cause the cause, not null
     * @return the exception
     */
    public static ViewerException createViewerExceptionWithMessage( String message, Throwable cause ) {
        if( cause instanceof ViewerException ) {
            ViewerException ve = (ViewerException)cause;
            ViewerException result = new ViewerException( ve.errorCode, message + "\n" + ve.getMessage(), ve.format, ve.version,
                                                          ve.javaVersion, ve.os, ve.cache, ve.detail, ve.supportMail );
            result.protocolVersion = ve.protocolVersion;
            return result;
        }
        return new ViewerException( message, cause );
    }

    /**
     * @return the error code of the cause or 0
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the prompts that need values, or null
     */
    public PromptData[] getPrompts() {
        return prompts;
    }

    /**
     * @return true if the request needs prompt values
     */
    public boolean isNeedPrompts() {
        return needPrompts;
    }

    /**
     * @return the engine version sent with the error, or null
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the version of the viewer protocol, or null
     */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the full details sent with the error, or null
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return the support address sent with the error, or null
     */
    public String getSupportEmail() {
        return supportMail;
    }

    /**
     * The message of an error for the user: a message of 20 or more characters with a space is shown as it is, the
     * message of a ViewerException or ReportException too; other messages get the words of the simple class name in
     * front, without a trailing "Exception", e.g. "Null Pointer: text".
     * @param t the error
     * @return the message
     */
    public static String getErrorMessage( Throwable t ) {
        String msg = t.getLocalizedMessage();
        if( msg != null && msg.length() >= 20 && msg.indexOf( ' ' ) >= 0 ) {
            return msg;
        }
        String simpleName = t.getClass().getSimpleName();
        if( t instanceof ViewerException || simpleName.equals( "ReportException" ) ) {
            return msg == null ? "" : msg;
        }
        StringBuilder result = new StringBuilder();
        for( String word : simpleName.split( "(?<=[a-z])(?=[A-Z])" ) ) {
            if( !word.equals( "Exception" ) || result.length() == 0 ) {
                if( result.length() > 0 ) {
                    result.append( ' ' );
                }
                result.append( word );
            }
        }
        if( msg != null ) {
            result.append( ": " ).append( msg );
        }
        return result.toString();
    }
}
