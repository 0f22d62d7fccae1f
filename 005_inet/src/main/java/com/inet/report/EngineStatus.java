package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Engine status. Containing the occurred errors.
 */
@PublicApi
public class EngineStatus implements Serializable {

    /**
     * Errors stay in the order they were added. getError throws IndexOutOfBoundsException outside
     * 0 to getErrorCount() - 1.
     */
    private final ArrayList<EngineError> errors = new ArrayList<EngineError>();

    /**
     * Constructor.
     */
    EngineStatus()
    {
    }

    /**
     * Get the number of errors occurred.
     *
     * @return number of errors
     */
    public int getErrorCount()
    {
        return errors.size();
    }

    /**
     * Get the specified error.
     *
     * @param errorIndex error index
     * @return the error
     */
    public EngineError getError( int errorIndex )
    {
        return errors.get( errorIndex );
    }

    /**
     * @param error
     * @return boolean
     */
    boolean addError( EngineError error )
    {
        // This always returns true because the list accepts every element, including duplicates.
        return errors.add( error );
    }

}
