package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * A validity state for an object with an optional user object that is used to
 * indicate the error source.
 */
@PublicApi
public class Validity implements Serializable {

    /**
     * The possible prediction for this class
     */
    public enum States {
        /**
         * Valid: data set is correct
         */
        VALID,
        /**
         * Warning: data is correct but may not work in any case
         * e.g. if the same folder is used for read and write
         */
        WARNING,
        /**
         * Erroneous data
         */
        ERROR,
        /**
         * is erroneous data and the object referencing this can not work correctly
         */
        DEPENDING_ERROR,
        /**
         * The validity state could not be predicted yet - internal use, don' use this
         */
        UNKNOWN
    }

    private final States state;

    private final Object errorData;

    /**
     * Initialize the validity object
     *
     * @param state The state that should be returned
     * @param errorData The error data that may explains the current state
     */
    public Validity( States state, Object errorData ) {
        // Rejecting null here guarantees that getState never returns null and that hasState can
        // compare with ==.
        if( state == null ) {
            throw new IllegalArgumentException( "Argument state is null." );
        }
        this.state = state;
        this.errorData = errorData;
    }

    /**
     * Returns the state of the data.
     *
     * @return the state, but never <code>null</code>
     */
    public States getState() {
        return state;
    }

    /**
     * Returns the error data in case of a error or warning.
     *
     * @return warning or error data
     */
    public Object getErrorData() {
        // May be null, since the constructor accepts null error data for any state.
        return errorData;
    }

    /**
     * Returns <code>true</code> of the state is contained int the states
     *
     * @param states the state to check against
     * @return <code>true</code> of the state is contained int the states, false in any other case.
     */
    public boolean hasState( States... states ) {
        // Null or empty arguments never match, so an empty call returns false rather than true.
        if( states == null || states.length == 0 ) {
            return false;
        }
        for( States s : states ) {
            if( s == state ) {
                return true;
            }
        }
        return false;
    }
}
