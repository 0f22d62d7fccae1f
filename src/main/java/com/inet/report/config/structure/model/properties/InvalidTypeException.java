package com.inet.report.config.structure.model.properties;

/**
 *
 * Exception will be thrown when a property cannot be converted from JSON String to its configuration value.
 *
 */
public class InvalidTypeException extends Exception {

    /**
     * A message key, not the final text; the Exception message stays null.
     */
    private final String errorMessageKey;

    /**
     * Constructor with a specific error-key.
     *
     * @param errorMessageKey error-Key, if not NULL the String.format values are separated by "::" and must be part
     *                        of the message.
     */
    public InvalidTypeException( String errorMessageKey ) {
        // Format arguments are joined to the key with "::".
        this.errorMessageKey = errorMessageKey;
    }

    /**
     * @return the error-message to be already translated.
     */
    public String getErrorMessageKey() {
        return errorMessageKey;
    }
}
