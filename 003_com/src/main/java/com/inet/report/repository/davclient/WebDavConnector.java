package com.inet.report.repository.davclient;

import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceRegistry;
import com.inet.report.config.datasource.DatasourceModel;
import com.inet.report.config.font.FontFamily;
import com.inet.report.repository.ssl.CertificateAcceptionDialog;
import com.inet.report.repository.ssl.CertificateAcceptor;
import com.inet.report.repository.ssl.HttpsCertificateValidator;
import com.inet.report.repository.ssl.ProtocolCertificateValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpException;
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
 * A connection to a WebDav server.
 */
public class WebDavConnector {

    private String host;

    private int port;

    private String path;

    private HttpURL httpUrl;

    private String user;

    private String password;

    private WebdavResource webdavResource;

    private String cookie;

    /**
     * One dialog shared by every connector; both certificate validators below ask it, so earlier
     * user decisions apply to HTTPS and other protocols alike.
     */
    static CertificateAcceptionDialog certificateDialog = new CertificateAcceptionDialog();

    private static HttpsCertificateValidator certificateValidator;

    static {
        // init certificate dialog
        try {
            // The constructed validator is not kept in a field. Only its side effects from
            // construction matter here.
            new ProtocolCertificateValidator(new CertificateAcceptor() {

                @Override
                public boolean certificatesAccepted( Certificate[] chain, CertificateDecision decision ) {
                    // try to get a direct decision
                    Boolean direct = certificateDialog.checkCertificates( chain );
                    // A decision the dialog already knows for this chain is returned without
                    // showing any UI.
                    if( direct != null ) {
                        return direct.booleanValue();
                    }

                    // wait if no decision is known
                    if( !SwingUtilities.isEventDispatchThread() ) {
                        final AtomicBoolean out = new AtomicBoolean( false );
                        final AtomicBoolean finished = new AtomicBoolean( false );
                        SwingUtilities.invokeLater( new Runnable() {

                            public void run() {
                                // While another certificate prompt is showing, the task is queued
                                // again, so only one dialog is open at a time.
                                if( certificateDialog.isShowing() ) {
                                    SwingUtilities.invokeLater( this );
                                    return;
                                }
                                try {
                                    out.set( certificateDialog.open( chain, decision ).isCertificatesAccepted() );
                                } finally {
                                    finished.set( true );
                                }
                            }
                        } );
                        // Polls every 50 ms. An interrupt stops the wait and returns the current
                        // value of out, which is false unless the dialog has already finished.
                        while( !finished.get() ) {
                            try {
                                Thread.sleep( 50 );
                            } catch( InterruptedException e ) {
                                break;
                            }
                        }
                        return out.get();
                    }
                    return certificateDialog.open( chain, decision ).isCertificatesAccepted();
                }
            } );
        } catch( Throwable e ) {
            // A failure here is only printed. Class initialisation goes on, and the second
            // validator is still attempted.
            e.printStackTrace();
        }

        try {
            // Same decision logic as above. This instance is kept and exposed through
            // getHttpsCertificateValidator().
            certificateValidator = new HttpsCertificateValidator( new CertificateAcceptor() {

                @Override
                public boolean certificatesAccepted( Certificate[] chain, CertificateDecision decision ) {
                    // try to get a direct decision
                    Boolean direct = certificateDialog.checkCertificates( chain );
                    if( direct != null ) {
                        return direct.booleanValue();
                    }

                    // wait if no decision is known
                    if( !SwingUtilities.isEventDispatchThread() ) {
                        final AtomicBoolean out = new AtomicBoolean( false );
                        final AtomicBoolean finished = new AtomicBoolean( false );
                        SwingUtilities.invokeLater( new Runnable() {

                            public void run() {
                                if( certificateDialog.isShowing() ) {
                                    SwingUtilities.invokeLater( this );
                                    return;
                                }
                                try {
                                    out.set( certificateDialog.open( chain, decision ).isCertificatesAccepted() );
                                } finally {
                                    finished.set( true );
                                }
                            }
                        } );
                        while( !finished.get() ) {
                            try {
                                Thread.sleep( 50 );
                            } catch( InterruptedException e ) {
                                break;
                            }
                        }
                        return out.get();
                    }
                    return certificateDialog.open( chain, decision ).isCertificatesAccepted();
                }
            } );
        } catch( Throwable e ) {
            // If construction fails, certificateValidator stays null for the life of the class.
            e.printStackTrace();
        }
    }

    /**
     * Constructor.
     * 
     * @param host the host.
     * @param port the port.
     * @param path the paths.
     * @param user the user for authentication.
     * @param password password for user authentication.
     */
    public WebDavConnector( String host, int port, String path, String user, String password ) {
        this.host = host;
        this.port = port;
        // The path is stored decoded. setPath decodes too, so getPath() always returns the decoded
        // form.
        this.path = ParseUtil.decode( path );
        this.user = user;
        this.password = password;
    }

    /**
     * Constructor.
     * 
     * @param host the host.
     * @param port the port.
     * @param path the paths.
     * @param cookie a header cookie
     */
    public WebDavConnector( String host, int port, String path, String cookie ) {
        this.host = host;
        this.port = port;
        this.path = ParseUtil.decode( path );
        // Cookie-based connection: no user info is put in the URL. The cookie is sent as a request
        // header instead.
        this.user = null;
        this.password = null;
        this.cookie = cookie;
    }

    /**
     * Gets the host.
     * 
     * @return the host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the host.
     * 
     * @param host the host.
     */
    public void setHost( String host ) {
        this.host = host;
    }

    /**
     * Gets the path.
     * 
     * @return the path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path.
     * 
     * @param path the path.
     */
    public void setPath( String path ) {
        this.path = ParseUtil.decode( path );
    }

    /**
     * Gets the port.
     * 
     * @return the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port.
     * 
     * @param port the port.
     */
    public void setPort( int port ) {
        this.port = port;
    }

    /**
     * Gets a user name.
     * 
     * @return a user name.
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets a user name.
     * 
     * @param user a user name.
     */
    public void setUser( String user ) {
        this.user = user;
    }

    /**
     * Gets a password.
     * 
     * @return a password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets a password.
     * 
     * @param password a password.
     */
    public void setPassword( String password ) {
        this.password = password;
    }
    
    /**
     * Reset all caching structures
     */
    public void reset(){
        // The next ensureHttpUrl() rebuilds the URL from the current host, port, path and user.
        // The setters alone do not refresh a URL that is already cached.
        httpUrl = null;
        webdavResource = null;
    }

    private void ensureHttpUrl() {
        if( getHttpUrl() == null ) {
            String protocol = "http";
            String host = this.host;
            int index = host.indexOf( "://" );
            if( index > 0 ) {
                protocol = host.substring( 0, index );
                host = host.substring( index + 3 );
            }
            try {
                if( "https".equalsIgnoreCase( protocol ) ) {
                    this.httpUrl = new HttpsURL( host, this.port, this.path );
                } else {
                    this.httpUrl = new HttpURL( host, this.port, this.path );
                }
                // User info is added only for a non-empty user name. The password may be null.
                if( this.user != null && this.user.length() > 0 ) {
                    getHttpUrl().setUserinfo( this.user, this.password );
                }
            } catch( URIException e ) {
                // On an invalid URI, httpUrl stays null. Callers test getHttpUrl() for null.
                e.printStackTrace();
                this.httpUrl = null;
            }
        }
    }

    /**
     * @return if the resource is already connected.
     */
    public boolean isConnected() {
        // True only while a root lookup has left an existing resource cached. reset() and clear()
        // make it false.
        return webdavResource != null;
    }

    /**
     * Gets the root folder.
     * 
     * @return the root folder.
     */
    public DavFolder getRootFolder() {
        ensureHttpUrl();
        if( getHttpUrl() == null ) {
            return null;
        }

        try {
            // Cleared first, so an exception thrown by the constructor leaves the connector
            // disconnected.
            webdavResource = null;
            webdavResource = new WebDavQueryResource( getHttpUrl(), getCookie() );
            // A root that does not exist gives null and leaves the connector disconnected.
            if( !webdavResource.exists() ) {
                webdavResource = null;
                return null;
            }
            return new DavFolder( webdavResource, null, getCookie() );
        } catch( HttpException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        // HTTP and I/O failures are printed and reported only as a null result.
        return null;
    }

    /**
     * Creates the root folder.
     * 
     * @return the root folder.
     * @throws IOException if the folder does not exists or there is no connection.
     */
    public DavFolder createRootFolder() throws IOException {
        // Nothing is created on the server. A missing root ends in an IOException instead of null.
        ensureHttpUrl();
        if( getHttpUrl() == null ) {
            throw new IOException( "HTTP URL is null." );
        }
        try {
            webdavResource = null;
            webdavResource = new WebDavQueryResource( getHttpUrl(), getCookie() );
            if( !webdavResource.exists() ) {
                WebdavResource res = webdavResource;
                webdavResource = null;
                // checkResource throws with the server's status message or the underlying
                // connection error. The generic message below is used only when neither produces
                // an exception.
                checkResource( res ); // connect to throw nice errors
                throw new IOException( "Repository does not exists." );
            }
            return new DavFolder( webdavResource, null, getCookie() );
        } catch( HttpException e ) {
            e.printStackTrace();
        }
        // Reached only after an HttpException. Connecting again turns it into a more specific
        // IOException when possible.
        checkResource( null ); // connect to throw nice errors
        throw new IOException( "Repository does not exists." );
    }

    /**
     * Throws an IOExeption with the message from the server or connects to the server to throw errors.
     * 
     * @param res the webdav resource.
     */
    private void checkResource( WebdavResource res ) throws IOException {
        if( res != null ) {
            String msg = res.getStatusMessage();
            // An empty status message falls through to the direct connection attempt.
            if( msg != null && msg.length() > 0 ) {
                throw new IOException( msg );
            }
        }
        // try to connect to get the real error
        URL url = new URL( getHttpUrl().toString() );
        url.openStream().close();
    }

    /**
     * Gets the final url to the dav folder.
     * 
     * @return the url.
     */
    public String getURLString() {
        // Computed fresh on each call from the current getters, independent of the cached httpUrl.
        // The result is null if the URL cannot be built.
        try {
            String protocol = "http";
            String host = getHost();
            int index = host.indexOf( "://" );
            if( index > 0 ) {
                protocol = host.substring( 0, index );
                host = host.substring( index + 3 );
            }
            if( "https".equalsIgnoreCase( protocol ) ) {
                return new HttpsURL( host, getPort(), getPath() ).getURI();
            } else {
                return new HttpURL( host, getPort(), getPath() ).getURI();
            }
        } catch( IOException e ) {
            return null;
        }
    }

    /**
     * @return a web dav url.
     */
    public HttpURL getHttpUrl() {
        return httpUrl;
    }

    /**
     * Saves a resource by name below the path.
     * 
     * @param name the name.
     * @param content the content.
     */
    public boolean saveResource( String name, byte[] content ) throws HttpException, IOException {
        // Builds its own URL and leaves the cached one untouched.
        String protocol = "http";
        String host = this.host;
        int index = host.indexOf( "://" );
        if( index > 0 ) {
            protocol = host.substring( 0, index );
            host = host.substring( index + 3 );
        }

        HttpURL httpUrl;
        if( "https".equalsIgnoreCase( protocol ) ) {
            // The name is appended without a separator, e.g. path "/repo/" and name "a.rpt" give
            // "/repo/a.rpt".
            httpUrl = new HttpsURL( host, this.port, getPath() + name );
        } else {
            httpUrl = new HttpURL( host, this.port, getPath() + name );
        }
        if( this.user != null && this.user.length() > 0 ) {
            httpUrl.setUserinfo( this.user, this.password );
        }
        WebdavResource res = new WebdavResource( httpUrl, 1, 0 );
        if( getCookie() != null ) {
            res.addRequestHeader( "Cookie", getCookie() );
        }

        try {
            // The target may not exist yet before the PUT, so a failure while reading its
            // properties is ignored.
            res.setProperties( 0 );
        } catch( Exception e ) {
            // could not set
        }

        // A failed PUT with a null status message returns false instead of throwing.
        boolean ok = res.putMethod( content );
        if( !ok ) {
            String msg = res.getStatusMessage();
            if( msg != null ) {
                throw new IOException( msg );
            }
        }
        return ok;
    }

    /**
     * Returns the list of Tags of all Reports in the Repository. If it is not supported by the server, it returns an
     * empty list.
     * 
     * @return Returns the list of Tags of all Reports in the Repository. If it is not supported by the server, it
     *         returns an empty list.
     */
    public List<String> getAvailableTags() {
        List<String> tagList = new ArrayList<String>();
        // Every call reconnects through getRootFolder(), which replaces the cached resource.
        DavFolder root = getRootFolder();
        if( root != null && root.getFolder() instanceof WebDavQueryResource ) {
            WebDavQueryResource resource = (WebDavQueryResource)root.getFolder();
            InputStream stream = null;
            BufferedReader reader = null;
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                // The parameter name selects the server query, and its value stays empty. The
                // answer is read as one tag per line, trimmed. Blank lines become empty strings.
                params.put( "tags", "" );
                stream = resource.postQuery( params );
                InputStreamReader inputStreamReader = new InputStreamReader( stream, "UTF-8" );
                reader = new BufferedReader( inputStreamReader );
                String line = null;
                while( ( line = reader.readLine() ) != null ) {
                    tagList.add( line.trim() );
                }
            } catch( IOException e ) {
                // Any failure, including a non-2xx status, yields the tags read so far, usually an
                // empty list.
                e.printStackTrace();
                // server does not support this
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch( IOException e ) {
                        // ignore
                    }
                }
                if( stream != null ) {
                    try {
                        stream.close();
                    } catch( IOException e ) {
                        // ignore
                    }
                }
            }
        }
        return tagList;
    }

    /**
     * Returns null when there is no root or the query fails, unlike getAvailableTags, which
     * returns an empty list.
     */
    public List<DatasourceModel> getListOfDatasources() {
        DavFolder root = getRootFolder();
        if( root != null && root.getFolder() instanceof WebDavQueryResource ) {
            WebDavQueryResource resource = (WebDavQueryResource)root.getFolder();
            InputStream stream = null;
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put( "listdatasources", "" );
                stream = resource.postQuery( params );
                return DataSourceRegistry.getInstance().readDatasources( stream );
            } catch( IOException ioe ) {
                ioe.printStackTrace();
            } finally {
                if( stream != null ) {
                    try {
                        stream.close();
                    } catch( IOException e ) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Queries the server repository and retrieves all available fonts.
     * <p>
     * This method will return <code>null</code> when either no repository connection can be established, or the server
     * does not know this command.
     * </p>
     * 
     * @return list of {@link FontFamily}s available on the server. may be <code>null</code> if either no connection
     *         could be established or the server does not support getting fonts.
     */
    public List<FontFamily> getAvailableFonts() {
        DavFolder root = getRootFolder();
        if( root != null && root.getFolder() instanceof WebDavQueryResource ) {
            WebDavQueryResource resource = ( WebDavQueryResource )root.getFolder();
            InputStream stream = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put( "listfonts", "" );
                stream = resource.postQuery( params );
                return parseFonts( stream );
            } catch( IOException ioe ) {
                ioe.printStackTrace();
            } finally {
                if( stream != null ) {
                    try {
                        stream.close();
                    } catch( IOException e ) {
                        // ignore
                    }
                }
            }
        }

        return null;
    }

    /**
     * Parses all the font families listed in the repository XML response.
     * 
     * @param inputStream
     *            to parse into {@link FontFamily}s from.
     * @return parsed {@link FontFamily}s. may be null if the response is not a font list or could not be parsed.
     */
    private List<FontFamily> parseFonts( InputStream inputStream ) {
        try {
            List<FontFamily> result = new ArrayList<>();
            DocumentBuilderFactory factory = BaseUtils.newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A Reader is passed, so the bytes are decoded as ISO-8859-1 whatever the XML
            // declaration says.
            Document doc = builder.parse( new InputSource( new InputStreamReader( inputStream, "ISO-8859-1" ) ) );

            // Any root element other than "Fonts" is taken as a server without font support, and
            // null is returned.
            if( !doc.getDocumentElement().getNodeName().equals( "Fonts" ) ) {
                BaseUtils.error( "could not get list of fonts from repository, most likely an older repository..." );
                return null;
            }

            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for( int i = 0 ; i < nodes.getLength() ; i++ ) {
                Node node = nodes.item( i );
                // Text and whitespace nodes between the entries are skipped.
                if( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element e = ( Element )node;
                    String name = e.getAttribute( "name" );
                    String localizedName = e.getAttribute( "localized-name" );
                    // Boolean.valueOf gives true only for "true" in any case. A missing attribute
                    // yields "" and so false.
                    boolean embedded = Boolean.valueOf( e.getAttribute( "embedded" ) );
                    boolean installed = Boolean.valueOf( e.getAttribute( "installed" ) );
                    boolean symbolic = Boolean.valueOf( e.getAttribute( "symbolic" ) );
                    // The localized name is passed first and the internal name second.
                    FontFamily fontFamily = new FontFamily( localizedName, name );
                    fontFamily.setEmbedded( embedded );
                    if( installed ) {
                        fontFamily.setInstalledInSystem();
                    }
                    if( symbolic ) {
                        fontFamily.setSymbolicFlag();
                    }
                    result.add( fontFamily );
                }
            }

            return result;
        } catch( SAXException e ) {
            BaseUtils.printStackTrace( e );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        } catch( ParserConfigurationException pce ) {
            BaseUtils.printStackTrace( pce );
        }
        return null;
    }

    /**
     * Determines if the current repository is at a least provided version. For example, if the incoming parameter
     * is <code>4</code>, will return true if the version of the server is 4 or higher.
     * 
     * @param majorVersion
     *            to compare with the version of the current repository.
     * @return <code>true</code> if the version is equal to or higher than provided value. <code>false</code>
     *         otherwise and if no connection is possible.
     */
    public boolean isValidMajorVersion( int majorVersion ) {
        DavFolder root = getRootFolder();
        // Stays -1 when the answer is missing or not a number. Then only a majorVersion of -1 or
        // lower yields true.
        int releaseNumber = -1;

        if( root == null ) {
            return false;
        }

        WebdavResource res = root.getFolder();
        if( !( res instanceof WebDavQueryResource ) ) {
            return false;
        }

        WebDavQueryResource resource = ( WebDavQueryResource )res;
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put( "serverversion", "" );
            stream = resource.postQuery( params );
            InputStreamReader inputStreamReader = new InputStreamReader( stream, "UTF-8" );
            reader = new BufferedReader( inputStreamReader );
            String line = null;
            // Only the first response line is read.
            if( ( line = reader.readLine() ) != null ) {
                try {
                    releaseNumber = Integer.parseInt( line.trim() );
                } catch( NumberFormatException nfe ) {
                    // ignore this
                }
            }
        } catch( IOException ioe ) {
            ioe.printStackTrace();
        } finally {
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException e ) {
                    // ignore
                }
            }
            if( stream != null ) {
                try {
                    stream.close();
                } catch( IOException e ) {
                    // ignore
                }
            }
        }

        return releaseNumber >= majorVersion;
    }

    /**
     * Get the certificate ui helper
     * 
     * @return the helper
     */
    public static CertificateAcceptionDialog getCertificateAcceptionDialog() {
        return certificateDialog;
    }

    /**
     * The certificate validator used for this connect
     * 
     * @return the validator
     */
    public static HttpsCertificateValidator getHttpsCertificateValidator() {
        return certificateValidator;
    }

    public void setCookie( String cookie ) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Drops only the cached resource and keeps the cached URL, unlike reset().
     */
    public void clear() {
        webdavResource = null;
    }

}
