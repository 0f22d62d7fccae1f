package com.inet.report.config.structure.model.validator.client;

import java.io.Serializable;

/**
 * The result of a failed validation of a property value: the message key of the error and the arguments for the
 * placeholders of the message. A successful validation returns null instead of a result.
 */
public class ValidationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageKey;

    private Serializable[] arguments;

    /**
     * Create a result.
     *
     * @param messageKey the message key of the error
     * @param arguments the arguments of the message, e.g. the allowed minimum
     */
    public ValidationResult( String messageKey, Serializable... arguments ) {
        this.messageKey = messageKey;
        this.arguments = arguments;
    }

    /**
     * Needed for the serialization.
     */
    protected ValidationResult() {
    }

    /**
     * @return the message key of the error
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * @return the arguments of the message, not null
     */
    public Serializable[] getArguments() {
        return arguments != null ? arguments : new Serializable[0];
    }

    /**
     * @return the arguments of the message, not null; the same as {@link #getArguments()}
     */
    public Serializable[] getParams() {
        return getArguments();
    }
}
