/*
 * Runtime exception of the viewer that carries an error code with source, detail, location, hint,
 * line and version fields, or a list of prompts the report needs. Two static factories turn any
 * Throwable into a ViewerException: one passes existing instances through, and the other prefixes
 * an extra message while copying the error fields. describeThrowable builds a readable message,
 * adding the exception's simple class name when the original message is short or a single word.
 */
package com.inet.viewer;

import com.inet.error.HasErrorCode;

import java.io.Serializable;

/**
 * Exception of the viewer system.
 *
 */
public class ViewerException extends RuntimeException implements HasErrorCode, Serializable
{
    /**
     * Stays 0 for the constructors that take no code.
     */
    private int    errorCode;
    /**
     * Package-visible so the factory below can copy them into a new exception.
     */
    String         errorSource, errorDetail, errorLocation, errorHint;
    int            errorLine;
    String         versionInfo;
    private PromptData[] prompts = null;
    private boolean needPrompts = false;

    /**
     * Shared by the public coded constructors, which add either a version string, a cause or both.
     */
    private ViewerException(int code, String msg, String source, String detail, String location, String hint, int line)
    {
        super(msg);
        errorCode = code;
        errorSource = source;
        errorDetail = detail;
        errorLocation = location;
        errorHint = hint;
        errorLine = line;
    }

    public ViewerException(int code, String msg, String source, String detail, String location, String hint, int line, String version)
    {
        this(code, msg, source, detail, location, hint, line);
        versionInfo = version;
    }

    public ViewerException(int code, String msg, String source, String detail, String location, String hint, int line, Throwable thrown)
    {
        this(code, msg, source, detail, location, hint, line);
        initCause(thrown); // store cause
    }

    public ViewerException(int code, String msg, String source, String detail, String location, String hint, int line, String version, Throwable thrown)
    {
        this(code, msg, source, detail, location, hint, line, thrown);
        // This variant hands the version to ViewerUtils.setVersionInfo and leaves versionInfo
        // unset.
        ViewerUtils.setVersionInfo(version, detail);
    }

    /**
     * Constructor for the ViewerException object
     *
     * @param customMessage String
     */
    public ViewerException(String customMessage)
    {
        super(customMessage);
    }

    public ViewerException(String msg, Throwable v)
    {
        super(msg, v);
    }

    /**
     * factory
     *
     * @param v Throwable
     */
    public static ViewerException createViewerException(Throwable v)
    {
        if (v instanceof ViewerException)
        {
            // Existing viewer exceptions are returned unchanged so their code and details survive.
            return (ViewerException) v;
        }
        else
        {
            return new ViewerException(describeThrowable(v), v);
        }
    }

    /**
     * factory
     *
     * @param msg String
     * @param v Throwable
     */
    public static ViewerException createViewerExceptionWithMessage(String msg, Throwable v)
    {
        if (v instanceof ViewerException)
        {
            ViewerException ve = (ViewerException) v;
            // New message is msg, a line break, then the old message; code, details and version
            // are copied, while the cause and prompt data are not carried over.
            return new ViewerException(ve.errorCode, new StringBuffer().append(msg).append("\n").append(ve.getMessage()).toString(), ve.errorSource,
                ve.errorDetail, ve.errorLocation, ve.errorHint, ve.errorLine, ve.versionInfo);
        }
        else
        {
            return new ViewerException(msg, v);
        }
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * @param v Throwable
     */
    final static String describeThrowable(Throwable v)
    {
        // Messages of 20 or more characters that contain a space are returned unchanged.
        String msg = v.getMessage();
        // short or single-word messages get the exception class name as prefix
        if (msg == null || msg.length() < 20 || msg.indexOf(' ') < 0)
        {
            String clName = v.getClass().getName();
            String tail = clName.substring(clName.lastIndexOf('.') + 1);

            if (v instanceof ViewerException)
            {
                return (msg != null ? msg : "");
            }
            else
                if (tail.equals("ReportException"))
            {
                return (msg != null ? msg : "");
            }
            else
            {
                // For example an IOException with message "closed" gives "IOException: closed",
                // and one with no message gives "IOException"; nested classes keep their '$' part.
                return msg == null ? tail : new StringBuffer().append(tail).append(": ").append(msg).toString();
            }
        }
        return msg;
    }

    public ViewerException(PromptData[] prompts)
    {
        // Marks the exception as a prompt request: the message is "NeedsPrompts" and isNeedPrompts
        // returns true.
        super("NeedsPrompts");
        setPrompts(prompts);
        setNeedPrompts(true);
        ViewerUtils.debug("Creating Viewer Exception - PROMPTS!");
    }

    public void setPrompts(PromptData[] prompts)
    {
        this.prompts = prompts;
    }

    public PromptData[] getPrompts()
    {
        return prompts;
    }

    public void setNeedPrompts(boolean v)
    {
        this.needPrompts = v;
    }

    public boolean isNeedPrompts()
    {
        return needPrompts;
    }
}
