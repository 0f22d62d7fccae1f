package com.inet.report.configuration.util;

/**
 * Interface for the validation of input fields
 * <p/>
 */
public interface Validator

{
    /**
     * Validates the input of a field.
     *
     * @param sInput the input value of the field
     * @return null, if valid, else the error message
     */
    String isValid(String sInput);
}
