/*
 * Switches a datasource configuration to another driver stylesheet and returns the migrated data
 * for the GUI. An existing configuration is loaded by GUID, or a new one is created when no GUID
 * is sent. It is then migrated onto the requested stylesheet and turned into a response by
 * LoadDatasourceHandler. Finally, the basic and i-net property groups of that response are
 * post-processed: connection-related values are blanked and the client's current title is kept.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.ChangeDBMSDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.utils.DriverStyleSheetUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Changes the DBMS of a datasource and returns the updated datasource data for the GUI
 *
 */
public class ChangeDbmsDatasourceHandler extends DatasourceHandler<ChangeDBMSDatasourceRequestData, GetDatasourceResponseData>
{

    /**
     * Keys whose value holders are set to the empty string after migration, so the driver, URL,
     * catalog and password values of the migrated configuration do not show up in the response.
     */
    private static final Set<String> clearedKeys = new HashSet<String>() {

        {
            add( "databaseClassName" );
            add( "driverClassName" );
            add( "driverLibrary" );
            add( "password" );
            add( "savePassword" );
            add( "url" );
            add( "catalog" );
        }
    };

    /**
     * Empty constructor
     */
    public ChangeDbmsDatasourceHandler()
    {
    }

    public GetDatasourceResponseData changeDatasource( HttpServletRequest req,
                                                       HttpServletResponse resp,
                                                       ChangeDBMSDatasourceRequestData requestData ) throws IOException
    {
        // A configuration looked up by GUID may be null and is rejected below; without a GUID a
        // fresh configuration is created, which is never null here.
        final DataSourceConfiguration ds = requestData.hasGUID() ? DataSourceConfigurationManager.getDataSource( requestData.getDatasourceId() )
                                                                : DataSourceConfigurationManager.createDataSourceConfiguration( "", 0 );
        if( ds == null )
        {
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
        }
        // The same locale-dependent factory is used for the stylesheet lookup, the migration and
        // the response, so all three see the same set of sheets.
        final DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance( ClientLocale.getThreadLocale() );
        final DriverStyleSheet newTemplate = DriverStyleSheetUtils.findSheet( requestData.getDriverStyle(), factory );
        // Null means no sheet matched the requested driver style, which is reported to the client
        // as a message.
        if( newTemplate == null )
        {
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.driverStylesheet.missing" ) );
        }
        final DataSourceConfiguration newDataSource = DriverStyleSheetUtils.migrateConfiguration( ds, factory, newTemplate );
        // The response is built from the migrated configuration, not from the loaded or created
        // one.
        final GetDatasourceResponseData response = LoadDatasourceHandler.createResponse( newDataSource, factory, newTemplate );

        // Cleared keys always become ""; the title holder takes the request's current title only
        // when one was sent, otherwise it keeps the migrated value.
        final Consumer<DatasourceValueHolder> onChanges = v -> {
            if( clearedKeys.contains( v.getKey() ) )
            {
                v.setValue( "" );
            }
            else if( "datasourceInternalTitle".equals( v.getKey() ) )
            {
                if( requestData.getCurrentTitle() != null )
                    v.setValue( requestData.getCurrentTitle() );
            }

        };
        // The unchecked cast expects each group entry to be a list of value holders; a group
        // missing from the data is skipped.
        List<DatasourceValueHolder> newList = (List<DatasourceValueHolder>)response.getData().get( "driver.group.basic" );
        if( newList != null )
            newList.forEach( onChanges );
        newList = (List<DatasourceValueHolder>)response.getData().get( "driver.group.inetproperties" );
        if( newList != null )
            newList.forEach( onChanges );
        return response;
    }

    public String getMethodName()
    {
        return "change-datasource-dbms";
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse resp, Object requestData ) throws IOException
    {
        // A request object of any other type fails here with a ClassCastException.
        return changeDatasource( req, resp, (ChangeDBMSDatasourceRequestData)requestData );
    }
}
