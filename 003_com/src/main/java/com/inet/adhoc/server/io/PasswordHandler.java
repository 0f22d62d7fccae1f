package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.model.DataView;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

/**
 * A handler which verifies a user entered password.
 */
public class PasswordHandler implements RequestHandler2 {

    private final ServerSession server;


    /**
     * @param server {@link ServerSession}
     */
    public PasswordHandler( ServerSession server ) {
        super();
        this.server = server;
    }

    /**
     * Test the user entered password. If the password is not valid a response is created containing the name of the
     * data source configuration which storages the invalid password.
     */
    @Override
    public IResponse handleRequest( final IRequest request ) throws ResponseException {
        // Stays null when neither a data source page nor a data view page yields a configuration,
        // and then the password check is skipped and the password is accepted.
        DataSourceConfiguration configuration = null;
        // Stays null when the request carries no KEY_PASSWORD_REQUIRED property; that null is then
        // tested against the configuration and passed to server.setPassword.
        String password = null;

        String msgName = null;
        String configurationName = null;
        // decrypt the entered password
        if( request.getProperties() != null && request.getProperties().containsKey( "KEY_PASSWORD_REQUIRED" ) ) {
            // The client sends the password encrypted under the same key the response uses to ask
            // for a password, so one property name serves both directions.
            password = VLCommandClient.decrypt( request.getProperties().get( "KEY_PASSWORD_REQUIRED" ).toString() );
        }
        Page page = server.getPage( PageType.Datasource );
        // Check that user entered new info at all
        if( page != null && page.getUserChoices() != null ) {
            // Only the data source page is cast without a type check; its user choices are always
            // treated as a DatasourceVO.
            DatasourceVO choices = (DatasourceVO)page.getUserChoices();
            configurationName = choices.getName();
            msgName = choices.getName();
            // is a standard data source?
            configuration = DataSourceConfigurationManager.getDataSourceConfiguration( configurationName.toString(),
                    3 );
        } else {
            // otherwise use the data view
            page = server.getPage( PageType.DataView );
            // The instanceof check also rejects null user choices, so a data view page without a
            // selection leaves the configuration null.
            if( page != null && page.getUserChoices() instanceof DataView ) {
                DataView dataView = (DataView)page.getUserChoices();
                configurationName = dataView.getConfigurationName( server );
                // With several data sources the dialog shows the configuration name, since the
                // data view's display name would not tell the user which connection needs the
                // password.
                if( dataView.getDatasourceCount() > 1 ) {
                    msgName = configurationName;
                } else {
                    msgName = dataView.getDisplayName( server.getUserLocale() );
                }

                //try finding configuration, in case an exception is thrown, that we couldn't find our data source
                try {
                    // A ReportException here ends the request with an error response instead of
                    // silently accepting the password.
                    configuration = findConfiguration( dataView, configurationName );
                } catch( ReportException e ) {
                    return new ErrorResponse( request, e );
                }
            }
        }
        boolean passwordOK = true;
        // Layout data sources and configurations that need no password are never validated, so
        // passwordOK stays true for them.
        if( configuration != null && !configuration.isLayoutDataSource() && configuration.isNeedPassword() ) {
            passwordOK = testPassword( configuration, password );
        }

        IResponse response =
            new Response( null, null, null, new HashMap<String, XMLSerializable>() );
        // A failed check reports the name to show to the user, not the configuration name, and
        // stores no password.
        if( !passwordOK ) {
            // Notify user agent about incorrect password
            response.getProperties().put( "KEY_PASSWORD_REQUIRED", new XMLSerializableString( msgName ) );
        } else {
            // set password on datasource, so we can continue
            server.setPassword( password, configurationName );
        }
        return response;
    }

    /**
     * Find out, if the data source is a data connection.
     *
     * @param dataView the data view VO
     * @param configurationName of the data source
     * @return a configuration of existing or null
     */
    private DataSourceConfiguration findConfiguration( DataViewVO dataView, String configurationName )
            throws ReportException {
        // A named configuration wins over any data source embedded in the layout with the same
        // name.
        DataSourceConfiguration configuration =
            DataSourceConfigurationManager.getDataSourceConfiguration( configurationName,
            3 );

        if( configuration != null ) {
            return configuration;
        }
        URL url = dataView.getURL();

        // Any failure while loading or scanning the layout, including a URL that is not a file
        // URI, yields null and so skips the password check.
        try {
            // we have to open a whole engine to find the data source with this name
            DatabaseTables tables =
                RDC.loadEngine( url, new FileInputStream( new File( url.toURI() ) ), null, null ).getDatabaseTables();

            for( int i = 0; i < tables.getDatasourceCount(); ++i ) {
                Datasource ds = tables.getDatasource( i );
                if( configurationName.equals( ds.getDataSourceConfigurationName() ) ) {
                    return ds.getDataSourceConfiguration();
                }
            }
            // no data source with this name in the layout
            return null;
        } catch( Exception e ) {
            // the layout could not be loaded
            return null;
        }
    }

    /**
     * Test the data source with his password.
     *
     * @param configuration to test
     * @param password to use
     * @return true, when password was ok
     */
    private boolean testPassword( DataSourceConfiguration configuration, String password ) {
        // The check runs against a temporary copy so the stored configuration never receives a
        // password that may be wrong.
        DataSourceConfiguration memoryConfiguration = createTemporaryConfiguration( configuration );
        try {

            memoryConfiguration.setPassword( password );
            // Any Throwable from validation, not just connection errors, counts as a wrong
            // password.
            memoryConfiguration.validate();
            return true;
        } catch( Throwable e ) {
            // validation failed, the password is not valid
        } finally {
            // The temporary configuration is removed on success and on failure, so repeated checks
            // leave no entries behind.
            if( memoryConfiguration != null ) {
                DataSourceConfigurationManager.removeDatasourceConfiguration(
                    memoryConfiguration.getConfigurationName(), 4 );
            }
        }
        return false;
    }

    /**
     * Creates a memory configuration which is a copy of the given configuration.
     *
     * @param configuration The configuration to copy
     * @return a {@link DataSourceConfiguration} object.
     */
    private DataSourceConfiguration createTemporaryConfiguration( DataSourceConfiguration configuration ) {
        // The name joins the current time and a random int in hex so that concurrent checks get
        // distinct temporary configurations.
        String name = Long.toHexString( System.currentTimeMillis() )
                + Integer.toHexString( new Random().nextInt() );

        DataSourceConfiguration memoryConfiguration =
            DataSourceConfigurationManager.createDataSourceConfiguration(
            name, 4 );
        // Copying happens before saving so the stored temporary configuration already holds the
        // connection settings.
        copyConfiguration( memoryConfiguration, configuration );
        DataSourceConfigurationManager
            .saveDataSourceConfiguration( memoryConfiguration, 4 );
        return memoryConfiguration;
    }

    /**
     * Copies the source configuration to the destination.
     *
     * @param dst a {@link DataSourceConfiguration} object.
     * @param src a {@link DataSourceConfiguration} object.
     */
    private void copyConfiguration( DataSourceConfiguration dst, DataSourceConfiguration src ) {
        // Null string settings are skipped so the defaults of the new configuration stay in place;
        // boolean flags are always copied.
        dst.addProperties( src.getProperties() );

        String s = src.getAliasToken();
        if( s != null ) {
            dst.setAliasToken( s );
        }

        s = src.getCatalog();
        if( s != null ) {
            dst.setCatalog( s );
        }

        s = src.getDatabaseClassname();
        if( s != null ) {
            dst.setDatabaseClassname( s );
        }

        s = src.getDriverClassname();
        if( s != null ) {
            dst.setDriverClassname( s );
        }

        s = src.getDriverLibrary();
        if( s != null ) {
            dst.setDriverLibrary( s );
        }

        s = src.getIdentifierQuoteString();
        if( s != null ) {
            dst.setIdentifierQuoteString( s );
        }

        s = src.getUrl();
        if( s != null ) {
            dst.setUrl( s );
        }

        dst.setUseEscapeEverything( src.isUseEscapeEverything() );
        dst.setUseOrderBy( src.isUseOrderBy() );
        dst.setUseParenthesiseForJoin( src.isUseParenthesiseForJoin() );
        dst.setUseQuoteLowerCase( src.isUseQuoteLowerCase() );
        // the password is not copied

        s = src.getUser();
        if( s != null ) {
            dst.setUser( s );
        }

        dst.setUseSQL92syntax( src.isUseSQL92syntax() );
        dst.setUseWhereClause( src.isUseWhereClause() );

        s = src.getValidationQuery();
        if( s != null ) {
            dst.setValidationQuery( s );
        }
    }
}
