package com.inet.taskplanner.server.api.series;

import javax.annotation.Nonnull;

/**
 * Builds the definition of a series whose entries are the rows of a database query.
 */
public class DbSeriesBuilder
{
    /** the extension name of the database series */
    public static final String EXTENSION_NAME = "series.db";

    /**
     * @return the definition; the data source and the query are still to be set by the user
     */
    @Nonnull
    public SeriesDefinition create()
    {
        return new SeriesDefinition( EXTENSION_NAME );
    }
}
