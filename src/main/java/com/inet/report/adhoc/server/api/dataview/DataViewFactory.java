package com.inet.report.adhoc.server.api.dataview;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.common.ExtensionFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for factoring dataviews of a certain type.
 *
 */
public abstract class DataViewFactory extends ExtensionFactory<DataView, DataViewDefinition>
{
    /**
     * Constructor.
     *
     * @param extensionName of the factory
     */
    public DataViewFactory( @Nonnull String extensionName )
    {
        // The extension name is the key under which DefaultDataViewManager registers and finds
        // this factory, so it must match the extension name of the definitions it serves.
        super( extensionName );
    }

    /**
     * creates a dataview for the given engine, based on the definition
     *
     * @param definition give the details for the view
     * @param filter the filter that should be applied afterwards
     * @param engine the engine this view is created for and will be used
     * @return a view based on the definition
     */
    @Nonnull
    public abstract DataView createDataView( @Nonnull DataViewDefinition definition, @Nullable DataFilter filter, @Nonnull Engine engine );

}
