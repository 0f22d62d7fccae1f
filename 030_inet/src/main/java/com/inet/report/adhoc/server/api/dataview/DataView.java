package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;
import com.inet.report.ReportDataHandler;

import javax.annotation.Nonnull;

/**
 * A DataView is a basic abstraction for the Template Model to access the data
 * for a specific engine
 */
@PublicApi
public interface DataView
{
    /**
     * Debug method to get an Field for the given column key if the column does
     * not exist a normalized column key is generated representing the column
     * key.
     * 
     * @param fieldKey to get the field for
     * @return display name
     */
    @Nonnull
    String getFieldDisplayName( @Nonnull String fieldKey );

    /**
     * Debug method to get access to the generated data which will be used in
     * rendering (Debug only, no interfaces guarantee)
     * 
     * @return the current non null data handler
     */
    @Nonnull
    ReportDataHandler getDataProvider();

    /**
     * Gets access to the internal RDC Engine, there is no guarantee for
     * interfaces!
     * 
     * @return internal engine
     */
    @Nonnull
    Engine getEngine();
}
