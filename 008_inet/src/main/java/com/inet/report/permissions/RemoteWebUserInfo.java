package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A {@link WebUserInfo} that requests the user properties from a login URL.
 */
public class RemoteWebUserInfo implements WebUserInfo {

    private static final ThreadLocal<WebUserInfo> sessionUserInfo = new ThreadLocal<WebUserInfo>();

    private static final HashSet<String> roleNames = new HashSet<String>();

    private final URL loginURL; // url to request login
    private Properties userProperties = new Properties(); // cached userProperties
    private String cookie, authorization;

    /**
     * Creates a new instance of this class.
     *
     * @param loginURL url to request user properties (login url)
     */
    public RemoteWebUserInfo( URL loginURL ) {
        this.loginURL = loginURL;
    }

    /**
     * Returns the name of the user represented by this object.
     *
     * @return String containing the name of the user.
     */
    @Override
    public String getWebUserName() {
        return userProperties.getProperty( "username" );
    }

    /**
     * This methods returns true if the user represented by this object belongs to the given role. Otherwise false is
     * returned.
     *
     * @param role role name to check.
     * @return boolean true if the represented user is a member of the given role, otherwise false.
     */
    @Override
    public boolean isWebUserInRole( String role ) {
        String result = userProperties.getProperty( role );
        if( result == null && ( cookie != null || authorization != null ) ) {
            // lookup this role in the session object
            synchronized( roleNames ) {
                roleNames.add( role );
            }
            try {
                // instantly request the user properties again
                fetchUserProperties( (HttpURLConnection)loginURL.openConnection() );
            } catch( IOException e ) {
                BaseUtils.logError( e );
                return false;
            }
            result = userProperties.getProperty( role );
        }
        if( result == null ) {
            return false;
        } else {
            if( "true".equalsIgnoreCase( result ) ) {
                return true;
            }
            try {
                return Integer.parseInt( result ) != 0;
            } catch( Throwable t ) {
                // no numeric value
            }
        }
        return false;
    }

    /**
     * With login on demand profile the call is delegated. On error a reply is send with the error to the client.
     * Basically this allows a login for the client.
     *
     * @param errorResponse used to send response
     * @param initData Properties with initData as such as scripting session data.
     * @param errorHandler handler the translated the Exception into a printout
     */
    public void requestLoginData( HttpServletResponse errorResponse, Properties initData, RequestErrorHandler errorHandler ) {
        HttpURLConnection loginConnection = null;

        try {
            cookie = null;
            authorization = null;
            loginConnection = (HttpURLConnection)loginURL.openConnection();
            fetchUserProperties( loginConnection );

            // the login request did not fail, drop the received data
            userProperties.clear();
            cookie = null;
            authorization = null;

            if( loginURL.getPath().endsWith( "/LoginServlet" ) ) {
                throw ReportExceptions.createExceptionForMessage( "NoLoginRequestFromServlet" );
            }

            throw ReportExceptions.createExceptionWithArgNoContext( "NoLoginRequestFromScript", loginURL );
        } catch( IOException e ) {
            relayResponse( loginConnection, errorResponse );
        } catch( Throwable t ) {
            Throwable theExceptionToThrow = t;
            try {
                if( !( theExceptionToThrow instanceof ReportException ) ) {
                    theExceptionToThrow = ReportExceptions.createExceptionWithCause( "RequestLoginData", theExceptionToThrow );
                }
                OutputStream errorOutputStream = errorResponse.getOutputStream();
                errorHandler.sendEngineErrorPage( errorResponse, theExceptionToThrow, errorOutputStream, initData );
                errorOutputStream.close();
            } catch( Throwable t1 ) {
                BaseUtils.printStackTrace( theExceptionToThrow );
                BaseUtils.printStackTrace( t1 );
            }
        }
    }

    /**
     * relays the error from login server to the client
     */
    private void relayResponse( HttpURLConnection connection, HttpServletResponse errorResponse ) {
        // a possible login error from the LoginServlet, pass it to the client
        // relay reply from server to the client response
        try {
            // get Cookie header
            cookie = connection.getHeaderField( "Cookie" );

            // set status
            try {
                errorResponse.setStatus( connection.getResponseCode() );
            } catch( IllegalStateException e ) {
                // status can no longer be set
            }
            // copy header
            Iterator<String> it = connection.getHeaderFields().keySet().iterator();
            while( it.hasNext() ) {
                String key = it.next();
                // the Cookie header is not sent to the client
                if( key != null && !"Cookie".equalsIgnoreCase( key ) ) {
                    // HTTP headers are case insensitive
                    errorResponse.setHeader( key, connection.getHeaderField( key ) );
                    if( BaseUtils.isParanoidEnabled() ) {
                        BaseUtils.logParanoid( key + '=' + connection.getHeaderField( key ) );
                    }
                }
            }

            // copy content
            OutputStream out = errorResponse.getOutputStream();
            InputStream is = connection.getErrorStream();
            if( is != null ) {
                byte[] buffer = new byte[1024];
                int read;
                while( ( read = is.read( buffer ) ) > 0 ) {
                    out.write( buffer, 0, read );
                }
            }
        } catch( IOException e ) {
            BaseUtils.logError( e );
        }

    }

    /**
     * Transfer client login to login request. On error a reply send to the client.
     * Basically this allows a login for the client.
     *
     * @param request the {@link HttpServletRequest}
     * @param errorResponse used for replies
     * @return true if login was successful
     */
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse errorResponse ) {
        HttpURLConnection loginConnection = null;
        try {
            loginConnection = (HttpURLConnection)loginURL.openConnection();
            authorization = request.getHeader( "Authorization" );
            loginConnection.setRequestProperty( "Authorization", authorization );
            fetchUserProperties( loginConnection );
            return true;
        } catch( IOException e ) {
            relayResponse( loginConnection, errorResponse );
            return false;
        }
    }

    private void fetchUserProperties( HttpURLConnection loginConnection ) throws IOException {
        // request security properties from LoginServlet
        loginConnection.setDoOutput( true );
        loginConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        loginConnection.setAllowUserInteraction( false );

        if( cookie != null ) {
            loginConnection.setRequestProperty( "Cookie", cookie );
        } else if( authorization != null ) {
            loginConnection.setRequestProperty( "Authorization", authorization );
        }

        // Send the roles as properties to the LoginServlet
        OutputStreamWriter out = new OutputStreamWriter( loginConnection.getOutputStream() , "UTF8");

        StringBuilder roles = new StringBuilder();
        synchronized( roleNames ) {
            for( String role : roleNames ) {
                roles.append( role + "=&");
            }
        }
        out.append( roles );
        out.close();
        InputStream in = loginConnection.getInputStream();
        Properties newUserProperties = new Properties();
        try {
            newUserProperties.loadFromXML( in );
        } catch( InvalidPropertiesFormatException e ) {
            BaseUtils.printStackTrace( e );
        }
        if( cookie == null ) {
            cookie = loginConnection.getHeaderField( "Cookie" );
        }
        userProperties = newUserProperties;
    }

    /**
     * @return the login url.
     */
    public URL getLoginURL() {
        return loginURL;
    }

    /**
     * Creates a {@link WebUserInfo} for context.
     *
     * <b>Call this method before you write into the body!</b>
     *
     * @param props Properties with initData as such as scripting session data.
     * @param request the request
     * @param response the response
     * @param loginServletURL the login url
     * @return true if security token has been calculated
     */
    public static boolean createWebUserInfo( Properties props, HttpServletRequest request, HttpServletResponse response, String loginServletURL ) {
        boolean httpAuth = ( request.getHeader( "Authorization" ) != null );
        Object info = null;
        if( loginServletURL.length() != 0 || httpAuth ) {
            try {
                // the user info is cached in the session
                HttpSession session = request.getSession( true );
                Object userInfo = session.getAttribute( "WebUserInfo" );
                RemoteWebUserInfo webUserInfo;
                if( userInfo instanceof RemoteWebUserInfo ) {
                    webUserInfo = (RemoteWebUserInfo)userInfo;
                } else {
                    URL url;
                    if( loginServletURL.length() == 0 ) {
                        // assume the default URL: http://localhost:<server port>/<contextPath>/LoginServlet
                        String contextPath = props.getProperty( "application_context" );
                        url = new URL( "http", "localhost", request.getServerPort(), contextPath + "/LoginServlet" );
                    } else {
                        url = new URL( loginServletURL );
                    }

                    webUserInfo = new RemoteWebUserInfo( url );
                    session.setAttribute( "WebUserInfo", webUserInfo );
                }
                info = webUserInfo;
                if( httpAuth ) {
                    // user is logged in by HTTP authentication
                    if( !webUserInfo.transferClientLoginData( request, response ) ){
                        return false;
                    }
                }
            } catch( MalformedURLException mue ) {
                // should never occur
                BaseUtils.printStackTrace( mue );
            }
        }
        if( info == null ) {
            info = new ServletUserInfo( request );
        }
        props.put( "WebUserInfo", info );
        sessionUserInfo.set( (WebUserInfo)info );
        return true;
    }

    /**
     * Sets the {@link WebUserInfo} to the session.
     * In opposite to {@link #createWebUserInfo(Properties, HttpServletRequest, HttpServletResponse, String)} no user
     * information is requested. You use this methode when the {@link WebUserInfo} follow an other concept.
     * @param user the {@link WebUserInfo} instance to set
     */
    public static void setWebUserInfo( WebUserInfo user ) {
        sessionUserInfo.set( user );
    }

    /**
     * Destroys the {@link WebUserInfo} set for session.
     */
    public static void destroyWebUserInfo() {
        sessionUserInfo.set( null );
    }

    /**
     * Gets the {@link WebUserInfo} for session.
     *
     * @return {@link WebUserInfo}
     */
    public static WebUserInfo getSessionWebUserInfo() {
        return sessionUserInfo.get();
    }
}
