/*
 * Keeps the data view factories keyed by extension name and sends each request to the factory
 * named by the definition's extension name. registerFactories fills the map once. After that,
 * createDataView and validate look up the factory and delegate to it. Both throw
 * IllegalArgumentException while no factory matches, which includes any call made before
 * registration.
 */
package com.inet.report.adhoc.server.api.dataview;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.AdHocEngines;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.DataViewRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default implementation of the data view manager.
 */
public class DefaultDataViewManager implements DataViewManager
{

    /** Factories mapped to extension names. */
    private final Map<String, DataViewFactory> factories = new HashMap<>();

    /**
     * Initializes this manager with the given list of factories.
     *
     * @param factories must not be {@code null}
     */
    public void registerFactories( @Nonnull List<@Nonnull DataViewFactory> factories )
    {
        // The guard only checks whether the map is empty, so a first call with an empty list
        // leaves the manager open to one more registration.
        if( !this.factories.isEmpty() )
        {
            throw new IllegalStateException( "data view manager is already initialized" );
        }
        // Each factory is put under its own extension name, so if two factories share a name the
        // later one in the list replaces the earlier.
        factories.stream().forEach( factory -> this.factories.put( factory.getExtensionName(), factory ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DataView createDataView( @Nonnull DataViewRequest dataViewRequest, @Nullable Engine engine )
    {
        DataViewDefinition definition = dataViewRequest.getDefinition();
        String extensionName = definition.getExtensionName();
        DataViewFactory factory = factories.get( extensionName );
        if( factory == null )
        {
            throw new IllegalArgumentException( "No data factory for: " + extensionName );
        }
        // A registered but unavailable factory is rejected outright; there is no fallback to
        // another factory.
        if( !factory.isAvailable() )
        {
            throw new IllegalArgumentException(
                                                "Factory registered for data view with extension name \""
                                                               + extensionName
                                                               + "\" is not available." );
        }
        // Validation runs before any engine is created or configured, so a bad definition fails
        // without touching the engine.
        factory.validate( definition );
        if( engine == null )
        {
            // When the caller gives no engine, an empty one is made here so the factory always
            // receives a non-null engine.
            engine = RDC.createEmptyEngine( "crosstab" );
        }
        try
        {
            RDC.setEngineParams( engine, AdHocEngines.createClientProperties(), null, null );
        }
        catch( ReportException e )
        {
            // A failure to apply the client properties is only logged; the data view is still
            // created with the engine as it stands.
            AdHocServerPlugin.LOGGER.error( e );
        }
        return factory.createDataView( definition, dataViewRequest.getFilter(), engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull DataViewDefinition dataViewDefinition ) throws ValidationException
    {
        DataViewFactory factory = factories.get( dataViewDefinition.getExtensionName() );
        if( factory == null )
        {
            throw new IllegalArgumentException( "No data factory for: " + dataViewDefinition.getExtensionName() );
        }
        factory.validate( dataViewDefinition );
    }
}
