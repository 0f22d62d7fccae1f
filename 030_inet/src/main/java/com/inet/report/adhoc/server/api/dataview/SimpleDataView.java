/*
 * Wraps an engine with a case-insensitive map from field key to LocalizedKey. getFieldDisplayName
 * answers from that map or from the key itself, and getDataProvider fetches the engine's ad hoc
 * data once and then reuses it.
 */
package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.report.Engine;
import com.inet.report.ReportDataHandler;
import com.inet.report.database.DatabaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Simple solution, to expose access for a rdc2 engine.
 */
@PublicApi
public class SimpleDataView implements DataView
{

    /** store for keys */
    @Nonnull
    private Map<@Nonnull String, @Nonnull LocalizedKey>  fieldsByKey           = new HashMap<>();
    /** Engine access */
    @Nonnull
    private Engine                                       engine;
    /** generated data */
    private ReportDataHandler                            dataProvider;

    /**
     * Create a dataview and access keys or display names by key.
     * 
     * @param fields of objects.
     * @param engine rdc2 engine.
     */
    public SimpleDataView( @Nonnull List<@Nonnull LocalizedKey> fields, @Nonnull Engine engine )
    {
        for( LocalizedKey field : fields )
        {
            // Keys are stored lower-cased so lookups ignore case; two fields whose keys differ
            // only in case leave just the later one.
            fieldsByKey.put( field.getKey().toLowerCase(), field );
        }
        // The map is filled before the null check, so a null engine throws NullPointerException
        // only after the fields have been read.
        this.engine = Objects.requireNonNull( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getFieldDisplayName( @Nonnull String fieldKey )
    {
        // With no display name found, "o.amount" gives "amount", while "o." gives "o." unchanged
        // because the dot is its last character.
        LocalizedKey field = fieldsByKey.get( fieldKey.toLowerCase() );
        if( field != null )
        {
            String display = field.getDisplayName();
            if( display != null )
            {
                return display;
            }
        }
        int point = fieldKey.lastIndexOf( '.' );
        if( point >= 0 && point + 1 < fieldKey.length() )
        {
            return fieldKey.substring( point + 1 );
        }
        return fieldKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ReportDataHandler getDataProvider()
    {
        try
        {
            // The data is fetched on the first call and cached; if fetching throws, the field
            // stays null and the next call tries again.
            if( dataProvider == null )
            {
                dataProvider = DatabaseUtils.getAdHocData( engine );
            }
            return dataProvider;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Engine getEngine()
    {
        return engine;
    }

}
