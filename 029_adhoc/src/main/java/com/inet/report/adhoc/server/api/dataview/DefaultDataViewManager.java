/*
 * Keeps data view factories keyed by their extension name and routes each request to the matching
 * one. initialize must run first to fill the map; createView and validate then look up the factory
 * by the definition's extension name and throw IllegalArgumentException when none is registered.
 * createView also checks that the factory is available, validates the definition, creates an empty
 * engine when none is given, applies the client properties to it and hands it to the factory.
 */
package com.inet.report.adhoc.server.api.dataview;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.AdHocReportEngines;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates DataViews if needed.
 *
 */
public class DefaultDataViewManager implements DataViewManager
{

    /**
     * Filled only by initialize; a later factory with the same extension name replaces an earlier
     * one.
     */
    private final Map<String, DataViewFactory> dataViews = new HashMap<>();

    /**
     * Registers the factories by their extension name. Can only be called once.
     *
     * @param dataViewFactories all registered factories
     */
    public void initialize( @Nonnull List<@Nonnull DataViewFactory> dataViewFactories )
    {
        // The emptiness check is the only guard against a second call, so after an empty list a
        // later call is still accepted.
        if( !dataViews.isEmpty() )
        {
            throw new IllegalStateException( "data view manager is already initialized" );
        }
        dataViewFactories.stream().forEach( df -> dataViews.put( df.getExtensionName(), df ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DataView createView( @Nonnull DataViewRenderer renderer, @Nullable Engine engine )
    {
        DataViewDefinition definition = renderer.getDataViewDefinition();
        final String extensionName = definition.getExtensionName();
        DataViewFactory factory = dataViews.get( extensionName );
        if( factory == null )
        {
            throw new IllegalArgumentException( "No data factory for: " + extensionName );
        }

        if( !factory.isAvailable() )
        {
            throw new IllegalArgumentException( "Factory registered for data view with extension name \""
                + extensionName + "\" is not available." );

        }

        // Validation runs before an engine is created or configured, so a rejected definition
        // leaves the passed engine untouched.
        factory.validate( definition );
        if( engine == null )
        {
            engine = RDC.createEmptyEngine( "crosstab" );
        }
        try
        {
            // A failure here is only logged; the view is still created with the engine as it is.
            RDC.setEngineParams( engine, AdHocReportEngines.clientProperties(), null, null );
        }
        catch( ReportException e )
        {
            AdHocServerPlugin.LOGGER.error( e );
        }

        // The renderer's filter is handed over together with the definition and the chosen engine.
        return factory.createView( definition, renderer.getFilter(), engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull DataViewDefinition dataViewDefinition ) throws ValidationException
    {
        DataViewFactory factory = dataViews.get( dataViewDefinition.getExtensionName() );
        if( factory == null )
        {
            throw new IllegalArgumentException( "No data factory for: " + dataViewDefinition.getExtensionName() );
        }
        factory.validate( dataViewDefinition );
    }
}
