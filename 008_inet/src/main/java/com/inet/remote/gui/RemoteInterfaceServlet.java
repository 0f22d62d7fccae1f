/*
 * Gates every request before handing it to the Echo2 web container: the Remote Interface must be
 * enabled in the current configuration, the client address (and the last X-Forwarded-For entry)
 * must pass the IP filter, and when a login URL is configured, an unauthenticated session is first
 * logged in through RemoteWebUserInfo. The IP filter is parsed once in the constructor and parsed
 * again whenever a change to the current configuration alters its text. The request path info is
 * stored per thread in service() and read by newApplicationInstance(), which the container calls
 * while super.service() runs. The finally block clears the per-request web user info on every exit
 * path.
 */
package com.inet.remote.gui;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.RequestErrorHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.WebContainerServlet;

/**
 * This servlet is the base class for accessing the RemoteInterface application.
 * It extends WebContainerServlet in the NextApp Echo2 framework and checks
 * whether the Remote Interface is enabled, the IP filter and the login before
 * passing a request on.
 */
public class RemoteInterfaceServlet extends WebContainerServlet {

    /**
     * Optional url path
     */
    private final ThreadLocal<String> pathInfo = new ThreadLocal<String>();

    /**
     * Identity sentinel: isAddressAllowed compares allowedAddresses against this exact instance
     * with ==, so assigning it switches the whole filter off.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Entries allowed as a whole address or as a prefix that ends at a separator. It starts as the
     * sentinel, so all addresses pass until a non-empty filter is parsed.
     */
    private String[] allowedAddresses = EMPTY_ARRAY;

    /**
     * Entries written with a leading '-' in the filter, stored without the dash. They are checked
     * before any allow rule.
     */
    private String[] deniedAddresses = null;

    /**
     * Inclusive start/end pairs taken from filter entries of the form start-end.
     */
    private String[][] allowedRanges = null;

    /**
     * Raw filter text from the last load; the change listener compares against it so that the
     * filter is parsed again only when the text really changed.
     */
    private String ipFilter = "";

    /**
     * Constructor
     */
    public RemoteInterfaceServlet() {
        BaseUtils.checkForBuildInDocumentBuilderFactory( "remote interface" );
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // Keeps the filter current at runtime. Only events for the current configuration are
        // considered, type 3 events are skipped, and an IllegalStateException from the lookup
        // leaves the old filter in place.
        configurationManager.addConfigurationChangeListener( new ConfigurationChangeListener() {

            @Override
            public void configurationChanged( ConfigurationChangeEvent configurationChangeEvent ) {
                if( configurationChangeEvent.isCurrentConfiguration() && configurationChangeEvent.getType() != 3 ) {
                    try {
                        final com.inet.report.config.Configuration configuration = configurationManager.get( configurationChangeEvent.getChangedConfigurationScope(), configurationChangeEvent.getChangedConfigurationName() );
                        if( configuration != null && !configuration.get( "remoteInterface.ipfilter", "" ).equals( ipFilter ) ) {
                            loadIpFilter();
                        }
                    } catch( IllegalStateException e ) {
                    }
                }
            }

        } );
        loadIpFilter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException {
        // The try/finally makes sure destroyWebUserInfo runs even after the early returns for 404,
        // 403 and login errors.
        try {
            // Writes a minimal HTML 500 page with the stack trace and closes the stream; responses
            // that are not HttpServletResponse are left untouched.
            final RequestErrorHandler errorHandler = new RequestErrorHandler() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void sendEngineErrorPage( Object response, Throwable throwable, OutputStream out, Properties props ) {
                    if( response instanceof HttpServletResponse ) {
                        final HttpServletResponse servletResponse = (HttpServletResponse)response;
                        try {
                            out.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1><pre>".getBytes() );
                            throwable.printStackTrace( new PrintStream( out ) );
                            out.write( "</pre></body></html>".getBytes() );
                            servletResponse.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                            out.close();
                        } catch( IOException e ) {
                            // ignore
                        }
                    }

                }
            };

            // Lets the parameters "context" and "application_context" override the URI seen by the
            // container. With context "remote" and application_context "/app" the URI becomes
            // "/app/remote"; with only application_context "/app" and a real URI "/ri/gui" it
            // becomes "/app/ri/gui".
            final HttpServletRequest reqw = new HttpServletRequestWrapper( request ) {

                @Override
                public String getRequestURI() {
                    String context = getParameter( "context" );
                    String applicationContext = getParameter( "application_context" );
                    if( context != null && applicationContext != null ) {
                        return applicationContext + "/" + context;
                    } else if( applicationContext != null ) {
                        return applicationContext + super.getRequestURI();
                    } else {
                        return super.getRequestURI();
                    }
                }

                @Override
                public String getContextPath() {
                    String context = getParameter( "context" );
                    if( context != null ) {
                        return context;
                    } else {
                        return super.getContextPath();
                    }
                }

            };

            // A session that holds a ContainerInstance bound to a different servlet URI is thrown
            // away and a fresh one is created, so that one session never serves two container
            // instances.
            HttpSession session = request.getSession( true );
            /*
             * Start a new session if the current one holds a container instance of another servlet URI
             */
            if( session != null ) {
                Enumeration names = session.getAttributeNames();

                while( names.hasMoreElements() ) {
                    Object name = names.nextElement();
                    if( name != null ) {

                        Object bean = session.getAttribute( name.toString() );

                        if( bean instanceof ContainerInstance ) {
                            String servletUri = ((ContainerInstance)bean).getServletUri();
                            // The wrapped URI is used, so the parameter overrides above also take
                            // part in this comparison.
                            String requestUri = reqw.getRequestURI();

                            if( servletUri != null && !servletUri.equals( requestUri ) ) {
                                session.invalidate();
                                session = request.getSession( true );
                            }
                        }
                    }
                }
            }

            // Stays false when there is no current configuration or the lookup fails, so in those
            // cases the request ends with 404.
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            boolean remoteEnabled = false;

            if( config != null ) {
                try {
                    remoteEnabled = Boolean.valueOf( config.get( "remoteInterface.enabled", "false" ) ).booleanValue();
                } catch( IllegalStateException e ) {
                    // ignore
                }
            }

            if( !remoteEnabled ) {
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                try {
                    ServletOutputStream out = response.getOutputStream();
                    out.write( buildErrorPage( "404 NOT FOUND", request.getParameterMap() ).getBytes() );
                    out.close();
                } catch( IOException e ) {
                    // ignore
                }
                return;
            }

            boolean allowed = false;

            allowed = isAddressAllowed( request.getRemoteAddr() );

            // behind a proxy the address added by the proxy, the last one, is checked as well as the address of the proxy
            String xforwarded = request.getHeader( "X-Forwarded-For" );
            if( allowed && xforwarded != null && xforwarded.trim().length() > 0 ) {
                allowed = isAddressAllowed( xforwarded.substring( xforwarded.lastIndexOf( ',' ) + 1 ).trim() );
            }

            if( !allowed ) {
                response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                try {
                    ServletOutputStream out = response.getOutputStream();
                    out.write( buildErrorPage( "403 FORBIDDEN", request.getParameterMap() ).getBytes() );
                    out.close();
                } catch( IOException e ) {
                    // ignore
                }
                return;
            }

            // A path info of null or just "/" is stored as null, which makes GuiApplication start
            // at "/start". It is set on every request so that a pooled thread never carries over
            // the path of an earlier request.
            String serverId = request.getPathInfo();
            if( serverId != null && serverId.length() > 1 ) {
                pathInfo.set( serverId );
            } else {
                pathInfo.set( null );
            }

            if( config != null ) {
                Object webUserInfo = session == null ? null : session.getAttribute( "WebUserInfo" );

                // Restores the user info saved in the session for this request;
                // ModuleHost.isAllowed reads it back through getSessionWebUserInfo.
                if( webUserInfo instanceof RemoteWebUserInfo ) {
                    RemoteWebUserInfo.setWebUserInfo( (RemoteWebUserInfo)webUserInfo );
                }

                // Only sessions without the "authenticated" flag go through the external login.
                // With an empty login URL the request passes on unflagged, and GuiApplication's
                // LoginRedirector then shows the /login module instead.
                Object authenticated = request.getSession().getAttribute( "authenticated" );
                if( authenticated == null || !authenticated.equals( Boolean.TRUE ) ) {
                    String loginURL = null;
                    try {
                        loginURL = config.get( "remoteInterface.loginurl", "" );
                    } catch( IllegalStateException e ) {
                        // ignore
                    }
                    if( loginURL != null && loginURL.trim().length() > 0 ) {
                        try {
                            URL serverUrl = new URL( loginURL );
                            URL clientUrl = new URL( request.getRequestURL().toString() );
                            // A login URL equal to this servlet's own request URL is rejected with
                            // an error page rather than used as the login source.
                            if( serverUrl.equals( clientUrl ) ) {
                                errorHandler.sendEngineErrorPage( response, new ConnectException( "LoginURL is the Remote-Interface URL: " + loginURL ), response.getOutputStream(), null );
                                return;
                            }
                            final Properties creds = new Properties();
                            // drop the stored user info if it belongs to another login URL
                            if( webUserInfo instanceof RemoteWebUserInfo ) {
                                RemoteWebUserInfo remoteWebUserInfo = (RemoteWebUserInfo)webUserInfo;
                                if( session != null && !remoteWebUserInfo.getLoginURL().toString().equals( loginURL ) ) {
                                    session.removeAttribute( "WebUserInfo" );
                                }
                            }
                            // When createWebUserInfo returns false, this method stops here and
                            // writes nothing further to the response.
                            if( !RemoteWebUserInfo.createWebUserInfo( creds, request, response, loginURL ) ) {
                                return;
                            }
                            webUserInfo = creds.get( "WebUserInfo" );
                            if( webUserInfo instanceof RemoteWebUserInfo ) {
                                RemoteWebUserInfo remoteWebUserInfo = (RemoteWebUserInfo)webUserInfo;
                                // A user info without a user name means the login did not succeed:
                                // login data is requested and an error page naming the login URL
                                // is sent.
                                if( remoteWebUserInfo.getWebUserName() == null ) {
                                    remoteWebUserInfo.requestLoginData( response, creds, errorHandler );
                                    errorHandler.sendEngineErrorPage( response, new ConnectException( "LoginURL has errors: " + remoteWebUserInfo.getLoginURL() ), response.getOutputStream(), null );
                                    return;
                                }
                                // Setting the flag lets later requests skip this block and makes
                                // LoginRedirector.isAuthenticated return true.
                                request.getSession().setAttribute( "authenticated", Boolean.TRUE );
                            } else {
                                response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                                try {
                                    ServletOutputStream out = response.getOutputStream();
                                    out.write( buildErrorPage( "403 FORBIDDEN", request.getParameterMap() ).getBytes() );
                                    out.close();
                                } catch( IOException e ) {
                                    // ignore
                                }
                                return;
                            }
                        } catch( Throwable e ) {
                            errorHandler.sendEngineErrorPage( response, e, response.getOutputStream(), null );
                            return;
                        }
                    }
                }
            }

            // Root-relative redirects get the "http_server_port" parameter prepended: with the
            // value "P", a redirect to "/gui" becomes "P/gui". Absolute locations are passed
            // through unchanged.
            super.service( reqw, new HttpServletResponseWrapper( response ) {

                @Override
                public void sendRedirect( String location ) throws IOException {
                    if( location.startsWith( "/" ) ) {
                        String serverPort = request.getParameter( "http_server_port" );
                        if( serverPort != null ) {
                            location = serverPort + location;
                        }
                    }
                    super.sendRedirect( location );
                }

            } );
        } finally {
            RemoteWebUserInfo.destroyWebUserInfo();
        }
    }

    /**
     * Requests carrying a "serviceId" parameter get only the bare status text; all other requests
     * get a small HTML page.
     */
    private String buildErrorPage( String error, Map parameters ) {
        if( parameters == null || !parameters.containsKey( "serviceId" ) ) {
            return "<html><body>" + "<h1>" + error + "</h1></body></html>";
        } else {
            return error;
        }
    }

    /**
     * Reads the IP filter from the current configuration.
     */
    private void loadIpFilter() {
        // Without a current configuration, or when the lookup throws, both ipFilter and the parsed
        // arrays keep their previous values.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        if( config != null ) {
            try {
                ipFilter = config.get( "remoteInterface.ipfilter", "" );
                parseIpFilter( ipFilter );
            } catch( IllegalStateException e ) {
                // ignore
            }
        }
    }

    private void parseIpFilter( String ipList ) {
        if( ipList == null || ipList.length() == 0 ) {
            // Empty list allows all
            allowedAddresses = EMPTY_ARRAY;
            return;
        }
        StringList listAllowedAddresses = new StringList();
        StringList listDeniedAddresses = new StringList();
        Vector vListAllowedRanges = new Vector();
        StringTokenizer tokenizer = new StringTokenizer( ipList, ",", true );
        int p;
        String s;
        String startEntry;
        String endEntry;
        while( tokenizer.hasMoreElements() ) {
            s = tokenizer.nextToken().trim();
            if( s.length() > 1 ) {
                if( s.charAt( 0 ) == '-' ) {
                    if( s.length() > 1 ) { // deny
                        listDeniedAddresses.addElement( s.substring( 1, s.length() ) );
                    }
                } else if( s.indexOf( '-' ) != -1 ) { // allowed range
                    startEntry = s.substring( 0, s.indexOf( '-' ) );
                    endEntry = s.substring( s.indexOf( '-' ) + 1, s.length() );
                    // An entry with a second dash, such as "a-b-c", is ignored entirely.
                    if( endEntry.indexOf( '-' ) == -1 ) {
                        vListAllowedRanges.add( new String[] { startEntry, endEntry } );
                    }
                } else {
                    // allowed
                    listAllowedAddresses.addElement( s );
                }
            }
        }
        allowedAddresses = listAllowedAddresses.toArray();
        deniedAddresses = listDeniedAddresses.toArray();
        allowedRanges = new String[vListAllowedRanges.size()][2];
        for( p = 0; p < allowedRanges.length; p++ ) {
            allowedRanges[p] = (String[])vListAllowedRanges.elementAt( p );
        }
    }

    /**
     * Rules are applied in this order: deny prefixes, then allow prefixes, then ranges. An address
     * that matches none of them is refused, and any exception during the checks is logged and
     * refused as well.
     */
    private boolean isAddressAllowed( String address ) {
        if( this.allowedAddresses == EMPTY_ARRAY ) {
            return true;
        }
        /** do not allow access per default! */
        boolean allowed = false;
        try {
            // if the address is an entry of the denied addresses or starts with it
            // up to a separator then deny
            if( deniedAddresses != null && deniedAddresses.length > 0 ) {
                for( int x = 0; x < deniedAddresses.length; x++ ) {
                    if( isAddressPrefix( this.deniedAddresses[x], address ) ) {
                        return false;
                    }
                }
            }
            // if the address is an entry of the allowed addresses or starts with it
            // up to a separator then allow
            if( allowedAddresses != null && allowedAddresses.length > 0 ) {
                for( int x = 0; x < allowedAddresses.length; x++ ) {
                    if( isAddressPrefix( this.allowedAddresses[x], address ) ) {
                        return true;
                    }
                }
            }
            int startResult;
            int comparationResult;
            for( int x = 0; x < allowedRanges.length; x++ ) {
                // A range accepts an address equal to either bound, or one whose comparison
                // returns -1 against the start and 1 against the end, so both bounds are
                // inclusive.
                startResult = BaseUtils.compareAddresses( allowedRanges[x][0], address );
                if( startResult == 0 ) {
                    return true;
                }
                comparationResult = BaseUtils.compareAddresses( allowedRanges[x][1], address );
                if( comparationResult == 0 ) {
                    return true;
                }
                if( startResult == -1 && comparationResult == 1 ) {
                    return true;
                }
            }
        } catch( Throwable th ) {
            BaseUtils.logWarn( th );
            return false;
        }
        return allowed;
    }

    /**
     * Checks if the entry is the whole address or a leading part of it that ends at a separator,
     * e.g. 192.168.1 for 192.168.1.5 but not for 192.168.10.5.
     */
    private static boolean isAddressPrefix( String entry, String address ) {
        if( !address.startsWith( entry ) || address.length() == entry.length() ) {
            return address.equals( entry );
        }
        char last = entry.charAt( entry.length() - 1 );
        char next = address.charAt( entry.length() );
        return last == '.' || last == ':' || next == '.' || next == ':';
    }

    @Override
    public ApplicationInstance newApplicationInstance() {
        // Runs on the request thread inside super.service, so it picks up the path info stored
        // earlier in service(). The locale comes from the request that opens the application.
        final GuiApplication guiApplication = new GuiApplication( pathInfo.get() );
        guiApplication.setLocale( getActiveConnection().getRequest().getLocale() );
        return guiApplication;
    }
}
