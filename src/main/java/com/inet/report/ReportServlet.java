package com.inet.report;

import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.FilterLoader;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.statistic.Accumulator;
import com.inet.report.util.ParserUtils;
import com.inet.report.util.PropertyUtils;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.StaticServletContent;
import com.inet.report.util.WebUtils;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Reporting main Servlet. Internally it does all the prop handling, property
 * checking, report generation (wrapper to engine) and even logging to
 * configuration tracelog.
 *
 *
 */
public class ReportServlet extends HttpServlet implements PropertiesChecker, FilterChain, PluginServlet {

  private static final long serialVersionUID = 4286145814381967002L;

  /**
   * Handler for the repository servlet.
   */
  private PluginServlet repositoryServlet;

  /**
   * Flag to set if the repository is initialized
   */
  private boolean repositoryServletInit;

  /**
   * Checks the configuration property set by the framework.
   */
  private static final ConfigValue<String> PROPERTY_CHECKER = new ConfigValue<String>( ConfigKey.PROPERTY_CHECKER ) {
    /**
     * {@inheritDoc}
     *
     * Loads the propertyCheckerClass.
     */
    @Override
    protected void setValue( @Nullable String value ) throws IllegalArgumentException
    {
      super.setValue( value );
      checker = Utils.propertiesChecker;
      if( value != null && !value.isEmpty() ) {
        try {
          checker = (PropertiesChecker)LoaderUtils.classForName( value ).newInstance();
        } catch( Throwable e ) {
          if( BaseUtils.isWarning() ) {
            BaseUtils.warning( "[PropertiesChecker] could not load class \"" + value + "\" reason:"
                + e.getClass().getName() );
          }
        }
      }
      if( checker != null ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "[PropertiesChecker] using class \"" + checker.getClass().getName() + "\"" );
        }
      }
    }
  };

  /**
   * the checker that is called when a session was found
   */
  private static PropertiesChecker checker;

  /**
   * Map with servlets provided by the plugin framework.
   */
  private Map<String, PluginServlet> pluginServlets = new HashMap<>();

  /**
   * The filters of the plugins that a request passes before {@link #doFilter(ServletRequest, ServletResponse)}.
   */
  private FilterLoader filterLoader;

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getPathSpec()
  {
    return "/";
  }

  /**
   * Initializes this servlet and the servlets provided by the plugin framework.
   *
   * @param config the servlet configuration
   * @throws ServletException if its not possible to forward the initialization
   *           to the super class
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    super.init( config );
    LogManager.getLogger( "Reporting" );
    ServletUtils.loadConfigurationFromWebXml(config);
    Utils.setServlet(true);
    Utils.initClearReports();
    filterLoader = new FilterLoader( this );

    if( Utils.propertiesChecker != checker ) {
      try {
        // re-apply the configured value so that the checker is reloaded
        Method setValue = PROPERTY_CHECKER.getClass().getDeclaredMethod( "setValue", String.class );
        setValue.setAccessible( true );
        setValue.invoke( PROPERTY_CHECKER, PROPERTY_CHECKER.get() );
      } catch( Exception e ) {
        LogManager.getConfigLogger().debug( e );
      }
    }
    List<PluginServlet> servlets = ServerPluginManager.getInstance().get( PluginServlet.class );
    for( PluginServlet servlet : servlets ) {
      // the root is this servlet's own (the reporting plugin's ReportPluginServlet answers it in the plugin server)
      if( servlet != this && !servlet.getPathSpec().equals( getPathSpec() ) ) {
        servlet.init( config );
        pluginServlets.put( servlet.getPathSpec(), servlet );
      }
    }
  }

  /**
   * Load the repository if possible.
   */
  private synchronized void initRepositoryServlet()
  {
    if( repositoryServletInit ) {
      return;
    }
    repositoryServletInit = true;
    try {
      repositoryServlet = pluginServlets.get( "/repository" );
    } catch( Throwable th ) {
      if( th instanceof ClassNotFoundException ) {
        if( LicenseKeyChecker.getInstance().isPlusVersion() ) {
          BaseUtils.warning( "The component Repository is not installed or incomplete!\nPlease reinstall the software in order to use the repository." );
        } else {
          BaseUtils.info( "The component Repository is not installed or incomplete! A plus license is necessary to use this feature." );
        }
      } else {
        BaseUtils.error( "Repository can't init." );
        BaseUtils.printStackTrace( th );
      }
    }
  }

  /**
   * Destroy servlets and repository handler and caching.
   */
  @Override
  public void destroy()
  {
    BaseUtils.info( "Servlet destroy called" );

    try {
      Field f = URL.class.getDeclaredField( "handlers" );
      if( f != null ) {
        f.setAccessible( true );
        Object o = f.get( null );
        if( o instanceof Hashtable ) {
          ( (Hashtable<?, ?>)o ).remove( "repo" );
        }
      }
    } catch( Throwable th ) {
      if( BaseUtils.isError() ) {
        BaseUtils.error( "Could not deregister repo protocol." );
        BaseUtils.error( th );
      }
    }

    for( PluginServlet servlet : pluginServlets.values() ) {
      servlet.destroy();
    }

    Utils.shutdownClearReports();

    if( filterLoader != null ) {
      filterLoader.destroy();
    }
    LogManager.stopSpooler();
    super.destroy();
  }

  /**
   * Execute the request as cache. Image, PDF etc requests.
   *
   * @param params the request properties
   * @param request the request source
   * @param resp the response destination
   * @throws Exception if there is a problem in execution
   */
  public void doExecRequest( Properties params, HttpServletRequest request, HttpServletResponse resp ) throws Exception
  {
    String context = params.getProperty( "application_context" ) + params.getProperty( "context", "/" );
    makeReportNameAbsolut( params, context );
    WebUtils.execRequestCache( request, resp, resp.getOutputStream(), params, this );
  }

  /**
   * Write the HTML page
   *
   * @param params the request properties
   * @param req the request source
   * @param resp the response destination
   * @throws IOException
   * @throws ReportException
   * @throws ServletException
   */
  public void doWriteHtmlPage( Properties params, HttpServletRequest req, HttpServletResponse resp )
      throws IOException, ReportException, ServletException
  {
    ServletOutputStream out = resp.getOutputStream();
    resp.setContentType( "text/html" );
    String url = Utils.getParams( params );
    params.put( "report", params.getProperty( "http_server_port" ) + params.getProperty( "application_context", "" ) + params.getProperty( "context", "/" ) + "?" + url );
    try {
      checkHtmlPageProperties( params );
    } catch( Exception e ) {
      BaseUtils.warning( "Could not check HTML properties:" );
      BaseUtils.printStackTrace( e );
      throw new ReportException( String.valueOf( e.getMessage() ), 0 );
    }
    WebUtils.writeHtmlPage( req, resp, out, params );
  }

  /**
   * Check the maximum clients.
   *
   * @param clientaddressLC the ip address of the client
   * @throws ReportException if the maximum client count is reached
   */
  static final void maxClientCheck( String clientaddressLC ) throws ReportException
  {
    LicenseKeyChecker checker = LicenseKeyChecker.getInstance();
    if( checker.getLicenseClients() != null ) {
      if( clientaddressLC.indexOf( ':' ) >= 0 ) {
        clientaddressLC = IOFunctions.normalizeIPv6( clientaddressLC );
      }
      if( !checker.getLicenseClients().containsKey( clientaddressLC ) ) {
        checker.getLicenseClients().put( clientaddressLC, clientaddressLC );
        if( checker.getLicenseClients().size() > checker.getClientCount() ) {
          checker.getLicenseClients().remove( clientaddressLC );
          String clientList = checker.getLicenseClients().keySet().toString();
          throw ReportExceptionFactory.createReportException( ErrorCode.MaxClients, checker.getLicenseText(), clientList );
        }
      }
    }
  }

  /**
   * Called after the properties for a request are stored in the hash table
   *
   * @param req the request
   * @param resp the response
   * @param props the properties from the request
   * @throws ServletException if there is a servlet engine problem
   * @throws IOException if there is a IO problem
   */
  public void afterPropertiesStoredHook( HttpServletRequest req, HttpServletResponse resp, Properties props ) throws ServletException,
      IOException
  {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkProperties( Properties prop, Object session ) throws ReportException
  {
    if( checker != null ) {
      checker.checkProperties( prop, session );
    }
    checkProperties( prop );
  }

  /**
   * Sets a properties checker.
   *
   * @param pc to the checker that is called when a session was found
   */
  protected void setPropertiesChecker( PropertiesChecker pc )
  {
    checker = pc;
  }

  /**
   * @return the properties checker
   */
  PropertiesChecker getPropertiesChecker()
  {
    return checker;
  }

  /**
   * Implement it in the derived servlet to verify all properties for the engine (excl. html layout
   * props).
   *
   * @param prop the properties to check
   * @throws ReportException thrown if an error occurs
   */
  public void checkProperties( Properties prop ) throws ReportException
  {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkProperties( Engine eng, Properties prop, Object session ) throws ReportException
  {
    if( checker != null ) {
      checker.checkProperties( eng, prop, session );
    }
    checkProperties( eng, prop );
  }

  /**
   * Implement it in the derived servlet to verify all properties for the engine (excl. html layout
   * props).
   *
   * @param eng the engine
   * @param prop the properties to check
   * @throws ReportException thrown if an error occurs
   */
  public void checkProperties( Engine eng, Properties prop ) throws ReportException
  {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkHtmlPageProperties( Properties prop ) throws ReportException
  {
    if( checker != null ) {
      checker.checkHtmlPageProperties( prop );
    }
  }

  /**
   * Will search for an URL
   *
   * @param name the name or absolut path to search
   * @param port the server port passed on to the fallback search, or null
   * @return NULL if not found else the URL.
   */
  @SuppressWarnings("deprecation")
  private URL findLocalResource( String name, String port )
  {
    URL report = ParserUtils.tryResource( null, name );
    if( report != null ) {
      return report;
    }
    if( name.indexOf( ':' ) < 0 ) {
      // URL with protocol are not local resources
      try {
        String resourceName = '/' + name;
        report = getServletContext().getResource( resourceName );
        if( report == null ) {
          String fileName = getServletContext().getRealPath( resourceName );
          if( fileName != null ) {
            report = ParserUtils.tryResource( "file:", fileName );
            if( report != null ) {
              return report;
            }
          }
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Could not find Resource from '" + resourceName + "'" );
          }
        } else {
          report = ParserUtils.tryResource( null, report.toString() );
          if( report != null ) {
            return report;
          }
        }
      } catch( Throwable th ) {
        // nothing to be done
      }
    }
    return Utils.findLocalResource( name, port );
  }

  /**
   * This converts ? contextPath + reportName => fully qualified reportName
   *
   * @param props the request properties
   * @param contextPath the context path of the request
   */
  @SuppressWarnings("deprecation")
  private void makeReportNameAbsolut( Properties props, String contextPath )
  {
    URL url = null;
    String report = props.getProperty( "report" );
    boolean localFile = false;
    if( report == null ) {
      if( contextPath.toLowerCase().indexOf( ".jsp" ) != -1 ) {
        // jsp request => nothing to resolve
        return;
      }
      String reports = props.getProperty( "reports" );
      if( reports != null ) {
        // process each report name
        String[] reportList = reports.split( ";" );
        StringBuilder builder = new StringBuilder();
        for( String s : reportList ) {
          if( builder.length() > 0 ) {
            builder.append( ';' );
          }
          props.setProperty( "report", s );
          makeReportNameAbsolut( props, contextPath );
          builder.append( props.getProperty( "report" ) );
        }
        props.setProperty( "reports", builder.toString() );
        props.remove( "report" );
        return;
      }
      // no report => use context path
      report = contextPath;
      localFile = true;
      props.setProperty( "report", report );
    }
    url = Utils.REPORT_MAP.get( report );
    if( url == null ) {
      try {
        if( localFile ) {
          // is local file
          url = getServletContext().getResource( contextPath );
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "looked in: " + contextPath + " :" + url );
          }
        } else {
          String absPath = report;
          if( absPath.startsWith( "file:" ) && absPath.indexOf( ':', 5 ) == 6 ) {
            // "file:C:..." has no slash after the protocol => insert it
            StringBuilder buffer = new StringBuilder();
            buffer.append( absPath.substring( 0, 5 ) );
            buffer.append( '/' );
            buffer.append( absPath.substring( 5 ) );
            url = new URL( buffer.toString() );
          } else {
            // any other url
            int pos = absPath.indexOf( ':' );
            if( pos == 1 ) {
              // is absolut correct path
              url = IOFunctions.getFileURL( absPath );
            } else if( pos > 1 ) {
              // is full url
              url = new URL( absPath );
            } else {
              // server root related path or relative context
              url = findLocalResource( absPath, contextPath.length() == 1 || absPath.startsWith( contextPath ) ? null : props.getProperty( "http_server_port" ) );
            }
          }
        }
      } catch( MalformedURLException _ex ) {
      }
      if( url == null ) {
        return;
      }
    }
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "Found report URL " + report + " maps to:" + url );
    }
    // is first find => put in Hashmap table
    Utils.REPORT_MAP.put( report, url );
    props.put( "report", url.toString() );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    filterLoader.doFilter( req, resp );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doFilter( ServletRequest req, ServletResponse res ) throws ServletException, IOException
  {
    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse resp = (HttpServletResponse)res;
    SessionStore.setHttpServletRequest( request );

    // check if the request is handled by another servlet
    if( handleOtherServlets( request, resp ) ) {
      return;
    }
    // check for repository servlet
    String method = request.getMethod();
    if( method.equals( "OPTIONS" ) || method.equals( "PROPFIND" ) || request.getRequestURI().startsWith( request.getContextPath() + "/repository" ) ) {
      if( !repositoryServletInit ) {
        initRepositoryServlet();
      }
      if( repositoryServlet != null ) {
        repositoryServlet.service( request, resp );
        return;
      }
    }
    if( method.equals( "HEAD" ) && request.getRequestURI().endsWith( "/reportserver" ) ) {
      resp.setStatus( 204 );
      return;
    }
    Accumulator.incTotalRequest();
    Properties props = ServletUtils.getAllParameters( request );
    PropertyUtils.checkForDisabledUrlParameters( props );
    try {
      ReportKeyFactory.decodeProps( props, true );
    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
    }
    String h = request.getHeader( "Cookie" );
    if( h != null && h.length() > 0 ) {
      props.put( "cookie", h );
    }
    ServletUtils.setContextProperties( request, props );
    String appContext = props.getProperty( "application_context", "" );
    String report = props.getProperty( "report" );
    if( report != null && !appContext.isEmpty() && report.startsWith( appContext ) ) {
      props.put( "report", report.substring( appContext.length() + ( appContext.endsWith( "/" ) ? 0 : 1 ) ) );
    }
    // If no locale given as param use locale from HTTP Request
    if( props.getProperty( "locale", "" ).length() == 0 && request.getHeader( "accept-language" ) != null ) {
      String acceptLanguage = request.getHeader( "accept-language" );
      if( acceptLanguage != null ) {
        props.put( "locale", acceptLanguage.split( "," )[0] );
      }
    }

    Msg.setThreadLocale( request );
    try {
      if( WebUserInfoFactory.createWebUserInfo( request, resp ) ) {
        // forward to store properties hook
        String s = request.getHeader( "X-Forwarded-For" );
        if( s == null ) {
          s = request.getRemoteAddr();
        }
        s = s.toLowerCase();
        props.put( "clientadress", s );
        afterPropertiesStoredHook( request, resp, props );
        Utils.listProperties( props, "after properties stored" );
        boolean putMethod = method.equals( "PUT" );
        report = props.getProperty( "report" );
        String reports = props.getProperty( "reports" );
        boolean reportRequest;
        if( report == null && reports != null ) {
          reportRequest = true;
        } else {
          String extension = Utils.convertExtensionToInit( props );
          reportRequest = putMethod || report != null || extension.equals( "rpt" ) || extension.equals( "jsp" ) || extension.equals( "xml" ) || props.getProperty( "init" ) != null;
        }
        if( reportRequest ) {
          maxClientCheck( s );
          Accumulator.incReportRequest();
          boolean doExec = Utils.decodeContentTypeAndFormat( props );
          if( putMethod ) {
            if( props.get( "viewer" ) == null ) {
              props.put( "viewer", "java" );
            }
            if( props.get( "cmd" ) == null ) {
              props.put( "cmd", "get_pg" );
            }
            if( request.getContentLength() == 0 ) {
              getCacheData( request, resp, props );
            } else {
              renderData( request, resp, props );
            }
          } else if( doExec ) {
            doExecRequest( props, request, resp );
          } else {
            // set the built password into the props
            String password = props.getProperty( "password", null );
            if( password != null ) {
              props.put( "password", BaseUtils.encrypt( password ) );
            }
            doWriteHtmlPage( props, request, resp );
          }
        } else { // not a report request
          StaticServletContent.handle( this, request, resp, props );
        }
      }
    } catch( Exception e ) {
      WebUtils.sendEngineErrorPage( request, resp, e, resp.getOutputStream(), props );
    } finally {
      WebUserInfoFactory.destroyWebUserInfo();
    }
  }

  /**
   * Render a report prepared on the client side.
   *
   * @param request the HTTP request
   * @param response the response
   * @param props the properties contain the name of the report component
   * @throws IOException if the deserialization fails
   * @throws ClassNotFoundException if the deserialization fails
   */
  private void renderData( HttpServletRequest request, HttpServletResponse response, Properties props ) throws IOException, ClassNotFoundException
  {
    ServletInputStream inputStream = request.getInputStream();
    ObjectInputStream in = new ObjectInputStream( inputStream );
    in.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "java.**;com.inet.**;!*" ) );
    Engine engine = (Engine)in.readObject();

    try {
      //Set the prompts
      NumberFormat format = new DecimalFormat( "prompt###" );
      for( Map.Entry<Object, Object> e : props.entrySet() ) {
        try {
          engine.setPrompt( (String)e.getValue(), format.parse( (String)e.getKey() ).intValue() );
        } catch( Exception ignore ) {
          //nothing to do.
        }
      }

      engine.execute();
      Cache cache = Cache.getCache();
      ReportCacheKey key = cache.createKey( props, this, request );
      cache.delete( key );
      cache.addEngine( engine, key );
      // If getPageCount header is set send the number of pages
      if( request.getHeader( "getPageCount" ) != null ) {
        response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key, 600000 ) ) );
      } else {
        WebUtils.toClient( cache, request, response, response.getOutputStream(), key, props, this );
      }
    } catch( PromptRequestWarning e ) {
      response.getOutputStream().write( RuntimeUtilities.getErrorData( e, props ) );
    } catch( ReportException e ) {
      BaseUtils.error( e );
      response.addHeader( "inetErrorCode", Integer.toString( e.getErrorCode() ) );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    } catch( Exception e ) {
      BaseUtils.error( e );
      response.addHeader( "inetErrorCode", e.toString() );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    }
  }

  /**
   * Get data from the cache.
   *
   * @param request the HTTP request
   * @param response the response
   * @param props the properties contain the id to the cached data.
   * @throws IOException if the cache has problems
   */
  private void getCacheData( HttpServletRequest request, HttpServletResponse response, Properties props ) throws IOException
  {
    Cache cache = Cache.getCache();
    try {
      ReportCacheKey key = cache.createKey( props, this, request );
      if( cache.exists( key ) ) {
        if( "rfsh".equals( props.getProperty( "cmd" ) ) ) {
          cache.delete(props.getProperty( "report" ));
          response.sendError( HttpServletResponse.SC_NOT_FOUND );
          return;
        }
        // If getPageCount header is set send the number of pages
        if( request.getHeader( "getPageCount" ) != null ) {
          response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key, 600000 ) ) );
        } else {
          WebUtils.toClient( cache, request, response, response.getOutputStream(), key, props, this );
        }
      } else {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
      }
    } catch( KeyNotFoundException e ) {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
    } catch( ReportException e ) {
      BaseUtils.error( e );
      response.addHeader( "inetErrorCode", Integer.toString( e.getErrorCode() ) );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    } catch( Exception e ) {
      BaseUtils.error( e );
      response.addHeader( "inetErrorCode", e.toString() );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    }
  }

  /**
   * Delegating request to configured plugin servlets.
   *
   * @param request the request
   * @param response the response
   * @return {@code true} if a servlet has handled the request
   * @throws ServletException thrown if a servlet throws a servlet exception.
   * @throws IOException thrown if a servlet throws an IO exception.
   */
  private boolean handleOtherServlets( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    String mappingPath = request.getPathInfo();
    if( mappingPath == null ) {
      mappingPath = request.getServletPath();
    }
    if( mappingPath != null ) {
      final String subPath;
      int plainPos = mappingPath.indexOf( '/', 1 );
      if( plainPos > 0 ) {
        subPath = mappingPath.substring( plainPos );
        mappingPath = mappingPath.substring( 0, plainPos );
      } else {
        subPath = null;
      }
      final String servletPath = mappingPath;
      PluginServlet pluginServlet = pluginServlets.get( mappingPath );
      if( pluginServlet != null ) {
        pluginServlet.service( new HttpServletRequestWrapper( request ) {
          @Override
          public String getPathInfo()
          {
            return subPath;
          }

          @Override
          public String getServletPath()
          {
            return servletPath;
          }
        }, response );
        return true;
      }
    }
    return false;
  }
}
