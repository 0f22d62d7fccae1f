/*
 * Checks whether the data source settings sent with a request can connect. It copies them into a
 * short-lived configuration, calls its validate method and then removes that configuration again.
 * On success the caller gets a ValidateResponseData with the id and an optional warning message.
 * On failure the cause is logged at debug level and rethrown as a ClientMessageException, whose
 * text is chosen by the kind of failure.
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

/**
 * Implementation of the datasource plugins "validate" datasource action. It offers functions to validate the settings
 * of an datasource.
 */
public class DatasourceValidator extends JsonRequestHandler<SaveOrValidateDatasourceRequestData, ValidateResponseData>
{

    /**
     * Default constructor.
     */
    public DatasourceValidator()
    {
        // default
    }

    /**
     * Validates the data source settings of the request.
     *
     * @param request the request data
     * @return the validation result
     * @throws IOException thrown on reading errors.
     */
    public ValidateResponseData validate( SaveOrValidateDatasourceRequestData request ) throws IOException
    {
        // The temporary configuration is built with the source data source id, but the response
        // carries the id of the edited data source; a null configuration leads to the
        // missing-data-source message below.
        DataSourceConfiguration datasourceConfiguration = request.getDatasourceData().asTempDatasourceConfiguration( request.getSourceDatasourceId() );
        GUID datasourceId = request.getDatasourceData().getDatasourceId();
        String exceptionMessage = null;
        Exception exception = null;
        // Starts with a null message, so a validation without a reportable warning returns just
        // the id.
        ValidateResponseData response = new ValidateResponseData( datasourceId, null );
        if( datasourceConfiguration != null )
        {
            // create dummy datasource config to check if the connection works
            // this config is removed again after the validation
            // it only exists for testing the validation
            DataSourceConfiguration dummyConfig = DataSourceConfigurationManager.createDataSourceConfiguration( datasourceConfiguration.getConfigurationName(), 4 );
            // Copying the properties onto the freshly created configuration is what makes validate
            // test the settings from the request.
            dummyConfig.addProperties( datasourceConfiguration.getProperties() );
            try
            {
                SQLWarning sqlWarning = dummyConfig.validate();
                if( sqlWarning != null )
                {
                    int code = sqlWarning.getErrorCode();
                    // A warning with error code 5701 is treated like no warning; any other warning
                    // puts its message into the response, and the call still returns normally
                    // instead of throwing.
                    if( code != 5701 )
                    {
                        response = new ValidateResponseData( datasourceId, sqlWarning.getMessage() );
                    }
                }
                // Returning here still runs the finally block, so the temporary configuration is
                // removed on success too.
                return response;
            }
            catch( InstantiationException ex )
            {
                exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.instantiation" );
                exception = ex;
            }
            catch( SQLException ex )
            {
                exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.sqlexception", ex.getLocalizedMessage() );
                exception = ex;
            }
            catch( IllegalAccessException ex )
            {
                exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.accessexception" );
                exception = ex;
            }
            catch( ReportException ex )
            {
                // A missing driver class can arrive wrapped in a ReportException; the cause is
                // unwrapped so the message names the class, or asks for a driver class when the
                // cause has no text.
                if( ex.getCause() instanceof ClassNotFoundException )
                {
                    String message = ex.getCause().getLocalizedMessage();
                    if( message == null || message.trim().isEmpty() )
                    {
                        exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.driverclassrequired" );
                    }
                    else
                    {
                        exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.classnotfound", message );
                    }
                    exception = (ClassNotFoundException)ex.getCause();
                }
                else
                {
                    exceptionMessage = StringFunctions.getUserFriendlyErrorMessage( ex );
                    exception = ex;
                }
            }
            catch( ClassNotFoundException ex )
            {
                exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.catalogs.error.classnotfound", ex.getLocalizedMessage() );
                exception = ex;
            }
            finally
            {
                // Removing in finally keeps the temporary configuration from lingering after any
                // outcome, including exceptions not caught above.
                DataSourceConfigurationManager.removeDatasourceConfiguration( dummyConfig );
            }
        }
        else
        {
            exceptionMessage = DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" );
        }
        // The exception stays null in the missing-configuration branch, so only validation
        // failures are logged.
        if( exception != null )
        {
            LogManager.getConfigLogger().debug( exception );
        }

        if( exceptionMessage != null )
        {
            throw new ClientMessageException( exceptionMessage );
        }

        return response;
    }

}
