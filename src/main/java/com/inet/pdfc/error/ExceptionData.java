package com.inet.pdfc.error;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;

/**
 * An exception without the reference to the Throwable
 *
 */
@JsonData
@PublicApi
public class ExceptionData implements HasErrorCode {
    private int errorCode;
    private String errorClass, message, stack;

    /**
     * Create a new instance where all datas must be filled later with reflection
     */
    ExceptionData() {
    }

    /**
     * Create a new instance.
     *
     * @param errorCode the error code
     * @param errorClass the exception class name
     * @param message a message
     * @param stack the stack trace as one String
     */
    public ExceptionData( int errorCode, String errorClass, String message, String stack ) {
        this.errorCode = errorCode;
        this.errorClass = errorClass;
        this.message = message;
        this.stack = stack;
    }

    /**
     * Get the class name of the passed Throwable.
     *
     * @return the class name
     */
    public String getErrorClass() {
        return errorClass;
    }

    /**
     * @return the errorCode if available else -1.
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Null fields print as "null"; the stack is null for license errors, giving a trailing
        // "null" line.
        return errorClass + ": " + message + "\n" + stack; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the stack
     */
    public String getStack() {
        return stack;
    }

    /**
     * All four fields take part, with null matching only null; hashCode is not overridden, so
     * equal instances can hash differently.
     */
    @Override
    public boolean equals( Object o ) {
        if (!(o instanceof ExceptionData)) {
            return false;
        }

        ExceptionData that = (ExceptionData)o;

        if (this.errorCode != that.errorCode) {
            return false;
        }
        if (errorClass != null ? !errorClass.equals(that.errorClass) : that.errorClass != null) {
            return false;
        }
        if (message != null ? !message.equals(that.message) : that.message != null) {
            return false;
        }
        if (stack != null ? !stack.equals(that.stack) : that.stack != null) {
            return false;
        }

        return true;
    }
}
