/*
 * Wraps an engine together with a set of fields so the AdHoc code can look up display names and
 * fetch data. Fields are indexed by lower-cased key, so lookups ignore case. A name with no
 * display name falls back to the part after its last dot. The data handler is built from the
 * engine on the first request and cached after that.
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
 * Simple data view to get data for report template
 */
@PublicApi
public class SimpleDataView implements DataView
{
    @Nonnull
    private Map<@Nonnull String, @Nonnull LocalizedKey> fieldsByKey = new HashMap<>();

    @Nonnull
    private Engine engine;

    private ReportDataHandler dataProvider;

    /**
     * Create a simple data view.
     *
     * @param databaseFields the fields to provide.
     * @param engine the engine that is used. Should only contain data for providing data.
     */
    public SimpleDataView( @Nonnull List<? extends @Nonnull LocalizedKey> databaseFields, @Nonnull Engine engine )
    {
        for( LocalizedKey databaseField : databaseFields )
        {
            // Keys that differ only in case collide, and the later field wins.
            fieldsByKey.put( databaseField.getKey().toLowerCase(), databaseField );
        }
        this.engine = Objects.requireNonNull( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getFieldDisplayName( @Nonnull String fieldName )
    {
        LocalizedKey localizedKey = fieldsByKey.get( fieldName.toLowerCase() );
        if( localizedKey != null )
        {
            String displayName = localizedKey.getDisplayName();
            if( displayName != null )
            {
                return displayName;
            }
        }
        // Falls back to the text after the last dot: "Orders.Id" gives "Id", while "orders." has
        // nothing after the dot and is returned whole.
        int pos = fieldName.lastIndexOf( '.' );
        if( pos >= 0 && pos + 1 < fieldName.length() )
        {
            return fieldName.substring( pos + 1 );
        }
        return fieldName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ReportDataHandler getDataProvider()
    {
        try
        {
            if( dataProvider == null )
            {
                // The handler is stored only after getAdHocData succeeds, so after a failure the
                // next call tries again.
                this.dataProvider = DatabaseUtils.getAdHocData( engine );
            }
            return dataProvider;

        }
        catch( Exception e )
        {
            // Any exception from building the handler is passed to ErrorCode.throwAny and the
            // result is thrown.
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
