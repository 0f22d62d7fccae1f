/*
 * Serves HTTP requests for a report engine. init picks a configuration from the servlet context
 * init parameters, reloads report settings, chooses a PropertiesChecker and starts a nested
 * RepositoryServlet. service sends OPTIONS, PROPFIND and /repository requests to that repository
 * servlet. Any other request has its parameters copied into a Properties object, enriched with
 * context, locale, cookie and host data, and then goes to the first accepting request handler, to
 * report execution or an HTML viewer page, or to static file serving. PUT requests carry a
 * serialized Engine that is executed and cached, or, with an empty body, address an engine already
 * in the cache.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.schedule.Scheduler;
import com.inet.report.statistic.UsageStatistics;
import com.inet.report.util.AttributeIds;
import com.inet.report.util.PropertySanitizer;
import com.inet.report.util.ViewerResponder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;

/**
 * A servlet class that wraps and executes a report engine.
 */
public class ReportServlet extends HttpServlet implements PropertiesChecker {

  /**
   * Set in loadConfiguration during init and used to resolve report resources; destroy sets it
   * back to null.
   */
  private ServletContext                        servletContext;

  /**
   * Stays null when its constructor throws in init; service then handles repository-style requests
   * itself.
   */
  private RepositoryServlet                     repositoryServlet;

  /**
   * Parses parameter names such as "prompt3" into the prompt index 3; names without the "prompt"
   * prefix make parse throw. DecimalFormat is not thread-safe, so every use is synchronized on
   * this instance.
   */
  private final static NumberFormat             promptFormat  = new DecimalFormat( "prompt###" );

  /**
   * Static, so one checker is shared by every instance, including JSP subclasses. A null value
   * means HTML checks are skipped and checkProperties falls back to connecting datasources itself.
   */
  private static PropertiesChecker              checker;

  /**
   * Creates the servlet and registers the repository protocol.
   */
  public ReportServlet() {
    super();
    // Runs at construction, before init, so repo: URLs can be resolved before any configuration is
    // loaded.
    registerRepositoryProtocol();
  }

  /**
   * Register the repository protocol as stream handler.
   */
  private void registerRepositoryProtocol() {
    try {
      // Appends the package with the "|" separator: "" becomes "com.inet.protocol" and "a.b"
      // becomes "a.b|com.inet.protocol". The indexOf test keeps repeated constructions from adding
      // it twice.
      String packs = System.getProperty( "java.protocol.handler.pkgs", "" );
      if( packs.indexOf( "com.inet.protocol" ) < 0 ) {
        if( packs.length() > 0 )
          packs += "|";
        packs += "com.inet.protocol";
        System.getProperties().put( "java.protocol.handler.pkgs", packs );
      }
      try {
        // If this class cannot be loaded, the Throwable is logged at 87, and the probe at 95 then
        // throws into the outer catch, where it is logged as an error.
        Class clazz = Class.forName( "com.inet.protocol.repo.Handler" );
        try {
          // Probe: when this URL parses, the handler is already reachable through the system
          // property and the reflective registration is skipped.
          URL url = new URL( "repo" + ":x.rpt" );
        } catch( MalformedURLException muex ) {
          // register the handler directly in the handler table of URL
          Field field = URL.class.getDeclaredField( "handlers" );
          field.setAccessible( true );
          Hashtable ht = (Hashtable)field.get( null );
          ht.put( "repo", clazz.newInstance() );
        }
      } catch( Throwable nfex ) {
        if( BaseUtils.isWarning() ) {
          BaseUtils.warning( "Repository protocol handler unreachable, the protocol may be out of service." );
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( nfex );
          }
        }
      }
      // Final check that repo: URLs parse; a MalformedURLException lands in the outer catch, so
      // the constructor itself never throws.
      new URL( "repo" + ":x.rpt" );
      if( BaseUtils.isDebug() )
        BaseUtils.debug( "Repository protocol registered" );
    } catch( Throwable ex ) {
      if( BaseUtils.isError() ) {
        BaseUtils.error( "Could not register the repository protocol." );
        BaseUtils.printError( ex );
      }
    }
  }

  private static String getSchemePrefix( HttpServletRequest request ) {
    String result = "http://";
    try {
      result = request.getScheme() + "://";
    } catch( Exception ex ) {
      //nothing
    }
    return result;
  }

  /**
   * called from application server to initialize ReportServlet
   *
   */
  public void init( ServletConfig config ) throws ServletException {
    // super.init comes first so getServletContext works inside loadConfiguration.
    // loadConfiguration runs before the reload and before the PropertyChecker lookup read
    // ReportConfig.configuration.
    super.init( config );
    loadConfiguration( config );
    ReportConfig.setCheckingMode( true );
    Scheduler.getInstance();
    ReportConfig.reloadConfiguration();
    // The key defaults to the class name "PropertyChecker". An empty configured value keeps the
    // checker from ReportConfig.
    String checkerClassname = ReportConfig.configuration.get( "PropertyChecker", "PropertyChecker" ).trim();
    try {
      // This assignment happens before the class load that may throw, so on failure the
      // ReportConfig checker remains in place.
      checker = ReportConfig.propertiesChecker;
      if( checkerClassname.length() > 0 ) {
        checker = (PropertiesChecker)BaseUtils.loadClass( checkerClassname ).newInstance();
      }
    } catch( Throwable ex2 ) {
      // Failing to find the default name is expected and only logged at debug level; any other
      // configured name produces a warning.
      if( checkerClassname.equals( "PropertyChecker" ) ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "[PropertiesChecker] no default PropertiesChecker found" );
        }
      } else {
        if( BaseUtils.isWarning() ) {
          BaseUtils.warning( "[PropertiesChecker] could not load class \""
              + checkerClassname + "\" reason:" + ex2.getClass().getName() );
        }
        if( BaseUtils.isInfo() )
          BaseUtils.warnDetails( (Object)ex2 );
      }
    }
    if( checker != null && BaseUtils.isDebug() ) {
      BaseUtils.debug( "[PropertiesChecker] using class \""
          + checker.getClass().getName() + "\"" );
    }
    try {
      // Gets the same ServletConfig; failures are logged and init still completes.
      repositoryServlet = new RepositoryServlet();
      repositoryServlet.init( config );
    } catch( Throwable t ) {
      BaseUtils.error( "Repository can't init." );
      BaseUtils.printWarning( t );
    }

  }

  private void loadConfiguration( ServletConfig config ) {
    // get configuration file
    servletContext = config.getServletContext();
    // The first parameter names a properties file that is imported directly. Otherwise the second
    // parameter has the form "scope/name": "USER/reports" gives scope 2 and name "reports", any
    // other scope text gives scope 1, and a value without "/" changes nothing.
    String configFilename = servletContext.getInitParameter( "crystalclear.configfile" );
    if( configFilename != null && configFilename.length() > 0 ) {
      BaseUtils.info( "Using properties file for the configuration :" + configFilename );
      ReportConfig.importConfiguration( configFilename );
    } else {
      configFilename = servletContext.getInitParameter( "crystalclear.config" );
      if( configFilename != null ) {
        try {
          ConfigurationManager configManager = ConfigurationManager.getInstance();
          int pos = configFilename.indexOf( '/' );
          if( pos != -1 ) {
            String scope = configFilename.substring( 0, pos );
            int scopeID = 1;
            if( scope.equalsIgnoreCase( "USER" ) ) {
              scopeID = 2;
            }
            String name = configFilename.substring( pos + 1 );
            Configuration con = configManager.get( scopeID, name );
            if( con == null ) {
              // When the named configuration does not exist, the classpath resource
              // "configuration_<name>.xml" is imported into that scope and looked up again.
              InputStream in = getClass().getClassLoader().getResourceAsStream( "configuration_" + name + ".xml" );
              if( in != null ) {
                // import from servlet
                try {
                  if( BaseUtils.isDebug() )
                    BaseUtils.debug( "Import Servlet Configuration " );
                  configManager.importFromStream( scopeID, name, in );
                  con = configManager.get( scopeID, name );
                } catch( SecurityException se ) {
                  if( BaseUtils.isError() )
                    BaseUtils.error( "Could not create specified configuration." );
                } catch( IOException ie ) {
                  if( BaseUtils.isError() )
                    BaseUtils.error( "Could not create specified configuration." );
                }
              }
            }
            // Receives null when neither the lookup nor the import produced a configuration; the
            // error message below covers that case.
            configManager.setCurrent( con );
            if( con != null )
              BaseUtils.info( "Using the configuration :" + ConfigurationManager.getScopeName( con.getScope() ) + "/"
                  + con.getName() );
            else
              BaseUtils.error( "Configuration " + ConfigurationManager.getScopeName( scopeID ) + "/" + name + " could not be found! Creating a default, temporary(!) Acme Reports configuration called <temporary default>." );
          }
        } catch( Exception e ) {
          // Any exception is logged and init goes on with whatever configuration is current.
          BaseUtils.error( "Problem in setting the configuration." );
          BaseUtils.printError( e );
        }
      }
    }
  }

  /**
   * called from the application server when the servlet is unloaded.
   */
  public void destroy() {
    BaseUtils.info( "Servlet destroy called" );
    // After this, servletContext is null, so report URL resolution needs a new init.
    ReportConfig.shutdown();
    BaseUtils.closeLog();
    servletContext = null;
    super.destroy();
  }

  /**
   * Resolves the report against application_context plus context, e.g. "/app" + "/r.rpt" =
   * "/app/r.rpt". ViewerResponder then produces the output, with this servlet passed as the
   * properties checker.
   */
  public void doExecRequest( Properties props, HttpServletRequest request,
      HttpServletResponse response ) throws Exception {
    loadReportUrl( props, props.getProperty( "application_context" ) + props.getProperty( "context" ) );
    ViewerResponder.handleRequest( response, response.getOutputStream(), props, this, request );
  }

  public void doWriteHtmlPage( Properties props, HttpServletRequest request,
      HttpServletResponse response ) throws Exception, ReportException {
    ServletOutputStream out = response.getOutputStream();
    response.setContentType( "text/html" );
    String queryStr = ReportConfig.getRelevantParams( props );
    props.put( "report", props.getProperty( "http_server_port" )
        + props.getProperty( "application_context", "" )
        + props.getProperty( "context", "/" )
        + "?" + queryStr );
    try {
      // Checker failures become a ReportException with error code 0; a null message turns into
      // "null" via String.valueOf.
      checkHtmlPageProperties( props );
    } catch( Exception ex ) {
      BaseUtils.warning( "Could not check HTML properties:" );
      BaseUtils.printWarning( ex );
      throw new ReportException( String.valueOf( ex.getMessage() ), 0 );
    }
    ViewerResponder.writeViewerPage( response, out, props );
  }

  /**
   * Check if adding this host does exceed the LicenseMax
   * @throws ReportException
   * @param request
   */
  private final static void checkMaxClients( HttpServletRequest request ) throws ReportException {
    // check license
    if( ColumnNames.getAllowedHosts() != null ) {
      // Each new host is added first and removed again if the set then exceeds the limit. With a
      // limit of 2 and two known hosts, a third host makes the size 3, so it is removed and
      // MaxClients is thrown, while the two known hosts keep passing.
      String host = request.getRemoteAddr().toLowerCase();
      if( !ColumnNames.getAllowedHosts().containsKey( host ) ) {
        ColumnNames.getAllowedHosts().put( host, host );
      }
      if( ColumnNames.getAllowedHosts().size() > ColumnNames.getClientLimit() ) {
        ColumnNames.getAllowedHosts().remove( host );
        Object[] args = { ColumnNames.getLicenseDescription() };
        String message = Engine.sharedMessages.getMsg( "MaxClients", args );
        int errorCode = Msg.getMsgNumber( "MaxClients" );
        throw new ReportException( message, errorCode );
      }
    }
  }

  /**
   * This method is called in the service() method after storing properties in the Properties object.
   * To calculate always the relatively http server port, the port information from
   * HttpServletRequest is added to normalize "http_server_port" property. The other properties
   * which depend on "http_server_port" are set also.
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param props Properties
   */
  public void afterPropertiesStoredHook( HttpServletRequest request,
      HttpServletResponse response, Properties props ) throws
      ServletException, IOException {
    String localHost = getSchemePrefix( request );
    String hostName = request.getServerName();
    if( hostName != null ) {
      hostName = hostName.trim();
    }
    String portNumber = String.valueOf( request.getServerPort() );
    try {
      StringBuffer serverHost = new StringBuffer();
      serverHost.append( localHost );
      serverHost.append( hostName );
      serverHost.append( ':' ).append( portNumber );
      ReportConfig.normalizeHttpServerPort( props, serverHost.toString() );
      props.put( "http_server_base", props.getProperty( "http_server_port" )
          + props.getProperty( "application_context" ) );
    } catch( Exception ex ) {
      BaseUtils.printWarning( ex );
    }
  }

  /**
   * @see com.inet.report.PropertiesChecker#checkProperties(java.util.Properties, Object)
   */
  public void checkProperties( Properties props, Object session ) throws ReportException {
    // The session argument is ignored.
    checkProperties( props );
  }

  /**
   * Static assignment, so it replaces the checker for all instances.
   */
  protected void setPropertiesChecker( PropertiesChecker checker ) {
    ReportServlet.checker = checker;
  }

  /**
   * Calls the check properties method.
   */
  public void checkProperties( Properties props ) throws ReportException {
    // Passes a null session; without a checker no check happens.
    if( checker != null ) {
      checker.checkProperties( props, null );
    }
  }

  /**
   * @see com.inet.report.PropertiesChecker#checkProperties(Engine, Properties, Object)
   */
  public void checkProperties( Engine engine, Properties props, Object session ) throws ReportException {
    checkProperties( engine, props );
  }

  /**
   * Delegates to the configured checker, otherwise makes sure that the datasources
   * of the engine and its subreports have a valid connection.
   * @param engine
   * @throws ReportException
   */
  public void checkProperties( Engine engine, Properties props ) throws ReportException {
    // A configured checker takes over completely, and the return skips the default connection
    // step.
    if( checker != null ) {
      checker.checkProperties( engine, props, null );
      return;
    }
    // Without a checker, the main engine and each subreport get their datasources connected.
    // Failures are only logged, so the request continues.
    try {
      ensureDatasourceConnections( engine );
      int num = engine.getSubReportCount();
      for( int i = 0; i < num; i++ ) {
        Engine subEngine = engine.getSubReport( i );
        ensureDatasourceConnections( subEngine );
      }
    } catch( Exception ex ) {
      BaseUtils.printWarning( ex );
    }
  }


  /**
   * @see com.inet.report.PropertiesChecker#checkHtmlPageProperties(Properties)
   */
  public void checkHtmlPageProperties( Properties props ) throws ReportException {
    if( checker != null ) {
      checker.checkHtmlPageProperties( props );
    }
  }

  /**
   * Load the given report name and resolve it to an URL.
   */
  private URL resolveReportUrl( String name, String defHttpServerPort ) {
    // Resolution order: the name as a URL by itself, then the servlet context resource "/name",
    // then its real file path as a file: URL, and finally ReportConfig with the default server
    // port. Throwables from the middle steps are ignored so the final step is still tried.
    URL result = AttributeIds.resolveUrl( null, name );
    if( result != null )
      return result;
    try {
      String absoluteName = "/" + name;
      URL url = servletContext.getResource( absoluteName );
      if( url == null ) {
        String filepath = servletContext.getRealPath( absoluteName );
        if( filepath != null ) {
          result = AttributeIds.resolveUrl( "file:", filepath );
          if( result != null )
            return result;
        }
        if( BaseUtils.isDebug() )
          BaseUtils.debug( "Could not find Resource from '" + absoluteName + "'" );
      } else {
        url = AttributeIds.resolveUrl( null, url.toString() );
        if( url != null )
          return url;
      }
    } catch( Throwable t ) {
      //continue
    }
    //try normal ressource resolving
    result = ReportConfig.resolveReportUrl( name, defHttpServerPort );
    return result;
  }

  /**
   * Load the given report and map the url to the requested report to a local url
   * @param props Properties
   * @param context String
   */
  private void loadReportUrl( Properties props, String context ) {
    // Without a "report" parameter, the request context becomes the report name, unless it
    // contains ".jsp" in any case; for "/Page.JSP" the method returns and leaves props untouched.
    String reportName = props.getProperty( "report" );
    boolean fallback = false;
    if( reportName == null ) {
      //load the default report from report server
      if( context.toLowerCase().indexOf( ".jsp" ) != -1 ) {
        //a jsp is requested, never load a default report then
        return;
      }
      fallback = true;
      reportName = context;
      props.setProperty( "report", reportName );
    }
    // Names already in reportUrlMappings skip resolution. The context fallback looks only at the
    // servlet context resource, while explicit names go through resolveReportUrl.
    URL url = (URL)ReportConfig.reportUrlMappings.get( reportName );
    try {
      if( url == null ) {
        if( fallback ) {
          url = servletContext.getResource( context );
          if( BaseUtils.isDebug() )
            BaseUtils.debug( "looked in: " + context + " :" + url );
        } else {
          url = resolveReportUrl( reportName, props.getProperty( "http_server_port" ) );
        }
      }
    } catch( MalformedURLException mex ) {
      //nothing
    }
    // When nothing resolves, "report" keeps the plain name, which is the context path in the
    // fallback case.
    if( url == null ) {
      return;
    }
    if( BaseUtils.isDebug() )
      BaseUtils.debug( "Found report URL " + reportName + " maps to:" + url );
    // The mapping is cached for later requests and "report" is replaced by the URL string.
    ReportConfig.reportUrlMappings.put( reportName, url );
    props.put( "report", url.toString() );
  }

  /**
   * Override the HttpServlet service operation to also hand WebDAV and repository
   * requests to the repository servlet.
   */

  public void service( HttpServletRequest req,
      HttpServletResponse response ) throws ServletException, IOException {
    String method = req.getMethod();

    if( repositoryServlet != null ) {
      if( method.equals( "OPTIONS" )
          || method.equals( "PROPFIND" )) {

        repositoryServlet.service( req, response );
        return;
      } else {
        // Prefix match on the context path: with context "/app", both "/app/repository/x" and
        // "/app/repositoryX" go to the repository servlet.
        if( req.getRequestURI().startsWith( req.getContextPath() + "/repository" )) {
          repositoryServlet.service( req, response );
          return;
        }

      }
    }

    // Counted only for requests that were not routed to the repository servlet.
    UsageStatistics.recordRequest();

    try {
      // Must run before the first getParameter call, because parameters are decoded on first
      // access. The cast works only with the Jetty request type; on other containers the Throwable
      // is ignored and the default encoding applies.
      req.setCharacterEncoding( "ISO8859-1" );
      ((Request)req).setQueryEncoding( "ISO8859-1" );

    } catch( Throwable t ) {
      // encoding could not be set, continue with the default
    }
    Properties props = new Properties();
    // store all request get/post parameter in our properties list
    Enumeration e = req.getParameterNames();
    while( e.hasMoreElements() ) {
      String key = (String)e.nextElement();
      String value = req.getParameter( key );
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "Property:" + key + "=" + ( "password".equals( key ) ? "****" : value ) );
      }
      if( value != null ) {
        props.put( key, value );
      }
    }
    // Empty credentials are removed before normalization; normalization failures are only logged.
    PropertySanitizer.removeEmptyCredentials( props );

    try {
      ReportKeyFactory.normalizeProperties( props, true );
    } catch( Exception ex1 ) {
      BaseUtils.printWarning( ex1 );
    }

    String cookies = req.getHeader( "Cookie" );
    if( cookies != null && cookies.length() > 0 ) {
      props.put( "cookie", cookies );
    }
    String hostName = req.getServerName();
    if( hostName != null ) {
      hostName = hostName.trim();
    }
    // Explicit "context" and "application_context" parameters win over the request path.
    // String.valueOf turns a null context path into "null".
    String path = props.getProperty( "context" );
    if( path == null || path.length() == 0 ) {
      path = getRequestPath( req );
    }
    String appPath = props.getProperty( "application_context" );
    if( appPath == null || appPath.length() == 0 ) {
      appPath = String.valueOf( req.getContextPath() );
    }
    props.put( "context", path );
    props.put( "application_context", appPath );

    // Accept-Language is used only when no non-empty locale parameter was given.
    if( props.getProperty( "locale", "" ).length() == 0 && req.getHeader( "accept-language" ) != null ) {
      props.put( "locale", req.getHeader( "accept-language" ) );
    }

    try {
      // When this returns false, nothing further is written by this method; the finally block
      // still clears the user info.
      if( RemoteWebUserInfo.createWebUserInfo( props, req, response, ReportConfig.configuration.get( "permission.loginurl",
          "" ).trim() ) ) {
        // check license
        checkMaxClients( req );
        afterPropertiesStoredHook( req, response, props );
        ReportConfig.logProperties( props, "after properties stored" );
        props.put( "clientadress", req.getRemoteAddr() );
        //try to handle the request with the request handlers
        for( int i = 0; i < ReportConfig.getRequestHandlers().size(); i++ ) {
          if( ((RequestHandler)ReportConfig.getRequestHandlers().elementAt( i )).acceptsRequest( props ) ) {
            //the first handler that accepts the request handles it
            ((RequestHandler)ReportConfig.getRequestHandlers().elementAt( i )).handleRequest( null, req, response, response.getOutputStream(), props );
            return;
          }
        }

        // The request is treated as a report request for PUT, a report parameter, the extensions
        // rpt, jsp or xml, or an init parameter; anything else is served as a static file.
        String reportName = props.getProperty( "report" );
        String fileExt = ReportConfig.resolveReportFile( props );
        boolean putRequest = method.equals( "PUT" );
        if( putRequest
            || reportName != null
            || fileExt.equals( "rpt" )
            || fileExt.equals( "jsp" )
            || fileExt.equals( "xml" )
            || props.getProperty( "init" ) != null ) {
          UsageStatistics.recordReport();

          // Exportable requests go to doExecRequest. Other requests get the HTML viewer page, and
          // only that path encrypts the password.
          boolean exportable = ReportConfig.setExportContentType( props );
          if( putRequest ) {
            //set some default properties
            if( props.get( "viewer" ) == null ) {
              props.put( "viewer", "java" );
            }
            if( props.get( "cmd" ) == null ) {
              props.put( "cmd", "get_pg" );
            }
            // getContentLength returns -1 when the length is unknown, so only an explicit 0
            // selects the cached report; a chunked body is read as an engine.
            if( req.getContentLength() == 0 ) {
              serveCachedReport( req, response, props );
              return;
            }
            handlePutRequest( req, response, props ); // use posted engine
          } else {
            // If the request has password information we encrypt it.
            String password = props.getProperty( "password", null );
            if( exportable ) {
              doExecRequest( props, req, response );
            } else {
              if( password != null ) {
                props.put( "password", RDC.encrypt( password ) );
              }
              doWriteHtmlPage( props, req, response );
            }
          }
        } else {
          StaticFileServer.serve( this, req, response, props );
        }
      } // end if logged on ...
    } catch( Exception ex3 ) {
      // Any failure, including license and handler errors, is logged and rendered as an error page
      // on the response stream.
      BaseUtils.printWarning( ex3 );
      ViewerResponder.sendErrorPage( response, ex3, response.getOutputStream(), props );
    } finally {
      // Also runs after the early returns for handlers and cached reports.
      RemoteWebUserInfo.destroyWebUserInfo();
    }
  }

  private void handlePutRequest( HttpServletRequest request, HttpServletResponse response, Properties props )
      throws IOException, ClassNotFoundException {
    // The body is a Java-serialized Engine. The filter accepts classes under java. and com.inet.
    // and rejects all others. Read errors happen outside the try below and so propagate to
    // service's error page.
    ServletInputStream sin = request.getInputStream();
    ObjectInputStream in = new ObjectInputStream( sin );
    in.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "java.**;com.inet.**;!*" ) );
    Engine engine = (Engine)in.readObject();

    try {
      // Each property named like "prompt2" sets prompt 2 from its value: "prompt2=Berlin" calls
      // setPrompt("Berlin", 2). Other keys fail to parse and are skipped.
      Iterator iterator = props.entrySet().iterator();
      while( iterator.hasNext() ) {
        Map.Entry entry = (Map.Entry)iterator.next();
        try {
          int promptIndex;
          synchronized( promptFormat ) {
            promptIndex = promptFormat.parse( (String)entry.getKey() ).intValue();
          }
          engine.setPrompt( (String)entry.getValue(), promptIndex );
        } catch( Exception ignore ) {
        }
      }

      // Connections are ensured before execute, because the deserialized engine arrives without
      // working datasource connections.
      ensureDatasourceConnections( engine );
      int num = engine.getSubReportCount();
      for( int i = 0; i < num; i++ ) {
        Engine subEngine = engine.getSubReport( i );
        ensureDatasourceConnections( subEngine );
      }

      engine.execute();

      // The executed engine is cached under a key built from the request properties, so later PUTs
      // with an empty body can reach it through serveCachedReport.
      Cache cache = Cache.getCache();
      ReportCacheKey key = cache.createKey( props, this, request );
      cache.addEngine( engine, key );

      // With a getPageCount header, the call waits up to 600000 ms (10 minutes) and returns the
      // count in a response header instead of a body.
      if( request.getHeader( "getPageCount" ) != null ) {
        response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key,
            600000 ) ) ); // execute and get page count
      } else {
        ViewerResponder.dispatchCommand( response, response.getOutputStream(), key, props, this, request );
      }
    } catch( PromptRequestWarning prw ) {
      // A prompt request goes back as body bytes rather than as an HTTP error.
      response.getOutputStream().write( ViewerResponses.buildErrorBytes( prw, props ) );
    } catch( ReportException re ) {
      BaseUtils.printError( re );
      // Report errors send their numeric code; other exceptions send toString() as the code, each
      // with a 500 status.
      response.addHeader( "inetErrorCode", Integer.toString( re.getErrorCode() ) );
      response.addHeader( "inetErrorMessage", re.msg );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + re.toString() );
    } catch( Exception e ) {
      BaseUtils.printError( e );
      response.addHeader( "inetErrorCode", e.toString() );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    }
  }

  private void ensureDatasourceConnections( Engine engine ) throws Exception {
    // Connects each datasource of this engine that lacks a valid connection; exceptions propagate
    // to the caller.
    DatabaseTables dt = engine.engineState.getDatabaseTables();
    int num = dt.getDatasourceCount();
    for( int i = 0; i < num; i++ ) {
      Datasource datasource = dt.getDatasource( i );
      if( !datasource.hasValidConnection() ) {
        DataSourceConnector.connectDatasource( datasource, engine.engineState );
      }
    }
  }

  private void serveCachedReport( HttpServletRequest request, HttpServletResponse response, Properties props )
      throws IOException {
    Cache cache = Cache.getCache();
    try {
      // The key comes from the same properties as in handlePutRequest, so it matches the engine a
      // previous PUT stored.
      ReportCacheKey key = cache.createKey( props, this, request );
      if( cache.exists( key ) ) {
        // delete cached engine
        if( "rfsh".equals( props.getProperty( "cmd" ) ) ) {
          cache.delete( (String)props.getProperty( "report" ) );

          response.sendError( HttpServletResponse.SC_NOT_FOUND );
          return;
        }

        if( request.getHeader( "getPageCount" ) != null ) {
          response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key,
              600000 ) ) ); // fetch page count
        } else {
          ViewerResponder.dispatchCommand( response, response.getOutputStream(), key, props, this, request );
        }
      } else {
        // An unknown key and a KeyNotFoundException both give 404; other failures follow the same
        // header-plus-500 pattern as handlePutRequest.
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
      }

    } catch( KeyNotFoundException knfe ) {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
    } catch( ReportException re ) {
      BaseUtils.printError( re );
      response.addHeader( "inetErrorCode", Integer.toString( re.getErrorCode() ) );
      response.addHeader( "inetErrorMessage", re.msg );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + re.toString() );
    } catch( Exception e ) {
      BaseUtils.printError( e );
      response.addHeader( "inetErrorCode", e.toString() );
      response.addHeader( "inetErrorMessage", e.getMessage() );
      response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + e.toString() );
    }
  }

  /**
   * Uses the servlet path, else the path info, else "", and adds a leading slash: "r.rpt" becomes
   * "/r.rpt", while "" stays "".
   */
  private static String getRequestPath( HttpServletRequest request ) {
    String result = request.getServletPath();
    if( result == null || result.length() == 0 ) {
      result = request.getPathInfo();
    }
    if( result == null ) {
      result = "";
    }
    if( result.length() > 0 && result.charAt( 0 ) != '/' ) {
      result = "/" + result;
    }
    return result;
  }
}
