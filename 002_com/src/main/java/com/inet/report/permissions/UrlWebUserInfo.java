/*
 * Resolves the user name and roles of the current web caller by asking a remote servlet at
 * baseUrl, sending along the caller's session cookie or Authorization header. fetchLoginData is
 * the single exchange: it posts every role any instance has asked for, reads an XML properties
 * answer into loginData and keeps any new Set-Cookie. isWebUserInRole and getWebUserName read
 * loginData and start fresh exchanges when a value is missing. requestLoginData,
 * transferClientLoginData and transferFormularLoginData drive the login handshake and relay the
 * remote login form, challenge or error to the browser. lastLoginTime enforces a one-second gap
 * before an automatic login is accepted.
 */
package com.inet.report.permissions;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.servlets.RequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get the roles of the current caller from a servlet on an application server.
 * <p>
 * The strategy is:
 * <ol>
 * <li>Open a connection to <code>baseUrl</code> e.g.
 * <code>http://localhost:8080/java2/com.inet.report.ConnectionServlet</code></li>
 * <li>Send the <code>sessionCookie</code> or, if there is none, the <code>authHeader</code> with the connection</li>
 * <li>Ask for each role in the <code>loginData</code> map and load this map if necessary with the information of the
 * servlet</li>
 * </ol>
 */
public class UrlWebUserInfo implements RemoteWebUserInfo
{

    /**
     * Shared by all instances and only ever grows, so every fetch posts all role names seen so
     * far. Access is guarded by synchronizing on the set itself.
     */
    private static final HashSet<String> requestedRoles = new HashSet<String>();

    private final URL baseUrl;

    private final boolean strictMode;

    /**
     * Holds the parsed answer of the last exchange and is looked up by role name and by
     * "username". Each fetch clears it first.
     */
    private final Properties loginData = new Properties();

    /**
     * Cookie header value sent to the servlet. It is preferred over authHeader when both are set,
     * and it is replaced by any Set-Cookie the servlet returns.
     */
    private String sessionCookie;

    private String authHeader;

    /**
     * Target of transferFormularLoginData, so it must be set through setFormularUrl before that
     * method runs.
     */
    private URL formularUrl;

    /** Last cookie that was tried as session cookie */
    private String lastCookie;

    /**
     * Time of the first exchange, or a value set one second back. 0 means no exchange yet, which
     * makes transferClientLoginData refuse an automatic login.
     */
    private long lastLoginTime;

    /**
     * Name of the cookie that carries this server's own session id. It is static, so it is learned
     * once for all instances, and that cookie is skipped when looking for the remote session
     * cookie.
     */
    private static String sessionCookieName;

    /**
     * Get the roles of the current caller from a servlet. When a role is not yet known in the <code>loginData</code>,
     * {@link #isWebUserInRole(String)} requests it from the servlet.
     *
     * @param baseUrl the url of the servlet to ask for the current roles
     * @param strictMode passed on when the connections are configured
     */
    public UrlWebUserInfo( URL baseUrl, boolean strictMode )
    {
        this.baseUrl = baseUrl;
        this.strictMode = strictMode;
    }

    @Override
    public String getWebUserName()
    {
        // If no username is cached, each other request cookie is tried in turn as the remote
        // session cookie until the servlet reports a user. Every failure is swallowed and yields
        // null.
        String user = loginData.getProperty( "username" );
        if( user == null )
        {
            try
            {
                // try to find out with which user we talked and if the session cookie has changed
                HttpServletRequest request = RequestContext.getHttpServletRequest();
                Cookie[] cookies = request.getCookies();

                if( cookies != null )
                {
                    String sessionId = request.getSession().getId();
                    for( Cookie c : cookies )
                    {
                        // A cookie whose value equals this server's session id is the local
                        // session cookie, not one meant for the remote servlet.
                        if( sessionId.equals( c.getValue() ) )
                        {
                            sessionCookieName = c.getName();
                        }
                        else if( !c.getName().equals( sessionCookieName ) )
                        {
                            String sc = c.getName() + '=' + c.getValue();
                            // Skips the cookie already in use and the one tried last, so a failing
                            // cookie is not retried on every call.
                            if( !sc.equals( sessionCookie ) && !sc.equals( lastCookie ) )
                            {
                                // the cookie has changed, try if we can use the new one
                                String oldCookie = sessionCookie;
                                sessionCookie = sc;
                                lastCookie = sc;
                                // Set one second back so the time check in transferClientLoginData
                                // passes at once. The null response keeps that call from writing
                                // anything to the browser.
                                lastLoginTime = System.currentTimeMillis() - 1000;
                                this.transferClientLoginData( request, null );
                                user = loginData.getProperty( "username" );
                                if( user == null )
                                {
                                    // No user with this cookie, so the previous cookie is
                                    // restored. lastCookie keeps the failing one, so it is skipped
                                    // next time.
                                    sessionCookie = oldCookie;
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                // ignore
            }
        }
        return user;
    }

    @Override
    public boolean isSystemAdministrator()
    {
        // Remote role data never grants administrator rights here.
        return false;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        String value = loginData.getProperty( role );
        if( value == null )
        {
            // Without a cookie or header the servlet could not identify the caller, so no request
            // is made. Otherwise the role joins the shared set and one refetch asks for all
            // requested roles at once.
            if( sessionCookie != null || authHeader != null )
            {
                // Add role to request
                synchronized( requestedRoles )
                {
                    requestedRoles.add( role );
                }
                // reload roles
                HttpURLConnection con;
                try
                {
                    con = (HttpURLConnection)baseUrl.openConnection();
                    fetchLoginData( con );
                }
                catch( Exception e )
                {
                    // Any connection or parse failure is logged and the role is denied.
                    BaseUtils.error( e );
                    return false;
                }
                value = loginData.getProperty( role );
            }
        }
        if( value == null )
        {
            return false;
        }
        // Accepted values are "true" in any case or an integer other than 0. For example, "TRUE"
        // and "2" grant the role, while "0", "yes" and "" deny it.
        if( "true".equalsIgnoreCase( value ) )
        {
            return true;
        }
        try
        {
            int n = Integer.parseInt( value );
            return n != 0;
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties properties,
                                  RequestErrorHandler handler )
    {
        HttpURLConnection con = null;
        try
        {
            // Starts without credentials so the servlet has to answer with its login challenge.
            sessionCookie = null;
            authHeader = null;
            con = (HttpURLConnection)baseUrl.openConnection();
            fetchLoginData( con );
            // A normal answer means no login was demanded. The loaded data is dropped and the case
            // is reported as an error through the last catch, with a separate code when the
            // servlet path ends in /LoginServlet.
            loginData.clear();
            sessionCookie = null;
            authHeader = null;
            if( baseUrl.getPath().endsWith( "/LoginServlet" ) )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.NoLoginRequestFromServlet );
            }
            throw ReportExceptionFactory.createReportException( ErrorCode.NoLoginRequestFromScript, baseUrl );
        }
        catch( LoginFormPageException formPage )
        {
            // Requests with viewer=java2 get a plain 403 page instead of an HTML login form.
            if( "java2".equals( request.getParameter( "viewer" ) ) )
            {
                if( response != null )
                {
                    try
                    {
                        response.setStatus( 403 );
                        response.setContentType( "text/html" );
                        // Encoded as UTF-8 so that setContentLength matches the bytes actually
                        // written.
                        byte[] page = "<html><head><title>Unauthorized</title></head><body><h1>403 Forbidden (External formular authentication required)</h1><p>You are not allowed to access this content. Please log in again.</p></body></html>"
                                        .getBytes( "UTF-8" );
                        response.setContentLength( page.length );
                        ServletOutputStream os = response.getOutputStream();
                        os.write( page );
                        os.flush();
                    }
                    catch( IOException ex )
                    {
                        BaseUtils.printStackTrace( ex );
                    }
                }
                return;
            }
            try
            {
                // Other clients get the remote login form, written through this instance.
                formPage.writeLoginForm( this, request, response );
            }
            catch( IOException ex )
            {
                sendErrorPage( ex, response, properties, handler );
            }
        }
        catch( IOException ex )
        {
            // An IOException while reading the answer, such as an HTTP error status, is relayed
            // with the servlet's status, headers and error body, so its authentication challenge
            // reaches the browser.
            try
            {
                forwardConnectionResponse( con, response );
            }
            catch( IOException ex1 )
            {
                sendErrorPage( ex1, response, properties, handler );
            }
        }
        catch( Throwable cause )
        {
            sendErrorPage( cause, response, properties, handler );
        }
    }

    /**
     * Wraps any cause that is not a ReportException with RequestLoginData and the base url, then
     * lets the handler render it. Without a handler the stream is only closed, leaving an empty
     * body. If writing fails, both the cause and the new failure are printed.
     */
    private void sendErrorPage( Throwable cause, HttpServletResponse response, Properties properties,
                                RequestErrorHandler handler )
    {
        try
        {
            if( !(cause instanceof ReportException) )
            {
                cause = ReportExceptionFactory.createReportExceptionWithCause( cause, ErrorCode.RequestLoginData, baseUrl );
            }
            OutputStream os = response.getOutputStream();
            if( handler != null )
            {
                handler.sendEngineErrorPage( null, response, cause, os, properties );
            }
            os.close();
        }
        catch( Throwable ex1 )
        {
            BaseUtils.printStackTrace( cause );
            BaseUtils.printStackTrace( ex1 );
        }
    }

    private void configureConnection( HttpURLConnection con ) throws IOException
    {
        // Every connection this class opens passes through here before its request is sent, so
        // strictMode is applied uniformly.
        WebUserInfoFactory.applyTrustAllHttps( con, this.strictMode );
    }

    private void forwardConnectionResponse( HttpURLConnection con, HttpServletResponse response ) throws IOException
    {
        // The Set-Cookie value becomes the new sessionCookie, even when it is null, instead of
        // being forwarded to the browser.
        sessionCookie = con.getHeaderField( "Set-Cookie" );
        try
        {
            // setStatus can throw IllegalStateException once the response is committed. Headers
            // and body are still forwarded.
            response.setStatus( con.getResponseCode() );
        }
        catch( IllegalStateException ex2 )
        {
            // probably already committed, but forward anyway ...
        }
        Set<String> keys = con.getHeaderFields().keySet();
        for( String key : keys )
        {
            // The null key is the status line that HttpURLConnection lists among its headers.
            // Set-Cookie and Server are not passed on.
            if( key != null && !"Set-Cookie".equalsIgnoreCase( key ) && !"Server".equalsIgnoreCase( key ) )
            {
                response.setHeader( key, con.getHeaderField( key ) );
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( key + '=' + con.getHeaderField( key ) );
                }
            }
        }
        ServletOutputStream os = response.getOutputStream();
        // Only the error stream is copied, so an answer without one gets headers but no body.
        InputStream is = con.getErrorStream();
        if( is != null )
        {
            IOFunctions.copyData( is, os );
        }
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        // An automatic login is accepted only after an earlier exchange and at least one second
        // later. For example, with lastLoginTime 5000 ms, now 5999 is refused and now 6000 is
        // accepted. With 0 it is always refused and the login is requested again.
        if( lastLoginTime != 0 && lastLoginTime + 1000 <= System.currentTimeMillis() )
        {
            HttpURLConnection con = null;
            IOException ex2 = null;
            try
            {
                con = (HttpURLConnection)baseUrl.openConnection();
                // The caller's Authorization header takes effect only when no session cookie is
                // set, since fetchLoginData prefers the cookie.
                authHeader = request.getHeader( "Authorization" );
                fetchLoginData( con );
                // True only when the servlet answered normally; every other path ends with false.
                return true;
            }
            catch( LoginFormPageException formPage )
            {
                // Without a response, as when called from getWebUserName, failures just lead to
                // false and nothing is written.
                if( response != null )
                {
                    try
                    {
                        formPage.writeLoginForm( this, request, response );
                    }
                    catch( IOException ex )
                    {
                        ex2 = ex;
                    }
                }
            }
            catch( IOException ex )
            {
                if( response != null )
                {
                    try
                    {
                        forwardConnectionResponse( con, response );
                    }
                    catch( IOException ex1 )
                    {
                        ex2 = ex1;
                    }
                }
            }
            // ex2 is set only when writing the form or relayed answer failed, which needs a
            // non-null response. The failure is logged and a 500 page with the stack trace is
            // sent.
            if( ex2 != null )
            {
                Throwable ex3 = ReportExceptionFactory.createReportExceptionWithCause( ex2,
                                                                                       ErrorCode.RequestLoginData,
                                                                                       baseUrl );
                BaseUtils.printStackTrace( ex3 );
                try
                {
                    response.setStatus( 500 );
                    OutputStream os = response.getOutputStream();
                    os.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1><pre>".getBytes() );
                    ex3.printStackTrace( new PrintStream( os ) );
                    os.write( "</pre></body></html>".getBytes() );
                    os.close();
                }
                catch( IOException ex1 )
                {
                    // ignore
                }
            }
        }
        else
        {
            BaseUtils.error( "Automatic login not acepted." );
            // Restarts the handshake. With no properties and no handler, an error there only
            // closes the output stream.
            requestLoginData( request, response, null, null );
        }
        return false;
    }

    @Override
    public boolean transferFormularLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        HttpURLConnection con = null;
        IOException ex2 = null;
        try
        {
            // Relays the browser's submitted login form to formularUrl as a urlencoded POST.
            // Redirects are not followed, so the servlet's first answer and its Set-Cookie are
            // read here.
            con = (HttpURLConnection)formularUrl.openConnection();
            authHeader = request.getHeader( "Authorization" );
            loginData.clear();
            configureConnection( con );
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            con.setAllowUserInteraction( false );
            con.setInstanceFollowRedirects( false );
            OutputStreamWriter out = new OutputStreamWriter( con.getOutputStream(), "UTF8" );
            Enumeration<String> parameterNames = request.getParameterNames();
            while( parameterNames.hasMoreElements() )
            {
                String name = parameterNames.nextElement();
                String value = request.getParameter( name );
                // RequestPage is dropped and cc__VIEWSTATE is sent as __VIEWSTATE. Names go out
                // unencoded and values encoded, in request order. For example, user=a b and
                // cc__VIEWSTATE=x give "user=a+b&__VIEWSTATE=x&".
                if( "RequestPage".equals( name ) )
                {
                    continue;
                }
                if( "cc__VIEWSTATE".equals( name ) )
                {
                    name = "__VIEWSTATE";
                }
                out.append( name ).append( '=' ).append( URLEncoder.encode( value, "UTF8" ) ).append( '&' );
            }
            out.close();
            InputStream inputStream = con.getInputStream();
            byte[] content = IOFunctions.readBytes( inputStream );
            inputStream.close();
            String cookie = con.getHeaderField( "Set-Cookie" );
            if( cookie != null )
            {
                sessionCookie = cookie;
            }
            try
            {
                loginData.loadFromXML( new ByteArrayInputStream( content ) );
            }
            catch( InvalidPropertiesFormatException e )
            {
                // The answer is not XML but a cookie was received or already held, so the data is
                // fetched from baseUrl with that cookie. Without a cookie the error is only
                // printed and the method still returns true.
                if( sessionCookie != null )
                {
                    // the response content is invalid, but with a session cookie the login data can be requested
                    // from the base url
                    con = (HttpURLConnection)baseUrl.openConnection();
                    fetchLoginData( con );
                    return true;
                }
                BaseUtils.printStackTrace( e );
            }
            String user = loginData.getProperty( "username" );
            if( user != null && user.length() > 0 )
            {
                // Non-empty user names are added to the shared AUTHED_USERS collection.
                WebUserInfoFactory.AUTHED_USERS.add( user );
            }

            return true;
        }
        catch( LoginFormPageException formPage )
        {
            try
            {
                formPage.writeLoginForm( this, request, response );
            }
            catch( IOException ex )
            {
                ex2 = ex;
            }
        }
        catch( IOException ex )
        {
            try
            {
                forwardConnectionResponse( con, response );
            }
            catch( IOException ex1 )
            {
                ex2 = ex1;
            }
        }
        // Same 500 page as in transferClientLoginData when writing the form or relayed answer
        // failed.
        if( ex2 != null )
        {
            Throwable ex3 = ReportExceptionFactory.createReportExceptionWithCause( ex2,
                                                                                   ErrorCode.RequestLoginData,
                                                                                   baseUrl );
            BaseUtils.printStackTrace( ex3 );
            try
            {
                response.setStatus( 500 );
                OutputStream os = response.getOutputStream();
                os.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1><pre>".getBytes() );
                ex3.printStackTrace( new PrintStream( os ) );
                os.write( "</pre></body></html>".getBytes() );
                os.close();
            }
            catch( IOException ex1 )
            {
                // ignore
            }
        }

        return false;
    }

    /**
     * Set the url to send the login formular data to.
     *
     * @param formUrl url relative to the base url
     * @throws MalformedURLException If the url is invalid.
     */
    void setFormularUrl( String formUrl ) throws MalformedURLException
    {
        formularUrl = new URL( baseUrl, formUrl );
    }

    private void fetchLoginData( HttpURLConnection con ) throws IOException, LoginFormPageException
    {
        // loginData is cleared first, so a failed exchange leaves it empty. lastLoginTime is set
        // only by the first exchange.
        loginData.clear();
        configureConnection( con );
        con.setAllowUserInteraction( false );
        if( lastLoginTime == 0 )
        {
            lastLoginTime = System.currentTimeMillis();
        }
        // The session cookie wins over the Authorization header, so only one credential is sent.
        if( sessionCookie != null )
        {
            con.setRequestProperty( "Cookie", sessionCookie );
        }
        else if( authHeader != null )
        {
            con.setRequestProperty( "Authorization", authHeader );
        }
        String[] roles;
        synchronized( requestedRoles )
        {
            roles = requestedRoles.toArray( new String[0] );
        }
        // Roles are sent as an urlencoded POST body of empty-valued fields in set order, for
        // example "admin=&report+user=&" for admin and report user. With no roles no body is
        // written and the connection stays a GET.
        if( roles.length > 0 )
        {
            con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            con.setDoOutput( true );
            OutputStreamWriter out = new OutputStreamWriter( con.getOutputStream(), "UTF8" );
            for( String role : roles )
            {
                out.append( URLEncoder.encode( role, "UTF8" ) ).append( "=&" );
            }
            out.close();
        }
        InputStream inputStream = con.getInputStream();
        byte[] content = IOFunctions.readBytes( inputStream );
        inputStream.close();
        // A new Set-Cookie replaces the stored session cookie; without one the old cookie stays.
        String cookie = con.getHeaderField( "Set-Cookie" );
        if( cookie != null )
        {
            sessionCookie = cookie;
        }
        try
        {
            loginData.loadFromXML( new ByteArrayInputStream( content ) );
        }
        catch( InvalidPropertiesFormatException ex )
        {
            // An answer that is not XML is checked as a login form, which can raise the
            // LoginFormPageException that callers answer by writing the form. Otherwise the parse
            // error is only printed.
            LoginFormPageException.checkLoginForm( content );
            BaseUtils.printStackTrace( ex );
        }
        String user = loginData.getProperty( "username" );
        if( user != null && user.length() > 0 )
        {
            WebUserInfoFactory.AUTHED_USERS.add( user );
        }
    }

    @Override
    public void setLoginDelay( boolean clear )
    {
        // False sets lastLoginTime one second back so the next transferClientLoginData passes its
        // time check at once. True leaves the timer alone.
        if( !clear )
        {
            lastLoginTime = System.currentTimeMillis() - 1000;
        }
    }
}
