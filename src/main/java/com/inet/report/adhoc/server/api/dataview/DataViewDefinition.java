package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The definition of the data of an ad hoc component: the extension name of the {@link DataViewFactory} (for example
 * "datasource" or "template") and its properties.
 */
@JsonData
public class DataViewDefinition extends AbstractDefinition<DataViewPropertyKey<?>>
{
    /**
     * Only for JSON deserialization.
     */
    @SuppressWarnings( "unused" )
    private DataViewDefinition()
    {
        super( "" );
    }

    /**
     * Creates the definition.
     * @param extensionName the extension name of the data view factory
     * @param properties the properties of the data view, can be null
     */
    public DataViewDefinition( @Nonnull String extensionName, @Nullable Map<DataViewPropertyKey<?>, String> properties )
    {
        super( extensionName, properties );
    }
}
