package com.inet.shared.diagnostics.widgets.benchmark.model;

import com.inet.annotations.JsonData;

/**
 * The values a benchmark measured, with an error message; a single value -1 means nothing could be measured.
 */
@JsonData
public class ArrayMeasurement
{
    private int[] values;

    private String errorMessage;

    /**
     * Creates the measurement.
     *
     * @param values the measured values
     * @param errorMessage the message of an error, empty if there was none
     */
    public ArrayMeasurement( int[] values, String errorMessage )
    {
        this.values = values;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the measured values.
     *
     * @return the values
     */
    public int[] getValues()
    {
        return values;
    }

    /**
     * Returns the message of an error.
     *
     * @return the message, empty if there was none
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }
}
