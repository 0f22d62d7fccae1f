package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * A {@link JobResultContainer} of a fixed list of results.
 */
public class ResultContainer implements JobResultContainer
{
    private final List<Result>        results;

    private final Map<String, String> properties;

    /**
     * @param results the results
     */
    public ResultContainer( @Nonnull List<? extends Result> results )
    {
        this( results, null );
    }

    /**
     * @param results the results
     * @param properties the properties of the run; the values are stored as strings
     */
    public ResultContainer( @Nonnull List<? extends Result> results, @Nullable Map<String, ?> properties )
    {
        this.results = new ArrayList<>( results );
        this.properties = new HashMap<>();
        if( properties != null )
        {
            properties.forEach( ( key, value ) -> this.properties.put( key, value == null ? null : value.toString() ) );
        }
    }

    /**
     * {@inheritDoc}
     * @return a new modifiable list
     */
    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        List<ResultFlavor> flavors = new ArrayList<>();
        for( Result result : results )
        {
            for( ResultFlavor flavor : result.getFlavors() )
            {
                if( !flavors.contains( flavor ) )
                {
                    flavors.add( flavor );
                }
            }
        }
        return flavors;
    }

    @Override
    public @Nonnull List<Result> getResults( @Nonnull ResultFlavor flavor )
    {
        List<Result> list = new ArrayList<>();
        for( Result result : results )
        {
            if( result.getFlavors().contains( flavor ) )
            {
                list.add( result );
            }
        }
        return list;
    }

    @Override
    public @Nonnull Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * {@inheritDoc} A failure of one result is logged and does not keep the others from being freed.
     */
    @Override
    public void cleanup()
    {
        for( Result result : results )
        {
            try
            {
                result.cleanup();
            }
            catch( Exception ex )
            {
                TaskPlannerServerPlugin.LOGGER.error( ex );
            }
        }
    }
}
