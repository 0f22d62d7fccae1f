package com.inet.taskplanner.server.api.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/**
 * Replaces placeholders such as "{report.title}" in a value by the properties of the runs of the jobs.
 */
public class PlaceholderResolver
{
    private final String              value;

    private final Map<String, String> values = new HashMap<>();

    /**
     * @param value the value with placeholders
     */
    public PlaceholderResolver( @Nullable String value )
    {
        this.value = value;
    }

    /**
     * Add the properties of job runs; for a key given by several jobs the first one wins.
     * @param results the results of the jobs
     * @return this
     */
    @Nonnull
    public PlaceholderResolver addMetaData( @Nonnull List<JobResultContainer> results )
    {
        for( JobResultContainer container : results )
        {
            container.getProperties().forEach( values::putIfAbsent );
        }
        return this;
    }

    /**
     * @return the value with the known placeholders replaced
     */
    @Nullable
    public String resolve()
    {
        return Field.replaceSeriesPlaceholders( value, values );
    }
}
