/*
 * Logs a user in at a remote web server and answers role queries from the XML properties that
 * server returns. performLogin is the core step: it POSTs the names of all roles asked for so far,
 * kept in a static set shared by every instance, along with the stored session cookie or
 * Authorization header. It then loads the XML reply into userProperties and records the user name
 * in WebUserInfoFactory.AUTHED_USERS. requestLoginData, transferClientLoginData and
 * loginWithPostedForm are the servlet-facing entry points, and they forward a login redirect or an
 * HTTP error reply to the client. isWebUserInRole reads userProperties and logs in again when a
 * role is unknown.
 */
package com.inet.report.permissions;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles a user login on a remote web server.
 * 
 */
public class RemoteWebLogin implements RemoteWebUserInfo
{
    /**
     * Role names asked for by isWebUserInRole that were missing from userProperties; the set is
     * static, so all instances share it, and performLogin posts every entry so the remote server
     * reports those roles.
     */
    private static final HashSet<String> pendingRoles = new HashSet<String>();

    private final URL baseUrl;

    /**
     * Passed to WebUserInfoFactory.applyAuth each time a connection is prepared.
     */
    private final boolean basicAuth;

    /**
     * This contains the user information of the current session.
     */
    private java.util.Properties userProperties = new java.util.Properties();

    /**
     * This is the session cookie of the current session.
     */
    private String sessionCookie;

    /**
     * Authorization header copied from the client request; performLogin sends it only when no
     * session cookie is held.
     */
    private String authorizationHeader;

    /**
     * This contains the URL for posting login data in order to log on at the
     * external WebServer.
     */
    private URL loginUrl;

    /**
     * Create a new instance of the class.
     * 
     * @param baseUrl URL to the remote web server.
     * @param basicAuth flag used when preparing the connections to the remote web server.
     */
    public RemoteWebLogin( URL baseUrl, boolean basicAuth )
    {
        this.baseUrl = baseUrl;
        this.basicAuth = basicAuth;
    }

    /**
     * {@inheritDoc}
     */
    public String getWebUserName()
    {
        // Null until a login reply containing a username entry has been loaded.
        return userProperties.getProperty( "username" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemAdministrator()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWebUserInRole( String role )
    {
        String value = userProperties.getProperty( role );
        // A role absent from userProperties triggers a new login, but only when a cookie or
        // Authorization header exists to authenticate it; otherwise the role counts as not
        // granted.
        if( null == value && ( sessionCookie != null || authorizationHeader != null ) )
        {
            // The role is added before logging in so performLogin includes it in the POST body;
            // the lock is needed because other instances read and write the same set.
            synchronized( pendingRoles )
            {
                pendingRoles.add( role );
            }
            try
            {
                // Any failure, including a login redirect, is logged and the role is treated as
                // not granted.
                performLogin( (HttpURLConnection)baseUrl.openConnection() );
            }
            catch( Exception ex )
            {
                BaseUtils.error( ex );
                return false;
            }
            value = userProperties.getProperty( role );
        }

        if( null == value )
        {
            return false;
        }

        // A value grants the role when it is "true" in any case or an integer other than zero,
        // e.g. "TRUE" or "5" grant, while "0", "false" or "yes" do not.
        if( "true".equalsIgnoreCase( value ) )
        {
            return true;
        }

        try
        {
            // Non-numeric text makes parseInt throw; the exception is ignored and the method falls
            // through to false.
            return 0 != Integer.parseInt( value );
        }
        catch( Throwable e )
        {
            // swallow
        }

        return false;
    }

    /**
     * Remove old login data and replace it with the data of the login page
     * request.
     */
    public void requestLoginData( HttpServletRequest req, HttpServletResponse resp, Properties initProps,
                                  RequestErrorHandler errorHandler )
    {
        HttpURLConnection connection = null;
        try
        {
            // Both credentials are cleared so the probing login runs without them; the remote
            // server is expected to answer with a redirect or an error, which the handlers below
            // forward.
            sessionCookie = null;
            authorizationHeader = null;
            connection = (HttpURLConnection)baseUrl.openConnection();
            prepareConnection( connection );
            performLogin( connection );

            // remove all old info's
            userProperties.clear();
            // Reaching this point means the anonymous login succeeded without a redirect, so the
            // gathered data and credentials are discarded and the request is reported as failing.
            sessionCookie = null;
            authorizationHeader = null;
            // The error code depends on whether baseUrl ends with /LoginServlet; both exceptions
            // are caught by the Throwable handler below and become an error page.
            if( baseUrl.getPath().endsWith( "/LoginServlet" ) )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.NoLoginRequestFromServlet );
            }
            throw ReportExceptionFactory.createReportException( ErrorCode.NoLoginRequestFromScript, baseUrl );
        }
        catch( LoginRedirectException redirect )
        {
            try
            {
                // The redirect writes its answer to the client response; if that fails, an error
                // page is sent instead.
                redirect.handle( this, req, resp );
            }
            catch( IOException e )
            {
                sendErrorPage( e, resp, initProps, errorHandler );
            }
        }
        catch( IOException ex )
        {
            try
            {
                // An I/O failure on the remote call, such as an HTTP error status, is forwarded to
                // the client with the remote status, headers and error body.
                relayResponse( connection, resp );
            }
            catch( IOException e )
            {
                sendErrorPage( e, resp, initProps, errorHandler );
            }
        }
        catch( Throwable ex )
        {
            sendErrorPage( ex, resp, initProps, errorHandler );
        }
    }

    /**
     * Write the request error page to the response output stream.
     * 
     * @param ex the request fail exception.
     * @param resp the response object.
     * @param initProps the request properties
     * @param errorHandler the source of the error page
     */
    private void sendErrorPage( Throwable ex, HttpServletResponse resp, Properties initProps,
                                RequestErrorHandler errorHandler )
    {
        try
        {
            if( !( ex instanceof ReportException ) )
            {
                // Other exceptions are wrapped with RequestLoginData and baseUrl so the error
                // handler receives a ReportException.
                ex = ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.RequestLoginData, baseUrl );
            }
            OutputStream os = resp.getOutputStream();
            // Without an error handler the output stream is only closed, leaving an empty body.
            if( errorHandler != null )
            {
                errorHandler.sendEngineErrorPage( null, resp, ex, os, initProps );
            }
            os.close();
        }
        catch( Throwable ex1 )
        {
            // Both the original and the secondary failure are printed, since the error page could
            // not be written.
            BaseUtils.printStackTrace( ex );
            BaseUtils.printStackTrace( ex1 );
        }
    }

    private void prepareConnection( HttpURLConnection connection ) throws IOException
    {
        WebUserInfoFactory.applyAuth( connection, basicAuth );
    }

    private void relayResponse( HttpURLConnection connection, HttpServletResponse res ) throws IOException
    {
        // Remembers the remote Set-Cookie value, or null if absent, so later logins reuse that
        // session; the header itself is not copied to the client.
        sessionCookie = connection.getHeaderField( "Set-Cookie" );
        try
        {
            // If setStatus throws IllegalStateException because the response is committed, the
            // remote status is dropped and relaying continues.
            res.setStatus( connection.getResponseCode() );
        }
        catch( IllegalStateException e )
        {
            // already committed
        }
        for( String key : connection.getHeaderFields().keySet() )
        {
            // The null key, which HttpURLConnection uses for the status line, is skipped, as is
            // Set-Cookie, which is kept in sessionCookie instead.
            if( key != null && !"Set-Cookie".equalsIgnoreCase( key ) )
            {
                res.setHeader( key, connection.getHeaderField( key ) );
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( key + '=' + connection.getHeaderField( key ) );
                }
            }
        }
        ServletOutputStream out = res.getOutputStream();
        // Only the error stream is relayed, since this runs after an IOException from the remote
        // call; getErrorStream returns null when there is no error body, and then no body is
        // written.
        InputStream in = connection.getErrorStream();
        if( in != null )
        {
            IOFunctions.copyData( in, out );
        }
    }

    /**
     * Call the remote server and try to get the login information.
     * 
     * @param req HTTP-request object.
     * @param resp HTTP-response object.
     * @return <code>true</code> if the login was successful.
     */
    public boolean transferClientLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        HttpURLConnection connection = null;
        IOException ioex = null;
        try
        {
            connection = (HttpURLConnection)baseUrl.openConnection();
            // Stored in the field so performLogin can send it, but only while no session cookie is
            // held.
            authorizationHeader = req.getHeader( "Authorization" );
            performLogin( connection );
            return true;
        }
        catch( LoginRedirectException redirect )
        {
            try
            {
                redirect.handle( this, req, resp );
            }
            catch( IOException e )
            {
                ioex = e;
            }
        }
        catch( IOException ex )
        {
            try
            {
                relayResponse( connection, resp );
            }
            catch( IOException e )
            {
                ioex = e;
            }
        }
        // Set only when forwarding the redirect or the remote response itself failed; then a fixed
        // 500 page is written, while in the other failure cases the client already got the
        // forwarded reply.
        if( ioex != null )
        {
            BaseUtils.printStackTrace( ioex );
            try
            {
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                OutputStream out = resp.getOutputStream();
                out.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1></body></html>".getBytes() );
                out.close();
            }
            catch( IOException e )
            {
                // swallow
            }
        }
        return false;
    }

    /**
     * Post the given login data to the remote server in order to log in
     * the user to the server.
     * 
     * @param req HTTP-request object.
     * @param resp HTTP-response object.
     * @return <code>true</code> if the login was successful.
     */
    public boolean loginWithPostedForm( HttpServletRequest req, HttpServletResponse resp )
    {
        HttpURLConnection connection = null;
        IOException ioex = null;
        try
        {
            // Posts the client's form fields to loginUrl, which setLoginPath must have set
            // beforehand.
            connection = (HttpURLConnection)loginUrl.openConnection();
            authorizationHeader = req.getHeader( "Authorization" );
            prepareConnection( connection );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            connection.setAllowUserInteraction( false );
            // Redirects are not followed, so a redirect answer and its Set-Cookie header reach
            // this code as they are.
            connection.setInstanceFollowRedirects( false );
            OutputStreamWriter posting = new OutputStreamWriter( connection.getOutputStream(), "UTF8" );
            Enumeration enu = req.getParameterNames();
            while( enu.hasMoreElements() )
            {
                String key = (String)enu.nextElement();
                String value = req.getParameter( key );
                if( "RequestPage".equals( key ) )
                {
                    continue; // not forwarded to the remote server
                }
                else if( "cc__VIEWSTATE".equals( key ) )
                {
                    key = "__VIEWSTATE"; // restore ASP viewstate key
                }
                // Each field becomes key=value& with only the value URL-encoded in UTF-8; e.g.
                // user with value "a b" gives user=a+b&.
                posting.append( key ).append( '=' ).append( URLEncoder.encode( value, "UTF8" ) ).append( '&' );
            }
            posting.close();
            InputStream in = connection.getInputStream();
            byte[] data = IOFunctions.readBytes( in );
            in.close();
            // A cookie from an earlier exchange takes priority; only a missing one is taken from
            // this reply.
            if( sessionCookie == null )
            {
                sessionCookie = connection.getHeaderField( "Set-Cookie" );
            }
            Properties properties = new Properties();
            try
            {
                properties.loadFromXML( new ByteArrayInputStream( data ) );
            }
            catch( InvalidPropertiesFormatException e )
            {
                // A non-XML reply still counts as a successful login when a session cookie is now
                // held: a normal login on baseUrl with that cookie then loads the user properties.
                // Without a cookie the login fails.
                if( sessionCookie != null )
                {
                    connection = (HttpURLConnection)baseUrl.openConnection();
                    performLogin( connection );
                    return true;
                }
                BaseUtils.printStackTrace( e );
                return false;
            }
            String username = properties.getProperty( "username" );
            // Only a non-empty user name is added to the shared AUTHED_USERS collection, but
            // userProperties is replaced even when the name is missing.
            if( username != null && username.length() > 0 )
            {
                WebUserInfoFactory.AUTHED_USERS.add( username );
            }
            userProperties = properties;
            return true;
        }
        catch( LoginRedirectException redirect )
        {
            try
            {
                redirect.handle( this, req, resp );
            }
            catch( IOException e )
            {
                ioex = e;
            }
        }
        catch( IOException ex )
        {
            try
            {
                relayResponse( connection, resp );
            }
            catch( IOException e )
            {
                ioex = e;
            }
        }
        if( ioex != null )
        {
            BaseUtils.printStackTrace( ioex );
            try
            {
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                OutputStream out = resp.getOutputStream();
                out.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1></body></html>".getBytes() );
                out.close();
            }
            catch( IOException e )
            {
                // swallow
            }
        }
        return false;
    }

    void setLoginPath( String path ) throws MalformedURLException
    {
        // Resolved against baseUrl, so a relative path replaces the last path segment of baseUrl
        // while an absolute URL string is used as given.
        this.loginUrl = new URL( baseUrl, path );
    }

    private void performLogin( HttpURLConnection connection ) throws IOException, LoginRedirectException
    {
        prepareConnection( connection );
        connection.setDoOutput( true );

        connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        connection.setAllowUserInteraction( false );
        // The session cookie takes precedence; the Authorization header is sent only when there is
        // no cookie.
        if( sessionCookie != null )
        {
            connection.setRequestProperty( "Cookie", sessionCookie );
        }
        else if( authorizationHeader != null )
        {
            connection.setRequestProperty( "Authorization", authorizationHeader );
        }

        // Send POST output.
        OutputStreamWriter posting = new OutputStreamWriter( connection.getOutputStream(), "UTF8" );
        // Each pending role is posted as role=& with an empty value; for roles a and b the body is
        // a=&b=&, in no fixed order.
        String[] roles;
        synchronized( pendingRoles )
        {
            // The set is copied under its lock so other threads can add roles while the body is
            // written.
            roles = pendingRoles.toArray( new String[0] );
        }
        for( String key : roles )
        {
            posting.append( key );
            posting.append( "=&" );
        }
        posting.close();

        // now read the response (will send and encode the POST).
        InputStream in = connection.getInputStream();
        // An HTTP error status makes getInputStream throw IOException, which each caller relays to
        // the client.
        byte[] data = IOFunctions.readBytes( in );
        in.close();

        // Only the first cookie received is kept; this method never replaces an existing one.
        if( sessionCookie == null )
        {
            sessionCookie = connection.getHeaderField( "Set-Cookie" );
        }

        // Parse props file and check user login
        Properties properties = new Properties();
        try
        {
            properties.loadFromXML( new ByteArrayInputStream( data ) );
        }
        catch( InvalidPropertiesFormatException e )
        {
            // A non-XML reply is first passed to LoginRedirectException.throwIfRedirect; if that
            // does not throw, the parse error is printed and the login continues without user data
            // from this reply.
            LoginRedirectException.throwIfRedirect( data );
            BaseUtils.printStackTrace( e );
        }
        String username = properties.getProperty( "username" );
        if( username != null && username.length() > 0 )
        {
            WebUserInfoFactory.AUTHED_USERS.add( username );
        }
        userProperties = properties;
    }

    public URL getBaseUrl()
    {
        return baseUrl;
    }
}
