package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Simple status object to return the engine state.
 */
public class EngineStatus implements Serializable {

    private final ArrayList errors = new ArrayList();

    /**
     * Constructs a new instance of EngineStatus
     */
    EngineStatus() {
    }

    /**
     * Returns the number of errors.
     * 
     * @return the number of errors.
     */
    public int getErrorCount() {
        return errors.size();
    }

    /**
     * Returns the error with the given index.
     * 
     * @param index the index of the error
     * @return the error
     * @see #getErrorCount()
     */
    public EngineError getError( int index ) {
        // The index must lie between 0 and getErrorCount() minus one, or the list throws.
        return (EngineError)errors.get( index );
    }

    /**
     * Adds an error to the status.
     * 
     * @param engineError the encountered error
     * @return the result of adding the error to the list
     */
    boolean addError( EngineError engineError ) {
        return errors.add( engineError );
    }

}
