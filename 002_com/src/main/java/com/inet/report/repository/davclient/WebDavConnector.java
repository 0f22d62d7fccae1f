/*
 * Connects a client to one WebDAV repository, opens its root folder and asks the server for tags,
 * datasources, fonts and its version. The host may carry a protocol prefix, and the HTTP(S) URL is
 * built lazily by initConnection from host, port and path. findRootFolder handles a 401 by
 * retrying with a new cookie or prompting for credentials, and handles a redirect by rewriting
 * host, port and path. Credentials come from the instance fields or from a static map of temporary
 * credentials keyed by the URL string. A static initializer creates certificate acceptors that
 * share one dialog and move prompts onto the Swing event thread.
 */
package com.inet.report.repository.davclient;

import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DatasourceListParser;
import com.inet.report.config.datasource.DatasourceModel;
import com.inet.report.config.font.FontFamily;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.repository.auth.WebDavAuthDialog;
import com.inet.report.repository.ssl.CertificateAcceptionDialog;
import com.inet.report.repository.ssl.CertificateAcceptor;
import com.inet.report.repository.ssl.HttpsCertificateValidator;
import com.inet.report.repository.ssl.ProtocolCertificateValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sun.net.www.ParseUtil;

/**
 * Connector to one WebDAV repository.
 */
public class WebDavConnector {

    /**
     * May hold a protocol prefix ending in "://". initConnection, getURLString and saveResource
     * split it there, using the text before as the protocol and defaulting to http when there is
     * no prefix.
     */
    private String host;

    private int port;

    /**
     * Always stored decoded through ParseUtil.decode, whether set by a constructor, setPath or a
     * redirect, so percent-escapes are resolved before the URL objects are built.
     */
    private String path;

    /**
     * Built lazily by initConnection. Null means not built yet or the build failed. reset, the
     * auth retry and the redirect paths null it so the next initConnection rebuilds it from the
     * current fields. Its string form is the key into tempCredentials.
     */
    private HttpURL httpUrl;

    private String user;

    private String password;

    /**
     * Set only once a root folder lookup has produced a resource, and nulled on most failure
     * paths. isConnected reports whether it is set.
     */
    private WebdavFolderResource davResource;

    /**
     * Sent as a Cookie request header. findRootFolder replaces it with the first cookie the server
     * sets on a 401 response.
     */
    private String cookie;

    /**
     * Shared by every connector and by both certificate acceptors, so a decision it remembers
     * applies to all repositories.
     */
    static CertificateAcceptionDialog certificateDialog = new CertificateAcceptionDialog();

    /**
     * Stays null if its construction threw in the static initializer.
     */
    private static HttpsCertificateValidator httpsCertificateValidator;

    static {
        try {
            // The acceptor first asks the dialog for a remembered decision, and a null answer
            // means there is none. Otherwise it shows the dialog: directly when already on the
            // event thread, or else by posting to the event thread and polling until the prompt
            // finishes.
            new ProtocolCertificateValidator(new CertificateAcceptor() {
                @Override
                public boolean certificatesAccepted( Certificate[] chain, CertificateAcceptor.Settings settings )
                {
                    Boolean result = certificateDialog.checkCertificates( chain );
                    if( result != null )
                    {
                        return result.booleanValue();
                    }

                    // A dialog must be opened on the event thread. A caller on another thread
                    // therefore blocks here until the user has answered.
                    if( !SwingUtilities.isEventDispatchThread() )
                    {
                        final AtomicBoolean done = new AtomicBoolean( false );
                        final AtomicBoolean accepted = new AtomicBoolean( false );
                        SwingUtilities.invokeLater( new Runnable() {

                            @Override
                            public void run()
                            {
                                // Re-posting itself while another certificate prompt is showing
                                // means only one prompt is open at a time. The waiting thread
                                // keeps polling until this runnable finally runs.
                                if( certificateDialog.isShowing() )
                                {
                                    SwingUtilities.invokeLater( this );
                                    return;
                                }
                                try
                                {
                                    accepted.set( certificateDialog.open( chain, settings ).isCertificatesAccepted() );
                                }
                                finally
                                {
                                    // Set in finally so the polling loop ends even when opening
                                    // the dialog throws. In that case accepted stays false.
                                    done.set( true );
                                }
                            }
                        } );
                        // Polls every 50 ms. If the thread is interrupted the loop breaks and the
                        // current value of accepted is returned, which is false if the dialog has
                        // not finished.
                        while( !done.get() )
                        {
                            try
                            {
                                Thread.sleep( 50 );
                            }
                            catch( InterruptedException e )
                            {
                                break;
                            }
                        }
                        return accepted.get();
                    }

                    // Already on the event thread, so the dialog is opened in place and its modal
                    // result is used directly.
                    return certificateDialog.open( chain, settings ).isCertificatesAccepted();
                }
            } );
        }
        catch( Throwable e )
        {
            e.printStackTrace();
        }

        try
        {
            // Same acceptor logic as above. The validator is kept in a static field so
            // getHttpsCertificateValidator can hand it out.
            httpsCertificateValidator = new HttpsCertificateValidator( new CertificateAcceptor() {

                @Override
                public boolean certificatesAccepted( Certificate[] chain, CertificateAcceptor.Settings settings )
                {
                    Boolean result = certificateDialog.checkCertificates( chain );
                    if( result != null )
                    {
                        return result.booleanValue();
                    }

                    if( !SwingUtilities.isEventDispatchThread() )
                    {
                        final AtomicBoolean done = new AtomicBoolean( false );
                        final AtomicBoolean accepted = new AtomicBoolean( false );
                        SwingUtilities.invokeLater( new Runnable() {

                            @Override
                            public void run()
                            {
                                if( certificateDialog.isShowing() )
                                {
                                    SwingUtilities.invokeLater( this );
                                    return;
                                }
                                try
                                {
                                    accepted.set( certificateDialog.open( chain, settings ).isCertificatesAccepted() );
                                }
                                finally
                                {
                                    done.set( true );
                                }
                            }
                        } );
                        while( !done.get() )
                        {
                            try
                            {
                                Thread.sleep( 50 );
                            }
                            catch( InterruptedException e )
                            {
                                break;
                            }
                        }
                        return accepted.get();
                    }
                    return certificateDialog.open( chain, settings ).isCertificatesAccepted();
                }
            } );
        }
        catch( Throwable e )
        {
            // Catching Throwable keeps a failure here from failing class initialization. The
            // connector then works without this validator.
            e.printStackTrace();
            //httpsCertificateValidator is already null
        }
    }

    /**
     * Created lazily by getAuthDialog, one per connector, and bound to this connector.
     */
    private WebDavAuthDialog authDialog;

    /**
     * Time of the last auth prompt that ended without credentials. findRootFolder skips prompting
     * again within 1000 ms of it, and 0 means no recent cancel.
     */
    private long authRetryTime = 0;

    /**
     * Creates a instance for access to a repository with password authentication.
     *
     * @param host the name of the server part of the repository url.
     * @param port the port of the repository.
     * @param path the path of the repository.
     * @param user the user that has to be provided for authentication.
     * @param password the password that has to be provided for authentication.
     */
    public WebDavConnector( String host, int port, String path, String user, String password )
    {
        this.host = host;
        this.port = port;
        // Percent-escapes in the given path are decoded here, matching what setPath and the
        // redirect handling store.
        this.path = ParseUtil.decode( path );
        this.user = user;
        this.password = password;
    }

    /**
     * Creates a instance for access to a repository with cookie authentication.
     *
     * @param host the name of the server part of the repository url.
     * @param port the port of the repository.
     * @param path the path of the repository.
     * @param cookie the cookie to be used for authentication.
     */
    public WebDavConnector( String host, int port, String path, String cookie )
    {
        this.host = host;
        this.port = port;
        this.path = ParseUtil.decode( path );
        // With user left null, initConnection falls back to any temporary credentials cached for
        // this URL, and the cookie is sent on each request.
        this.user = null;
        this.password = null;
        this.cookie = cookie;
    }

    /**
     * Get the name of the server part of the repository url.
     *
     * @return the host url string.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Set the host name.
     *
     * @param host the new host name
     */
    public void setHost( String host )
    {
        this.host = host;
    }

    /**
     * Get the path of the repository.
     *
     * @return the repository path.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Set the repository path
     *
     * @param path the new repository path
     */
    public void setPath( String path )
    {
        this.path = ParseUtil.decode( path );
    }

    /**
     * Get the port of the repository.
     *
     * @return the repository port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Set the repository port
     */
    public void setPort( int port )
    {
        this.port = port;
    }

    /**
     * Get the user used for authentication.
     *
     * @return the user name.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Set the user name.
     *
     * @param user the new user name.
     */
    public void setUser( String user )
    {
        this.user = user;
    }

    /**
     * Get the password used for authentication.
     *
     * @return the password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Set the password.
     *
     * @param password the new password.
     */
    public void setPassword( String password )
    {
        this.password = password;
    }

    /**
     * Force a connection restart on next access. May be used after the connection or authentication params has been changed.
     */
    public void reset()
    {
        // The next initConnection rebuilds the URL from the current host, port, path and
        // credentials. isConnected stays false until a root folder lookup succeeds again.
        httpUrl = null;
        davResource = null;
    }

    /**
     * Looks up the URL string before any user info is set on it. Cached credentials are applied
     * only when their user name is non-empty.
     */
    private void applyCachedCredentials( HttpURL httpUrl ) throws URIException, NullPointerException
    {
        String key = httpUrl.toString();
        CachedCredentials cc = tempCredentials.get( key );
        if( cc != null && cc.user != null && cc.user.length() > 0 )
        {
            httpUrl.setUserinfo( cc.user, cc.password );
        }
    }

    /**
     * Field credentials take precedence. Without a user it falls back to temporary credentials
     * cached for the current URL. It returns null when none exist or when initConnection has not
     * built the URL yet, since this method does not build it.
     */
    public PasswordAuthentication getAuthCredentials()
    {
        if( user == null || user.length() == 0 )
        {
            HttpURL uri = getHttpUrl();
            if( uri != null )
            {
                String key = uri.toString();
                CachedCredentials cc = tempCredentials.get( key );
                if( cc != null && cc.user != null && cc.user.length() > 0 )
                {
                    return new PasswordAuthentication( cc.user, cc.password.toCharArray() );
                }
            }
            return null;
        }
        return new PasswordAuthentication( user, password.toCharArray() );
    }

    /**
     * Initialize the http/s connection.
     */
    public void initConnection()
    {
        // Returns at once once built, so later changes to host, port, path or user take effect
        // only after reset or after a path that nulls httpUrl.
        if( getHttpUrl() != null )
            return;
        String protocol = "http";
        String theHost = host;
        int pos = theHost.indexOf( "://" );
        // Requires pos > 0, so a host that starts with "://" is not split and is used whole with
        // http.
        if( pos > 0 )
        {
            protocol = theHost.substring( 0, pos );
            theHost = theHost.substring( pos + 3 );
        }

        try
        {
            if( "https".equalsIgnoreCase( protocol ) )
                httpUrl = new HttpsURL( theHost, port, path );
            else
                httpUrl = new HttpURL( theHost, port, path );
            // An explicit user wins: it goes into the URL and any temporary credentials for this
            // URL are dropped. removeTempCredentials calls initConnection, which returns at once
            // because httpUrl is already set.
            if( user != null && user.length() > 0 )
            {
                getHttpUrl().setUserinfo( user, password );
                removeTempCredentials();
            }
            else
                applyCachedCredentials( getHttpUrl() );
        }
        catch( URIException e )
        {
            e.printStackTrace();
            // Leaving httpUrl null is how callers detect the failure, through getHttpUrl()
            // returning null.
            httpUrl = null;
        }
    }

    /**
     * Is this connection validated, i.e. a successful connect and authenticate.
     *
     * @return true if validated.
     */
    public synchronized boolean isConnected()
    {
        // Synchronized like getRootFolder, so it sees the value that a lookup on another thread
        // has finished writing.
        return davResource != null;
    }

    /**
     * Returns the root folder of the repository if possible.
     *
     * @return the root folder or null if root folder not available
     */
    public synchronized DavFolder getRootFolder()
    {
        return findRootFolder( 0 );
    }

    /**
     * Finds the repository
     *
     * @param recursionCount The number of redirections before. To avoid infinite recursion
     * @return {@link DavFolder} or <code>null</code>, if the repository could not found
     */
    private DavFolder findRootFolder( int recursionCount )
    {
        // The count grows on each auth retry and redirect. At 3 the lookup gives up with null, so
        // for example two redirects followed by a third response that needs another retry end
        // there. The cookie retry keeps the same count, but it only repeats while the server sends
        // a cookie different from the current one.
        if( recursionCount >= 3 )
            return null;
        initConnection();
        if( getHttpUrl() == null )
            return null;

        try
        {
            // Cleared first so that if the constructor below throws, isConnected reports false
            // instead of a stale resource.
            davResource = null;
            davResource = new WebdavFolderResource( getHttpUrl(), getCookie() );
            int status = davResource.getStatusCode();
            if( status == 401 )
            {

                // On a 401 the server may have set a session cookie. If the first cookie differs
                // from the current one, it is adopted and the same lookup is retried after a
                // one-second pause before the user is asked for credentials.
                Cookie[] cookies = davResource.getHttpClient().getState().getCookies();
                if( cookies != null && cookies.length > 0 )
                {
                    String newCookie = cookies[0].toString();
                    if( !newCookie.equals( getCookie() ) )
                    {
                        setCookie( newCookie );
                        try
                        {
                            Thread.sleep( 1000 );
                        }
                        catch( InterruptedException e )
                        {
                            return null;
                        }
                        return findRootFolder( recursionCount );
                    }
                }

                // Cleared before prompting so the connector does not count as connected while
                // authentication is pending.
                davResource = null;

                WebDavAuthDialog dialog = getAuthDialog();
                PasswordAuthentication pa = null;
                // Prompts only if more than 1000 ms have passed since the last cancelled prompt.
                // With authRetryTime 0 it always prompts. After a cancel at time T, a call at
                // T+500 returns null without showing the dialog.
                if( System.currentTimeMillis() > authRetryTime + 1000 )
                {
                    dialog.execute();
                    pa = dialog.getPasswordAuthentication();
                }
                if( pa != null )
                {
                    authRetryTime = 0;
                    // Saved credentials move into the fields and replace any temporary entry.
                    // Unsaved ones clear the fields and are cached under the current URL string,
                    // where applyCachedCredentials finds them after the URL is rebuilt.
                    if( dialog.isCredentialsSaved() )
                    {
                        user = pa.getUserName();
                        password = new String( pa.getPassword() );
                        removeTempCredentials();
                    }
                    else
                    {
                        user = null;
                        password = null;
                        addTempCredentials( pa.getUserName(), new String( pa.getPassword() ) );
                    }
                    // Nulled after the credentials are stored, so the temporary entry was keyed by
                    // the old URL string and the recursive call rebuilds the URL with the new user
                    // info.
                    httpUrl = null;
                    return findRootFolder( recursionCount + 1 );
                }
                authRetryTime = System.currentTimeMillis();
                return null;
            }
            else if( status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_SEE_OTHER
                || status == HttpStatus.SC_TEMPORARY_REDIRECT )
            {
                // The Location target replaces host (with protocol prefix), port and decoded path.
                // URL.getPort returns -1 when the target names no explicit port.
                String loc = davResource.resolveRedirectedUrl();
                URL url = new URL( loc );
                host = url.getProtocol() + "://" + url.getHost();
                port = url.getPort();
                path = ParseUtil.decode( url.getPath() );
                httpUrl = null;
                return findRootFolder( recursionCount + 1 );
            }
            // A resource that does not exist leaves the connector unconnected and yields null
            // rather than an exception.
            if( !davResource.exists() )
            {
                davResource = null;
                return null;
            }
            // The folder shares the connection's resource and current cookie.
            return new DavFolder( davResource, null, getCookie() );
        }
        catch( HttpException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Synchronized lazy creation, so concurrent callers get the same dialog instance.
     */
    public synchronized WebDavAuthDialog getAuthDialog()
    {
        if( authDialog == null )
        {
            authDialog = new WebDavAuthDialog( this );
        }
        return authDialog;
    }

    // here we can store temporary credentials if user don't want to save a user/password pair.
    private static HashMap<String, CachedCredentials> tempCredentials = new HashMap<String, CachedCredentials>();

    /**
     * Holds one user/password pair in the static tempCredentials map, which all connectors share
     * and which is keyed by URL string.
     */
    private static class CachedCredentials
    {
        private String user;

        private String password;
    }

    /**
     * initConnection runs first so the key is the current URL string. Any later lookup matches
     * only while the rebuilt URL produces that same string.
     */
    public void addTempCredentials( String user, String password )
    {
        CachedCredentials cc = new CachedCredentials();
        cc.user = user;
        cc.password = password;
        initConnection();
        tempCredentials.put( getHttpUrl().toString(), cc );
    }

    /**
     * Removes only the entry for the URL string as currently built.
     */
    public void removeTempCredentials()
    {
        initConnection();
        tempCredentials.remove( getHttpUrl().toString() );
    }

    /**
     * Creates the root folder of the repository.
     *
     * @return the created root folder
     * @throws IOException if root folder not available or could not be created.
     */
    public DavFolder createRootFolder() throws IOException
    {
        // Unlike findRootFolder this does no authentication handling, and failures surface as an
        // IOException instead of null. A redirect rewrites host, port and path the same way and
        // then calls itself again.
        initConnection();
        if( getHttpUrl() == null )
            throw new IOException( "HTTP URL is null." );

        try
        {
            davResource = null;
            davResource = new WebdavFolderResource( getHttpUrl(), getCookie() );
            int status = davResource.getStatusCode();
            if( status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_SEE_OTHER
                || status == HttpStatus.SC_TEMPORARY_REDIRECT )
            {
                String loc = davResource.resolveRedirectedUrl();
                URL url = new URL( loc );
                host = url.getProtocol() + "://" + url.getHost();
                port = url.getPort();
                path = ParseUtil.decode( url.getPath() );
                httpUrl = null;
                return createRootFolder();
            }
            if( !davResource.exists() )
            {
                // The failing resource is kept so checkResource can raise its status message, even
                // though the field is cleared.
                WebdavFolderResource errResource = davResource;
                davResource = null;
                checkResource( errResource );
                throw new IOException( "Repository does not exists." );
            }
            return new DavFolder( davResource, null, getCookie() );
        }
        catch( HttpException e )
        {
            e.printStackTrace();
        }
        // After an HttpException there is no resource to inspect, so checkResource goes straight
        // to opening the URL to obtain a descriptive exception.
        checkResource( (WebdavResource)null );
        throw new IOException( "Repository does not exists." );
    }

    /**
     * Turns a failure into a meaningful IOException. It throws the server status message when
     * there is one, and otherwise opens the URL with java.net so that call throws its own
     * exception. If both succeed it returns normally, and the caller then throws its generic
     * message.
     */
    private void checkResource( WebdavResource resource ) throws IOException
    {
        if( resource != null )
        {
            String statusMessage = resource.getStatusMessage();
            if( statusMessage != null && statusMessage.length() > 0 )
            {
                throw new IOException( statusMessage );
            }
        }

        URL url = new URL( getHttpUrl().toString() );
        url.openStream().close(); // throws correct exception
    }

    /**
     * Built from the current fields, independent of httpUrl and without user info. It returns null
     * when URI construction fails, since URIException is an IOException.
     */
    public String getURLString()
    {
        try
        {
            String protocol = "http";
            String theHost = getHost();
            int pos = theHost.indexOf( "://" );
            if( pos > 0 )
            {
                protocol = theHost.substring( 0, pos );
                theHost = theHost.substring( pos + 3 );
            }

            if( "https".equalsIgnoreCase( protocol ) )
                return new HttpsURL( theHost, getPort(), getPath() ).getURI();
            return new HttpURL( theHost, getPort(), getPath() ).getURI();
        }
        catch( IOException e )
        {
        }
        return null;
    }

    public HttpURL getHttpUrl()
    {
        return httpUrl;
    }

    /**
     * Create and save one resource in the webdav repository.
     *
     * @param name resource name
     * @param data byte array with reource content
     * @return true if the file was saved successful.
     * @throws HttpException thrown on HTTP problems
     * @throws IOException thrown on IO problems
     */
    public boolean saveResource( String name, byte[] data ) throws HttpException, IOException
    {
        // Builds its own URL instead of using httpUrl. The name is appended to the path by plain
        // concatenation, so a path "/repo/" and a name "a.rpt" give "/repo/a.rpt".
        HttpURL httpURL = null;
        String protocol = "http";
        String theHost = host;
        int pos = theHost.indexOf( "://" );
        if( pos > 0 )
        {
            protocol = theHost.substring( 0, pos );
            theHost = theHost.substring( pos + 3 );
        }

        if( "https".equalsIgnoreCase( protocol ) )
            httpURL = new HttpsURL( theHost, port, getPath() + name );
        else
            httpURL = new HttpURL( theHost, port, getPath() + name );
        // An explicit user is put on the target URL and its temporary entry is dropped. Without
        // one, the connection URL is built, cached credentials are applied to it, and its user
        // info is copied onto the target URL.
        if( user != null && user.length() > 0 )
        {
            httpURL.setUserinfo( user, password );
            removeTempCredentials();
        }
        else
        {
            initConnection();
            HttpURL uri = getHttpUrl();
            applyCachedCredentials( uri );
            String userFound = uri.getUser();
            if( userFound != null && userFound.length() > 0 )
                httpURL.setUserinfo( userFound, uri.getPassword() );
        }

        WebdavResource w = new WebdavResource( httpURL, 1, 0 );
        if( getCookie() != null )
            w.addRequestHeader( "Cookie", getCookie() );
        try
        {
            // Loads the properties at depth 0, and any failure is swallowed so the PUT below still
            // runs.
            w.setProperties( 0 );
        }
        catch( Exception e1 )
        {
            // ignore, the properties are not required for saving
        }

        // On failure, 401 and 403 become localized messages and other statuses throw the server's
        // status message. Only when that message is null does the method return false.
        boolean success = w.putMethod( data );
        if( !success )
        {
            int status = w.getStatusCode();
            if( status == 401 )
            {
                throw new IOException( Msg.getMsg( "save.error.401" ) );
            }

            if( status == 403 )
            {
                throw new IOException( Msg.getMsg( "save.error.403" ) );
            }

            String statusMessage = w.getStatusMessage();
            if( statusMessage != null )
            {
                throw new IOException( statusMessage );
            }
        }
        return success;
    }

    /**
     * Gets available tags from new repository.
     *
     * @return the list of available tags, or an empty list if not supported.
     */
    public List<String> getAvailableTags()
    {
        // Each call to getRootFolder runs a fresh lookup against the server and may show the auth
        // dialog. The result is an empty list when there is no usable root folder or the request
        // fails.
        List<String> result = new ArrayList<String>();
        DavFolder rootFolder = getRootFolder();
        if( rootFolder != null && rootFolder.getFolder() instanceof WebdavFolderResource )
        {
            BufferedReader br = null;
            InputStream is = null;
            try
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put( "tags", "" );
                is = WebdavFolderResource.class.cast( rootFolder.getFolder() ).postForm( parameters );
                Reader r = new InputStreamReader( is, "UTF-8" );
                br = new BufferedReader( r );
                String line = null;
                // Each response line, trimmed, becomes one tag, and blank lines are added as empty
                // strings.
                while( ( line = br.readLine() ) != null )
                {
                    result.add( line.trim() );
                }
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                if( br != null )
                    try
                    {
                        br.close();
                    }
                    catch( IOException e )
                    {
                        //ignore
                    }
                if( is != null )
                    try
                    {
                        is.close();
                    }
                    catch( IOException e )
                    {
                        //ignore
                    }
            }
        }
        return result;
    }

    /**
     * Posts a "listdatasources" form to the root folder and leaves parsing to
     * DatasourceListParser. Unlike getAvailableTags it returns null, not an empty list, when there
     * is no root folder or the request fails.
     */
    public List<DatasourceModel> getListOfDatasources()
    {
        DavFolder rootFolder = getRootFolder();
        if( rootFolder != null && rootFolder.getFolder() instanceof WebdavFolderResource )
        {
            InputStream inputStream = null;
            try
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put( "listdatasources", "" );
                inputStream = WebdavFolderResource.class.cast( rootFolder.getFolder() ).postForm( parameters );
                return DatasourceListParser.getInstance().parse( inputStream );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                if( inputStream != null )
                    try
                    {
                        inputStream.close();
                    }
                    catch( IOException e )
                    {
                        //ignore
                    }
            }
        }
        return null;
    }

    /**
     * Returns the fonts that the report engine on the server can support.
     *
     * @return null, if the repository could not found
     */
    public List<FontFamily> getAvailableFonts()
    {
        // Posts a "listfonts" form to the root folder and parses the XML reply with parseFontList.
        // It returns null when there is no root folder, the request fails or the reply is not a
        // font list.
        DavFolder rootFolder = getRootFolder();
        if( rootFolder != null && rootFolder.getFolder() instanceof WebdavFolderResource )
        {
            InputStream inputStream = null;
            try
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put( "listfonts", "" );
                inputStream = WebdavFolderResource.class.cast( rootFolder.getFolder() ).postForm( parameters );
                return parseFontList( inputStream );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            finally
            {
                if( inputStream != null )
                    try
                    {
                        inputStream.close();
                    }
                    catch( IOException e )
                    {
                        //ignore
                    }
            }
        }
        return null;
    }

    private List<FontFamily> parseFontList( InputStream in )
    {
        try
        {
            List<FontFamily> list = new ArrayList<FontFamily>();
            // A character stream is handed to the parser, so the bytes are decoded as ISO-8859-1
            // and any encoding named in the XML declaration has no effect.
            Document doc = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder().parse( new InputSource( new InputStreamReader( in, "ISO-8859-1" ) ) );
            // A root element other than "Fonts" is treated as a server that cannot list fonts, and
            // the method yields null.
            if( !doc.getDocumentElement().getNodeName().equals( "Fonts" ) )
            {
                BaseUtils.error( "could not get list of fonts from repository, most likely an older repository..." );
                return null;
            }

            NodeList nl = doc.getDocumentElement().getChildNodes();
            for( int i = 0; i < nl.getLength(); i++ )
            {
                Node n = nl.item( i );
                // Only element children count. A missing attribute reads as the empty string,
                // which Boolean.valueOf turns into false, so an element with only a name gives a
                // font that is neither embedded, installed nor symbolic.
                if( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element e = (Element)n;
                    String name_xml = e.getAttribute( "name" );
                    String localized_name_xml = e.getAttribute( "localized-name" );
                    boolean embedded = Boolean.valueOf( e.getAttribute( "embedded" ) ).booleanValue();
                    boolean installed = Boolean.valueOf( e.getAttribute( "installed" ) ).booleanValue();
                    boolean symbolic = Boolean.valueOf( e.getAttribute( "symbolic" ) ).booleanValue();
                    // The localized name is passed first and the plain name second.
                    FontFamily fn = new FontFamily( localized_name_xml, name_xml );
                    fn.setEmbedded( embedded );
                    if( installed )
                    {
                        fn.setInstalledInSystem();
                    }
                    if( symbolic )
                    {
                        fn.setSymbolicFlag();
                    }
                    list.add( fn );
                }
            }
            return list;
        }
        catch( SAXException sae )
        {
            BaseUtils.printStackTrace( sae );
        }
        catch( IOException ioe )
        {
            BaseUtils.printStackTrace( ioe );
        }
        catch( ParserConfigurationException pce )
        {
            BaseUtils.printStackTrace( pce );
        }
        return null;
    }

    /**
     * Check version of repository.
     *
     * @param minMajorVersion minimum major version
     * @return true if repository supports this version, otherwise false
     * @throws IOException throws exception with corresponding result message
     */
    public boolean isValidMajorVersion( int minMajorVersion ) throws IOException
    {
        // Posts a "serverversion" form and parses the first reply line as an integer. An empty or
        // non-numeric reply leaves -1, so for example a reply "12" with a minimum of 10 gives
        // true, while an unparsable reply gives true only for a minimum of -1 or less.
        DavFolder rootFolder = getRootFolder();
        if( rootFolder == null )
            return false;
        WebdavResource resource = rootFolder.getFolder();
        if( !( resource instanceof WebdavFolderResource ) )
            return false;

        BufferedReader br = null;
        InputStream is = null;
        int majorVersion = -1;
        try
        {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put( "serverversion", "" );
            is = WebdavFolderResource.class.cast( resource ).postForm( parameters );
            Reader r = new InputStreamReader( is, "UTF-8" );
            br = new BufferedReader( r );
            String line = null;
            if( ( line = br.readLine() ) != null )
            {
                try
                {
                    majorVersion = Integer.parseInt( line.trim() );
                }
                catch( NumberFormatException e1 )
                {
                    // ignore, keep the majorVersion as it is
                }
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
            // A failed request is mapped from the resource status: 401 and 403 become localized
            // messages, and other statuses throw the server message. When that message is null,
            // execution falls through and -1 is compared against the minimum.
            int status = resource.getStatusCode();
            if( status == 401 )
            {
                throw new IOException( Msg.getMsg( "version.error.401" ) );
            }
            else if( status == 403 )
            {
                throw new IOException( Msg.getMsg( "version.error.403" ) );
            }
            else
            {
                String statusMessage = resource.getStatusMessage();
                if( statusMessage != null )
                    throw new IOException( statusMessage );
            }
        }
        finally
        {
            if( br != null )
                try
                {
                    br.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
            if( is != null )
                try
                {
                    is.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
        }
        // repository is valid if major version matches or is greater
        return majorVersion >= minMajorVersion;
    }

    /**
     * Gives access to the dialog that every connector and both certificate acceptors share.
     */
    public static CertificateAcceptionDialog getCertificateAcceptionDialog()
    {
        return certificateDialog;
    }

    /**
     * Returns the validator for HTTPS certificates.
     *
     * @return the validator or null if it could not be created.
     */
    public static HttpsCertificateValidator getHttpsCertificateValidator()
    {
        return httpsCertificateValidator;
    }

    /**
     * Set the cookie
     *
     * @param cookie the cookie.
     */
    public void setCookie( String cookie )
    {
        this.cookie = cookie;
    }

    /**
     * Get the cookie of this connection
     *
     * @return the cookie or null if there is no cookie set.
     */
    public String getCookie()
    {
        return cookie;
    }

    /**
     * Unlike reset this keeps httpUrl, so the next lookup reuses the built URL and its credentials
     * while isConnected reports false until then.
     */
    public void clear()
    {
        this.davResource = null;
    }
}
