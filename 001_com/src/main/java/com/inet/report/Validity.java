package com.inet.report;

import java.io.Serializable;

/**
 * Container which saves the validity of an major objects of the Report API.
 *
 */
public class Validity implements Serializable
{
    /**
     * Disjoint states of {@link Validity}.
     */
    public enum States
    {
        /**
         * State of Validatable components which are valid.
         */
        VALID,

        /**
         * State of Validatable components which are valid, but no write access is possible 
         * for operation which change internal state of the Report.
         */
        WARNING,

        /**
         * State of Validatable components which are invalid.
         */
        ERROR,

        /**
         * State of Validatable components which are cause a error in it's ancestor or this component.
         * (component which are depend on another component with {@link #ERROR}).
         */
        DEPENDING_ERROR,

        /**
         * State of Validatable components which are unknown.
         */
        UNKNOWN
    }

    /**
     * The state of this validity.
     */
    private final States       state;

    /**
     * Error info, e.g. which element caused the error.
     */
    private final Object       data;

    /**
     * Create with state and info data
     * 
     * @param state the Validity
     * @param data the data, a {@link String} or an {@link Element}
     */
    public Validity( States state, Object data )
    {
        // The state is mandatory; data may be null.
        if( state == null )
            throw new IllegalArgumentException( "Argument state is null." );
        this.state = state;
        // data is stored as given, a String, an Element or null.
        this.data = data;
    }

    /**
     * Return the validity
     * 
     * @return the state can not be <code>null</code>
     */
    public States getState()
    {
        return state;
    }

    /**
     * Returns the object(s) causing the error.
     * 
     * @return the data, can be <code>null</code>
     * @see #getState()
     */
    public Object getErrorData()
    {
        return data;
    }

    /**
     * checks if the saved state matches any of the given
     * comparisonStateObjects.
     * 
     * @param comparisonStateObjects a varargs which contains the States to
     *            compare objects with the state of this validity
     * @return true Match, false otherwise
     */
    public boolean hasState( States... comparisonStateObjects )
    {
        // Null or empty input never matches, so hasState() with no arguments is false.
        if( comparisonStateObjects == null || comparisonStateObjects.length == 0 ) return false;

        for( States ce : comparisonStateObjects )
        {
            // Enum identity comparison. Null entries never match, because state is never null.
            if( ce == state ) return true;
        }

        return false;
    }
}
