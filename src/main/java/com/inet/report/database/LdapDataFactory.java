/*
 * Reads report data from an LDAP directory through JNDI, treating the entries below a naming
 * context as tables and an entry's attributes as columns. Each public method builds a fresh
 * InitialLdapContext with createContext, may look up a sub context, then searches or lists, and
 * closes everything through closeQuietly in a finally block. createContext also stores the
 * resolved LDAP URL in the url field, which getTableSourceInfos reads right afterwards to decide
 * which root contexts to list, so the call must come before that read. Failures of any kind are
 * wrapped into ReportException.
 */
package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapDataFactory extends BaseDataFactory
{

  /**
   * Set by every createContext call, so it holds the URL of the data source handled most recently.
   */
  private String url;

  /**
   * Attribute read from the directory root to find its naming contexts when the URL gives no base
   * path.
   */
  private static final String[] namingContextAttributes = { "namingContexts" };

  @Override
  @Nonnull
  public TableData getTableSourceData( @Nonnull TableSource ts, ArrayList<DatabaseField> fields )
    throws ReportException
  {
    // Column order follows the requested fields, with each field's short name used as the LDAP
    // attribute ID.
    int size = fields.size();
    String[] names = new String[size];
    for( int i = 0; i < size; i++ )
    {
      DatabaseField field = fields.get( i );
      names[i] = field.getShortName();
    }
    // Only elements 1 and 2 of the parsed source name are used: element 1, if not null, names a
    // sub context to look up, and element 2 is the name searched within it.
    String[] name = DatabaseUtils.parseSourceName( getConfiguration(), ts.getDatabaseIdentifier() );
    DirContext ctx = createContext( ts.getDatasource() );
    // The root context is kept separately so it can still be closed after ctx is replaced by the
    // looked-up sub context.
    DirContext root = ctx;
    NamingEnumeration<?> enumeration = null;
    try
    {
      if( name[1] != null )
      {
        ctx = (DirContext)ctx.lookup( name[1] );
      }
      // The search passes no attributes to match and asks only for the requested attribute IDs, so
      // each result carries at most those columns.
      SearchResult result;
      // we start with empty filter!!
      enumeration = ctx.search( name[2], null, names );
      ArrayList<Object[]> data = new ArrayList<>();
      while( enumeration.hasMoreElements() )
      {
        result = (SearchResult)enumeration.next();
        Attributes attributes = result.getAttributes();
        Object[] row = new Object[size];
        for( int i = 0; i < size; i++ )
        {
          Attribute attribute = attributes.get( names[i] );
          // Only single-valued attributes are copied; a missing or multi-valued attribute leaves
          // its cell null, e.g. an entry with two values for one attribute gives null in that
          // column.
          if( attribute != null && attribute.size() == 1 )
          {
            row[i] = attribute.get( 0 );
          }
        }
        data.add( row );
      }
      return new TableData( names, data );
    }
    catch( Exception e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
    finally
    {
      // If no sub context was looked up, ctx and root are the same object and closeQuietly closes
      // it once.
      closeQuietly( enumeration, ctx, root );
    }
  }

  @Override
  @Nonnull
  public List<ColumnInfo> getColumns( @Nonnull Datasource ds,
                                      String catalog,
                                      String schema,
                                      String table,
                                      int type ) throws ReportException
  {
    List<ColumnInfo> list = new ArrayList<>();

    DirContext ctx = createContext( ds );
    DirContext root = ctx;
    NamingEnumeration<?> enumeration = null;
    try
    {
      // The schema, if given, is looked up as a sub context; catalog and type are not read by this
      // method.
      if( schema != null )
      {
        ctx = (DirContext)ctx.lookup( schema );
      }
      SearchResult result;
      // we start with empty filter!!
      enumeration = ctx.search( table, null );
      // Columns come from the first search result only, so the list depends on which attributes
      // that one entry has.
      if( enumeration.hasMoreElements() )
      {
        result = (SearchResult)enumeration.next();
        Attributes attributes = result.getAttributes();
        NamingEnumeration<? extends Attribute> all = attributes.getAll();
        try
        {
          while( all.hasMoreElements() )
          {
            Attribute set = all.next();
            // Every attribute becomes a column with the fixed type code 11, whatever its LDAP
            // syntax.
            list.add( new ColumnInfo( set.getID(), 11 ) );
          }
        }
        catch( SizeLimitExceededException e )
        {
          // A size limit stops the walk over the attributes; the columns added before it are kept
          // and returned.
          if( BaseUtils.isDebug() )
          {
            BaseUtils.printStackTrace( e );
          }
          // do nothing, the entries before exception are counted
        }
      }
      return list;
    }
    catch( Exception e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
    finally
    {
      closeQuietly( enumeration, ctx, root );
    }
  }

  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
    throws ReportException
  {
    Map<String, TableSourceInfo> map = new HashMap<>();
    InitialLdapContext ctx = createContext( ds );
    try
    {
      // this.url was set by the createContext call just above, so the path belongs to this data
      // source's URL.
      String path = new URI( this.url ).getPath();
      ArrayList<String> rootNames = new ArrayList<>();
      // with '', '/' or null we have to get the real root context names
      if( path == null || path.isEmpty() || path.equals( "/" ) )
      {
        Attributes attributes = ctx.getAttributes( "", namingContextAttributes );
        Attribute attribute = attributes.get( namingContextAttributes[0] );
        int size = attribute.size();
        for( int i = 0; i < size; i++ )
        {
          Object object = attribute.get( i );
          if( object != null )
          {
            rootNames.add( object.toString() );
          }
        }
      }
      else
      {
        // just root
        rootNames.add( "" );
      }

      // Holds the last listing failure; it is thrown only when no source at all was found.
      Exception exception = null;
      // now the list
      for( int i = 0; i < rootNames.size(); i++ )
      {
        String contextName = rootNames.get( i );
        NamingEnumeration<?> enumeration = ctx.list( contextName );
        try
        {
          while( enumeration.hasMoreElements() )
          {
            NameClassPair pair = (NameClassPair)enumeration.next();
            // Each child becomes a table with no catalog and the context name as schema, e.g.
            // context "dc=a" and child "ou=b" give the name "dc=a.ou=b", while the root context ""
            // gives just "ou=b".
            TableSourceInfo tsi = new TableSourceInfo( null, contextName, pair.getName(),
                                                       TableSourceInfo.TYPE_TABLE );
            map.put( tsi.getName(), tsi );
          }
        }
        catch( NamingException | ClassCastException ne )
        {
          // A failing context is skipped so the remaining naming contexts are still listed.
          exception = ne;
          if( BaseUtils.isDebug() )
          {
            BaseUtils.printStackTrace( exception );
          }
          // ignore error and continue
        }
        finally
        {
          closeQuietly( enumeration );
        }

      }
      // throw a previous exception if there are no sources
      if( map.size() == 0 && exception != null )
      {
        throw exception;
      }
    }
    catch( Exception e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
    finally
    {
      // Only the one context is opened in this method, so no enumeration is passed.
      closeQuietly( null, ctx );
    }
    return map;
  }

  /**
   * Closes the enumeration first and then each context; failures are only printed in debug mode,
   * so cleanup never throws a NamingException.
   */
  private static void closeQuietly( NamingEnumeration<?> enumeration, DirContext... contexts )
  {
    try
    {
      if( enumeration != null )
      {
        enumeration.close();
      }
    }
    catch( NamingException e )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.printStackTrace( e );
      }
    }
    for( int i = 0; i < contexts.length; i++ )
    {
      DirContext context = contexts[i];
      // Null entries are skipped, and so is an entry identical to the one just before it, so
      // passing ctx and root as the same object closes it only once; only adjacent duplicates are
      // detected.
      if( context == null || ( i > 0 && context == contexts[i - 1] ) )
      {
        continue;
      }
      try
      {
        context.close();
      }
      catch( NamingException e )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.printStackTrace( e );
        }
      }
    }
  }

  @Nonnull
  private InitialLdapContext createContext( @Nonnull Datasource ds ) throws ReportException
  {
    DataSourceConfiguration ldapSettings = ds.getDataSourceConfiguration();
    if( ldapSettings == null )
    {
      // A data source without a configuration cannot supply the LDAP settings.
      throw new IllegalArgumentException();
    }
    else
    {
      url = ldapSettings.getProperty( "ldapurl" );

      // the usage of the url is necessary to let the user discover
      // the "url" value rather than setting a fixed value
      if( url.isEmpty() )
      {
        // try to use the logon server first
        String logonServer = System.getenv( "LOGONSERVER" ); //$NON-NLS-1$
        if( logonServer != null )
        {
          url = "ldap:" + logonServer.replace( '\\', '/' ); //$NON-NLS-1$
        }
        else
        {
          // Without the environment variable, the standard LDAP port 389 on the local host is
          // used.
          url = "ldap://localhost:389"; //$NON-NLS-1$
        }
      }
      Hashtable<String, String> env = new Hashtable<>();
      // The JNDI environment holds the JDK's LDAP context factory, the resolved URL, and simple
      // authentication with the configured user and password.
      env.put( DirContext.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" ); //$NON-NLS-1$
      env.put( DirContext.PROVIDER_URL, url );
      env.put( DirContext.SECURITY_AUTHENTICATION, "simple" ); //$NON-NLS-1$
      env.put( DirContext.SECURITY_PRINCIPAL, ldapSettings.getUser() );
      env.put( DirContext.SECURITY_CREDENTIALS, ldapSettings.getPassword() );
      try
      {
        // The second argument passes no request controls; a bind or connection failure arrives as
        // a NamingException and is wrapped into a ReportException.
        return new InitialLdapContext( env, null );
      }
      catch( NamingException e )
      {
        throw ReportExceptionFactory.createReportExceptionWithCause( e );
      }
    }
  }
}
