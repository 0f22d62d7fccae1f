/*
 * Checks whether a datasource configuration sent by the client passes validation, without saving
 * it. For a duplication request, validate builds a temporary configuration from an existing
 * datasource plus the client's changed properties. Otherwise it builds the configuration directly
 * from the submitted data. It then calls that configuration's validate method. A successful check
 * returns the datasource ID with an optional warning text. Each failure becomes a localized
 * message, is logged if it came from an exception, and is thrown as a ClientMessageException,
 * which is how the client learns of the failure.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.ValidateResponseData;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * Server RequestHandler Implementation for the ValidateDatasources action for the handling of datasources list grid view.
 *
 */
public class ValidateDatasourceHandler extends RequestHandler<SaveOrValidateDatasourceRequestData, ValidateResponseData>
{

    /**
     * Request handler for validating a datasource.
     *
     * @param req - the request data.
     * @return the response data to send.
     * @throws IOException thrown if processing of the request failed
     */
    public ValidateResponseData validate(SaveOrValidateDatasourceRequestData req) throws IOException
    {
        DataSourceConfiguration tempDatasource = null;
        GUID oldDataSourceId = null;
        if( req.isDuplicationRequest() )
        {
            DataSourceConfiguration oldDataSource = DataSourceConfigurationManager.getDataSource( req.getSourceDatasourceId() );
            if( oldDataSource != null )
            {
                // The copy is created in scope 0 under the source's name. The source's properties
                // go in first and the client's diff properties are added after them, so the check
                // reflects the user's edits.
                tempDatasource = DataSourceConfigurationManager.createDataSourceConfiguration( oldDataSource.getConfigurationName(), 0 );
                tempDatasource.addProperties( oldDataSource.getProperties() );
                Properties properties = new Properties();
                properties.putAll( req.getDatasourceData().getDiffsData() );
                tempDatasource.addProperties( properties );
                oldDataSourceId = oldDataSource.getUID();
            }
        }
        else
        {
            // Here the ID sent back is the one in the submitted data, while the duplication branch
            // uses the source datasource's UID. If the source is not found there, tempDatasource
            // stays null and the datasources.missing message is thrown below.
            tempDatasource = req.getDatasourceData().asTempDatasourceConfiguration();
            oldDataSourceId = req.getDatasourceData().getDatasourceId();
        }
        String message = null;
        Exception serverSideException = null;
        // This default response carries no warning. It is returned as it is when validation finds
        // no warning, or only a warning whose error code is 5701.
        ValidateResponseData data = new ValidateResponseData( oldDataSourceId, null );
        if( tempDatasource != null )
        {
            // A second configuration with the same name is created in scope 4 for the duration of
            // the check. The finally block removes it whatever the outcome.
            DataSourceConfiguration dataSource = DataSourceConfigurationManager.createDataSourceConfiguration( tempDatasource.getConfigurationName(), 4 );
            try
            {
                SQLWarning warning = tempDatasource.validate();
                if( warning != null )
                {
                    if( warning.getErrorCode() != 5701 )
                    {
                        data = new ValidateResponseData( oldDataSourceId, warning.getMessage() );
                    }
                }
            }
            catch( InstantiationException e )
            {
                message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.instantiation" );
                serverSideException = e;
            }
            catch( SQLException e )
            {
                message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.sqlexception", e.getLocalizedMessage() );
                serverSideException = e;
            }
            catch( IllegalAccessException e )
            {
                message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.accessexception" );
                serverSideException = e;
            }
            catch( ReportException e )
            {
                // If a ReportException wraps a ClassNotFoundException whose message is not blank,
                // the text names the missing class. A blank message gives the
                // driver-class-required text instead. In both cases the cause is logged, not the
                // wrapper.
                if( e.getCause() instanceof ClassNotFoundException )
                {
                    String classNameOrMessage = e.getCause().getLocalizedMessage();
                    if( classNameOrMessage != null && !classNameOrMessage.trim().isEmpty() )
                    {
                        message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.classnotfound", classNameOrMessage );
                    }
                    else
                    {
                        message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.driverclassrequired" );
                    }
                    serverSideException = (ClassNotFoundException)e.getCause();
                }
                else
                {
                    // Any other report error is shown to the client as its user-friendly message.
                    message = StringFunctions.getUserFriendlyErrorMessage( e );
                    serverSideException = e;
                }
            }
            catch( ClassNotFoundException e )
            {
                message = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.classnotfound", e.getLocalizedMessage() );
                serverSideException = e;
            }
            finally
            {
                DataSourceConfigurationManager.removeDatasourceConfiguration( dataSource );
            }
        }
        else
        {
            message = DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" );
        }
        // Only failures caused by exceptions are logged; a missing datasource reaches the client
        // without a log entry.
        if( serverSideException != null )
        {
            LogManager.getConfigLogger().error( serverSideException );
        }
        if( message != null )
        {
            throw new ClientMessageException( message ); // this is the way the client get a fail
        }
        return data;
    }
}
