package com.inet.report;

/**
 * Interface to verify an Objects state in the Report API.
 *
 */
public interface Validatable
{
    /**
     * Verifies the object. Warnings or errors receives the client depend on
     * the state of the object.
     * 
     * @return the validity of this object.
     */
    Validity validate();
}
