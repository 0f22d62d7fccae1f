/*
 * Computes value suggestions for one filter column of an ad hoc table. A table definition is built
 * from the UI properties and a data view engine is created for it. The template's data view
 * defaults are asked first, and a non-null answer is returned as is. Otherwise, when useJdbcDriver
 * holds for the first data source, the column's default values are scanned and those containing
 * the search text, ignoring case, are kept, up to 50. Any exception is logged at debug level, and
 * every case without suggestions yields an empty list.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.FieldValueProvider;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.table.TableRenderer;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.GetFilterSuggestionsRequest;
import com.inet.report.adhoc.webgui.handler.data.GetFilterSuggestionsResponse;
import com.inet.report.database.DatabaseUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This server method is called by the frontend to get suggestions for values for a filter
 */
public class GetFilterSuggestionsHandler extends ServiceMethod<GetFilterSuggestionsRequest, GetFilterSuggestionsResponse>
{

    @Override
    public GetFilterSuggestionsResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, GetFilterSuggestionsRequest exportReportRequest )
                    throws IOException
    {
        try
        {
            Map<String, String> properties = exportReportRequest.getProperties();
            String filterColumn = exportReportRequest.getFilterColumn();
            // The search text is lowercased once, so the check on each value is case-insensitive;
            // a null filter text throws here and ends in the empty result.
            String searchText = exportReportRequest.getFilterText().toLowerCase();
            //noinspection deprecation
            AdHocDefinition adHocReport = ComponentSettings.toServerModel( GUID.generateNew(), "table", properties, false );

            TableRenderer tableRenderer = new TableRenderer( adHocReport.getProperties() );
            Engine engine = DataViewManager.getInstance().createView( tableRenderer, null ).getEngine();
            TemplateDataViewDefaults viewDefaults = tableRenderer.getModel().getTemplateDataViewDefaults();
            //noinspection ConstantValue
            if( viewDefaults != null )
            {
                // Suggestions from template defaults take priority; a null result falls through to
                // the database-field scan.
                List filterSuggestions = viewDefaults.getFilterSuggestions( engine, filterColumn, searchText );
                if( filterSuggestions != null )
                {
                    return new GetFilterSuggestionsResponse( filterSuggestions );
                }
            }

            // Only the data source at index 0 decides whether the field-value scan runs.
            boolean cachedDataSource = DatabaseUtils.useJdbcDriver( engine.getDatabaseTables().getDatasource( 0 ).getDataFactory() );

            if( cachedDataSource )
            {
                // An unknown column name gives no field and leads to the empty result.
                DatabaseField field = engine.getFields().getDatabaseField( filterColumn );
                if( field != null )
                {
                    FieldValueProvider valueProvider = new FieldValueProvider( field, null, 0 );

                    final List<LocalizedKey> suggestions = new ArrayList<>();
                    valueProvider.getDefaultValues( defaultValue -> {
                        Object value = defaultValue.getValue();
                        if( value != null )
                        {
                            String string = value.toString();
                            // Each matching value's string is used as both key and label of the
                            // suggestion.
                            if( string.toLowerCase().contains( searchText ) )
                            {
                                suggestions.add( new LocalizedKey( string, string ) );
                            }
                        }
                        // Returns true while fewer than 50 suggestions exist; the match that
                        // brings the count to 50 makes the callback return false.
                        return suggestions.size() < 50;
                    } );
                    return new GetFilterSuggestionsResponse( suggestions );
                }
            }

        }
        catch( Throwable e )
        {
            // Failures are swallowed after debug logging, so the frontend always receives a
            // response, if possibly an empty one.
            AdHocServerPlugin.LOGGER.debug( e );
        }
        return new GetFilterSuggestionsResponse( List.of() );
    }

    @Override
    public String getMethodName()
    {
        return "adhoc.getfiltersuggestions";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

}
