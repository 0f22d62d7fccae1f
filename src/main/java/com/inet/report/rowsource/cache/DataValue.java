package com.inet.report.rowsource.cache;

import com.inet.report.ReportDataHandler;

import java.io.Serializable;

/**
 * A single value for the cache
 * 
 * 
 */
public interface DataValue extends Serializable
{
    /**
     * Initialise this dataValue fo the given data
     * 
     * @param dataHandler the data
     */
    void init( ReportDataHandler dataHandler );

    /**
     * set the data of this dataValue to the given dataHandler
     * 
     * @param dataHandler to set data
     */
    void setDataTo( ReportDataHandler dataHandler );
}
