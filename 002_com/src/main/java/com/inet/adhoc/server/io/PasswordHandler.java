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
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.model.DataViewModel;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

/**
 * This class checks the password, which was send by the client. The caching of the passwords happens here, too.
 */
public class PasswordHandler implements RequestHandler
{

   private final ISessionData sessionData;

   /**
    * @param sessionData the current session data
    */
   public PasswordHandler(ISessionData sessionData)
   {
      this.sessionData = sessionData;
   }

   @Override
   public IResponse handleRequest( IRequest request ) throws ResponseException
   {
      DataSourceConfiguration configuration = null;
      String password = null;
      String displayKey = null;
      String configKey = null;
      if( request.getProperties() != null && request.getProperties().containsKey( "KEY_PASSWORD_REQUIRED" ) )
      {
         password = VLCommandClient.decrypt( ( (XMLSerializable)request.getProperties().get( "KEY_PASSWORD_REQUIRED" ) ).toString() );
      }
      Page datasourcePage = sessionData.getPage( PageType.Datasource );
      if( datasourcePage != null && datasourcePage.getUserChoices() != null )
      {
         DatasourceVO datasource = (DatasourceVO)datasourcePage.getUserChoices();
         configKey = datasource.getName();
         displayKey = datasource.getName();
         configuration = DataSourceConfigurationManager.getDataSourceConfiguration( configKey.toString(), 3 );
         if( configuration == null && !EngineInfo.getConfigBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getKey(), Boolean.parseBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getDefault() ) ) )
         {
            return new ErrorResponse( request, ReportExceptionFactory.createReportException( ErrorCode
               .AccessDeniedUnknownDatasource, displayKey ) );
         }
      }
      else
      {
         Page dataViewPage = sessionData.getPage( PageType.DataView );
         if( dataViewPage != null && dataViewPage.getUserChoices() instanceof DataViewModel )
         {
            DataViewModel dataViewModel = (DataViewModel)dataViewPage.getUserChoices();
            configKey = dataViewModel.getConfigurationName( sessionData );
            if( dataViewModel.getDatasourceCount() > 1 )
            {
               displayKey = configKey;
            }
            else
            {
               displayKey = dataViewModel.getDisplayName( sessionData.getUserLocale() );
            }

            try
            {
               configuration = findConfiguration( dataViewModel, configKey );
            }
            catch( ReportException e )
            {
               return new ErrorResponse( request, e );
            }
         }
      }

      boolean isValid = true;
      if( configuration != null && !configuration.isLayoutDataSource() && configuration.isNeedPassword() )
      {
         // if database don't need a password we can ignore it
         isValid = validatePassword( configuration, password );
      }

      Response response = new Response( null, null, null, new HashMap<String, XMLSerializable>() );
      if( !isValid )
      {
         // prepare response
         response.getProperties().put( "KEY_PASSWORD_REQUIRED", new XMLSerializableString( displayKey ) );
      }
      else
      {
         // save password in cache
         sessionData.setPassword( password, configKey );
      }
      return response;
   }

   /**
    * Returns the database configuration for the given key.
    * 
    * @param report a {@link DataViewVO} that references a datasource with the the given configKey.
    * @param configKey the name of the configuration
    * @return the database configuration.
    * @throws ReportException thrown by implementation eg. PersistenceException
    */
   private DataSourceConfiguration findConfiguration( DataViewVO report, String configKey ) throws ReportException
   {
      // Try to find copy of database configuration on the server
      DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSourceConfiguration( configKey,
                                                                                                        3 );

      if( configuration != null )
      {
         return configuration;
      }

      // Try to find the requested configKey with the URL from report.
      URL reportURL = report.getURL();
      try
      {
         Engine engine = RDC.loadEngine( reportURL, new FileInputStream( new File( reportURL.toURI() ) ),
                                                  null, null );
         DatabaseTables databaseTables = engine.getDatabaseTables();
         for( int i = 0; i < databaseTables.getDatasourceCount(); i++ )
         {
            Datasource datasource = databaseTables.getDatasource( i );
            if( configKey.equals( datasource.getDataSourceConfigurationName() ) )
            {
               return datasource.getDataSourceConfiguration();
            }
         }
      }
      catch( Exception e )
      {
         return null;
      }

      return null;
   }

   /**
    * Validate the password to the given configuration.
    * 
    * @param configuration the database configuration.
    * @param password the password to use.
    * @return return true if the given password is valid.
    */
   private boolean validatePassword( DataSourceConfiguration configuration, String password )
   {
      DataSourceConfiguration tempConfiguration = createTempConfiguration( configuration );
      try
      {
         tempConfiguration.setPassword( password );
         tempConfiguration.validate();
         return true;
      }
      catch( Throwable t )
      {
         return false;
      }
      finally
      {
         if( tempConfiguration != null )
         {
            DataSourceConfigurationManager
               .removeDatasourceConfiguration( tempConfiguration.getConfigurationName(), 4 );
         }
      }
   }

   /**
    * Create a temporary DataSourceConfiguration with the content of the origin.
    * 
    * @param origin the source
    * @return a copy of the origin as a temp configuration
    */
   public static DataSourceConfiguration createTempConfiguration( DataSourceConfiguration origin )
   {
      //create temp db configuration
      DataSourceConfiguration configuration = DataSourceConfigurationManager
         .createDataSourceConfiguration( Long.toHexString( System.currentTimeMillis() ) + Integer
            .toHexString( new Random().nextInt() ), 4 );
      copyConfiguration( configuration, origin );
      configuration.save( 4 );
      return configuration;
   }

   /**
    * Copy values from <code>origin</code> to <code>target</code>.
    * 
    * @param target the target to receive origin's properties
    * @param origin the values to copy
    */
   private static void copyConfiguration( DataSourceConfiguration target, DataSourceConfiguration origin )
   {
      //copy additional properties
      target.addProperties( origin.getProperties() );
      //database specific properties
      String value = origin.getAliasToken();
      if( null != value )
      {
         target.setAliasToken( value );
      }
      value = origin.getCatalog();
      if( null != value )
      {
         target.setCatalog( value );
      }
      value = origin.getDatabaseClassname();
      if( null != value )
      {
         target.setDatabaseClassname( value );
      }
      value = origin.getDriverClassname();
      if( null != value )
      {
         target.setDriverClassname( value );
      }
      value = origin.getDriverLibrary();
      if( null != value )
      {
         target.setDriverLibrary( value );
      }
      value = origin.getIdentifierQuoteString();
      if( null != value )
      {
         target.setIdentifierQuoteString( value );
      }
      value = origin.getUrl();
      if( null != value )
      {
         target.setUrl( value );
      }
      target.setUseEscapeEverything( origin.isUseEscapeEverything() );
      target.setUseOrderBy( origin.isUseOrderBy() );
      target.setUseParenthesiseForJoin( origin.isUseParenthesiseForJoin() );
      target.setUseQuoteLowerCase( origin.isUseQuoteLowerCase() );
      value = origin.getUser();
      if( null != value )
      {
         target.setUser( value );
      }
      target.setUseSQL92syntax( origin.isUseSQL92syntax() );
      target.setUseWhereClause( origin.isUseWhereClause() );
      value = origin.getValidationQuery();
      if( null != value )
      {
         target.setValidationQuery( value );
      }
   }
}
