package com.inet.adhoc.viewer;

import com.inet.adhoc.io.ResponseException;
import com.inet.viewer.ViewerException;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception that wraps the {@link ViewerException} if needed for the {@link AdHocRenderData}.
 */
public class WrapException extends ViewerException {

    /**
     * Holds text rather than a real trace, because the failure happened on the server and only its
     * printed form arrives.
     */
    private String stackTrace;
    private ViewerException cause;

    /**
     * Create a new instance based on a {@link ViewerException}
     * @param cause original exception
     */
    public WrapException(ViewerException cause) {
        super(cause.getPrompts());
        this.cause = cause;
        // Prompt exceptions carry no remote trace, so this fixed text is what printStackTrace
        // writes.
        this.stackTrace = "Needs Prompts!";
    }

    /**
     * Create a new instance based on a {@link ResponseException}
     * @param cause original exception
     */
    public WrapException( ResponseException cause ) {
        super(cause.getMessage());
        this.stackTrace = cause.getStackTraceString();
        // Left null so getPromptPage returns null for plain server errors.
        this.cause = null;
    }

    @Override
    public String toString() {
        // Drops the class name that Throwable.toString would add, so only the message is shown.
        return getMessage();
    }

    @Override
    public void printStackTrace() {
        System.err.println( stackTrace );
    }

    @Override
    public void printStackTrace( PrintStream stream ) {
        stream.print( stackTrace );
    }

    @Override
    public void printStackTrace( PrintWriter writer ) {
        writer.print( stackTrace );
    }

    public String getPromptPage() {
        // Only a wrapped PromptException supplies a page; any other ViewerException yields null.
        if( cause instanceof PromptException) {
            return ((PromptException)cause).getGwtPage();
        } else {
            return null;
        }
    }

}
