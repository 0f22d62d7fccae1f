/*
 * Serves MongoDB collections as report tables. Each request turns the data source configuration
 * into a URI with credentials, takes a cached client for that URI, and builds a find query from
 * the table source: either a whole collection by name or a JSON command with a "find" key. Column
 * metadata is sampled from the first matching document, and rows are read through
 * MongoDbResultSet, which holds the client so its weakly cached entry stays reachable while
 * reading. The driver version is read once from the driver jar's manifest.
 */
package com.inet.report.mongodb;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.shared.utils.WeakValueMap;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Mongo DB DataFactory to access Mongo documents
 * 
 */
@InternalApi
public class MongoDbDataFactory extends BaseDataFactory
{
  /**
   * This map contains all cached and used clients for this plugin.
   * <p>
   * The key of this map is the URI of the connection including the credentials. The value is the client for this URI.
   */
  private static final WeakValueMap<String, MongoDbClient> CLIENT_CACHE = new WeakValueMap<>( new ConcurrentHashMap<>() );

  /**
   * Cached across all instances; once set, even to the empty string, the manifest is not read
   * again.
   */
  private static String version;

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "deprecation" )
  @Override
  public @Nonnull String getVersion()
  {
    if( version == null )
    {
      try
      {
        // The driver class is located as a resource, and its class-file path is swapped for the
        // manifest path in the same jar, so a URL ending in !/com/mongodb/client/MongoClient.class
        // becomes one ending in !/META-INF/MANIFEST.MF.
        String file = "/" + MongoClient.class.getName().replace( '.', '/' ) + ".class";
        String path = MongoClient.class.getResource( file ).toString();
        String releaseClass = path.replace( file, "/META-INF/MANIFEST.MF" );
        try (InputStream stream = new URL( releaseClass ).openStream())
        {
          Manifest manifest = new Manifest( stream );
          version = manifest.getMainAttributes().getValue( "Build-Version" );
        }
      }
      catch( IOException e )
      {
        BaseUtils.error( e );
      }
      // A missing attribute or a read failure stores an empty string, so the @Nonnull contract
      // holds and the lookup is not retried.
      if( version == null )
      {
        version = "";
      }
    }
    return version;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsCommands()
  {
    return true;
  }

  @Override
  public SqlSyntax getSqlSyntax()
  {
    return new Database()
    {
      @Override
      public String getValidateMessage( String sql )
      {
        try
        {
          // A command is accepted only if it parses and has a String "find" entry; returning null
          // means valid, and a non-String "find" fails the cast and is reported through the catch
          // below.
          BasicDBObject object = BasicDBObject.parse( sql );
          String cmd = (String)object.remove( "find" );
          if( cmd != null )
          {
            return null;
          }
          return "MongoDB command is not safe. \"find\" is missing!";
        }
        catch( Exception e )
        {
          return StringFunctions.getUserFriendlyErrorMessage( e );
        }
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos( Datasource ds, String connectionId )
      throws ReportException
  {
    Map<String, TableSourceInfo> tables = new HashMap<>();
    MongoDbClient client = getClient( ds.getDataSourceConfiguration() );
    for( String database : client.listDatabaseNames() )
    {
      MongoDatabase db = client.getDatabase( database );
      for( String collection : db.listCollectionNames() )
      {
        // Keys take the form database.collection, which createFind later splits on the first dot.
        tables.put( database + "." + collection, new TableSourceInfo( null, database, collection, 0 ) );
      }
    }
    return tables;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
  {
    ArrayList<ColumnInfo> columns = new ArrayList<>();
    MongoDbClient client = getClient( ts.getDatasource().getDataSourceConfiguration() );
    // Only the first document is sampled, so fields that appear only in later documents get no
    // column.
    Document doc = createFind( client, ts ).first();
    if( doc == null )
    {
      throw new ReportException( "Can not request table meta information from an empty collection", 0 );
    }
    Set<Map.Entry<String, Object>> entrySet = doc.entrySet();
    for( Map.Entry<String, Object> entry : entrySet )
    {
      Object value = entry.getValue();
      // Any non-numeric value, including nested documents, dates or null, is typed as a string
      // column.
      int type = 11; // string column
      if( value instanceof Number )
      {
        type = 6; // number column
      }
      columns.add( new ColumnInfo( entry.getKey(), type ) );
    }
    return columns;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TableData getTableSourceData( TableSource ts ) throws ReportException
  {
    MongoDbClient client = getClient( ts.getDatasource().getDataSourceConfiguration() );
    MongoDbResultSet result = MongoDbResultSet.create( createFind( client, ts ), client, ts.getColumnNames() );
    return new TableData( result );
  }

  /**
   * The type of the table source, a database error as report error.
   */
  private static int typeOf( TableSource ts ) throws ReportException
  {
    try
    {
      return ts.getType();
    }
    catch( SQLException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  private FindIterable<Document> createFind( @Nonnull MongoDbClient client, TableSource ts ) throws ReportException
  {
    String database;
    Bson filter;
    switch( typeOf( ts ) )
    {
      // The table source's database identifier is used as the collection name, optionally prefixed
      // with a database, and the empty filter matches every document.
      case 1: // collection by name
        database = ts.getDatabaseIdentifier();
        filter = new BsonDocument();
        break;
      case 3: // command
        String sql = ts.getSqlWithPromptFieldValues();
        BasicDBObject dBObject = BasicDBObject.parse( sql );
        // Removing "find" leaves only the remaining keys in the object, so the fallback filter
        // below never contains it.
        database = (String)dBObject.remove( "find" );
        if( database == null )
        {
          throw new IllegalStateException( "No \"find\": in command: " + sql );
        }
        // An explicit "filter" entry is used when it is a Bson; if the cast fails or the key is
        // absent, the whole remaining command becomes the filter.
        try
        {
          filter = (Bson)dBObject.get( "filter" );
        }
        catch( Throwable e )
        {
          filter = null;
        }
        if( filter == null )
        {
          filter = dBObject;
        }
        break;
      default:
        throw new IllegalStateException( "Unsupported TableSource type: " + typeOf( ts ) );
    }

    String databaseName;
    // Example: "shop.orders" gives database "shop" and collection "orders" only if the server has
    // a database "shop"; otherwise the full "shop.orders" stays the collection name in the URI's
    // default database. A leading dot (index 0) is never split.
    int index = database.indexOf( '.' );
    if( index > 0 )
    {
      databaseName = database.substring( 0, index );
      if( client.hasDatabase( databaseName ) )
      {
        database = database.substring( index + 1 );
      }
      else
      {
        databaseName = null;
      }
    }
    else
    {
      databaseName = null;
    }

    BaseUtils.info( "MongoDB find: Database: " + databaseName + ", Collection: " + database + ", Filter: " + filter );
    // A null databaseName makes getDatabase use the URI's default database.
    return getDatabase( client, databaseName ).getCollection( database ).find( filter );
  }

  private @Nonnull String getUri( DataSourceConfiguration configuration )
  {
    Objects.requireNonNull( configuration, "DataSourceConfiguration is null" );
    String uri = configuration.getProperty( "uri" );

    String user = configuration.getUser();
    if( !StringFunctions.isEmpty( user ) )
    {
      String password = configuration.getPassword();
      // offset points just past "://"; an '@' found before the first '/' after it marks existing
      // credentials, which are replaced.
      int offset = uri.indexOf( "://" ) + 3;
      int index = uri.indexOf( "@", offset );
      int databaseSeparator = uri.indexOf( "/", offset );
      if( index > 0 && (index < databaseSeparator || databaseSeparator < 0) )
      {
        uri = uri.substring( 0, offset ) + user + ':' + password + uri.substring( index );
      }
      else if( offset > 3 )
      {
        uri = uri.substring( 0, offset ) + user + ':' + password + '@' + uri.substring( offset );
      }
    }
    return uri;
  }

  private @Nonnull MongoDbClient getClient( DataSourceConfiguration cfg ) throws ReportException
  {
    String uri = getUri( cfg );
    // The key is the full URI including credentials, so different users on the same server get
    // separate clients.
    MongoDbClient result = CLIENT_CACHE.get( uri );
    if( result == null )
    {
      result = new MongoDbClient( uri );
      CLIENT_CACHE.put( uri, result );
    }
    return result;
  }

  private MongoDatabase getDatabase( @Nonnull MongoDbClient client, @Nullable String database )
      throws ReportException
  {
    // The table source's database wins; the URI's database is only a fallback, and with neither
    // the find cannot proceed.
    if( StringFunctions.isEmpty( database ) )
    {
      database = client.getDefaultDatabaseName();
    }
    if( StringFunctions.isEmpty( database ) )
    {
      throw new ReportException( "No database name was declared in the MongDB URI and table source", 0 );
    }
    return client.getDatabase( database );
  }
}
