package com.inet.report.repository.davclient;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;

public class WebDavUtils {

    /**
     * One global lock around all WebDAV calls in this class, so requests from different threads
     * never run at the same time.
     */
    public static final Object SYNC_OBJECT = new Object();

    /**
     * Gets the child folders of a folder.
     * 
     * @param rootFolder the folder.
     * @param cookie an optional cookie header
     * @return the child folders.
     */
    public static List<WebdavResource> getFolders( WebdavResource rootFolder, String cookie ) {
        List<WebdavResource> folderList = new ArrayList<WebdavResource>();
        // A null folder gives an empty list, not an exception.
        if( rootFolder == null ) {
            return folderList;
        }
        try {
            synchronized( SYNC_OBJECT ) {
                WebdavResources resources = rootFolder.getChildResources();
                if( resources != null ) {
                    Enumeration<?> enumer = resources.getResources();
                    if( enumer != null ) {
                        while( enumer.hasMoreElements() ) {
                            Object nextElem = enumer.nextElement();
                            if( nextElem instanceof WebdavResource ) {
                                WebdavResource res = (WebdavResource)nextElem;
                                // Only collections are kept. The cookie is added to each returned
                                // child, so later requests on it carry it.
                                if( res.isCollection() ) {
                                    if( cookie != null ) {
                                        res.addRequestHeader( "Cookie", cookie );
                                    }
                                    folderList.add( (WebdavResource)nextElem );
                                }
                            }
                        }
                    }
                }
            }
        } catch( HttpException e ) {
            // no folders
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return folderList;
    }

    /**
     * Gets the child resources of a folder that are not folders.
     * 
     * @param rootFolder the folder.
     * @param cookie an optional cookie header
     * @return the child resources.
     */
    public static List<WebdavResource> getResources( WebdavResource rootFolder, String cookie ) {
        List<WebdavResource> rptResources = new ArrayList<WebdavResource>();
        if( rootFolder == null ) {
            return rptResources;
        }
        try {
            synchronized( SYNC_OBJECT ) {
                WebdavResources resources = rootFolder.getChildResources();
                if( resources != null ) {
                    Enumeration<?> enumer = resources.getResources();
                    if( enumer != null ) {
                        while( enumer.hasMoreElements() ) {
                            Object nextElem = enumer.nextElement();
                            if( nextElem instanceof WebdavResource ) {
                                WebdavResource res = (WebdavResource)nextElem;
                                // Only non-collections are kept. The cookie is added to each
                                // returned child, as in getFolders.
                                if( !res.isCollection() ) {
                                    if( cookie != null ) {
                                        res.addRequestHeader( "Cookie", cookie );
                                    }
                                    rptResources.add( res );
                                }
                            }
                        }
                    }
                }
            }
        } catch( HttpException e ) {
            // no resources
        } catch( IOException e ) {
            e.printStackTrace();
        }

        return rptResources;
    }

    /**
     * Gets a resource from the resource by name.
     * 
     * @param folder the folder.
     * @param name the name.
     * @return the resource if found.
     * @throws HttpException http errors
     * @throws IOException all other errors
     */
    public static WebdavResource getResource( WebdavResource folder, String name ) throws HttpException, IOException {
        synchronized( SYNC_OBJECT ) {
            // Returns whatever the child set holds for the name, possibly null.
            return folder.getChildResources().getResource( name );
        }
    }

    /**
     * Gets a resource by name relative to the connection.
     * 
     * @param con the connection.
     * @param name the name.
     * @return the resource.
     * @throws HttpException http errors
     * @throws IOException all other errors
     */
    public static DavResource getResource( WebDavConnector con, String name ) throws HttpException, IOException {
        synchronized( SYNC_OBJECT ) {
            // Called for its side effect of building the connection's cached URL. The folder
            // itself is not used.
            con.getRootFolder();
            HttpURL url = con.getHttpUrl();

            // A default port becomes -1, so no explicit port is written, e.g. https on 443 or http
            // on 80.
            int port = url.getPort();
            if( port == 443 && url instanceof HttpsURL ) {
                port = -1;
            } else if( port == 80 && !( url instanceof HttpsURL ) ) {
                port = -1;
            }

            HttpURL resUrl;
            if( url instanceof HttpsURL ) {
                // The name is appended directly to the root path, so it must not repeat the root
                // path.
                resUrl = new HttpsURL( url.getHost(), port, url.getPath() + name );
            } else {
                resUrl = new HttpURL( url.getHost(), port, url.getPath() + name );
            }

            // Credentials are carried over from the connection URL only when a user is set.
            if( url.getUser() != null && url.getUser().length() > 0 ) {
                resUrl.setUserinfo( url.getUser(), url.getPassword() );
            }
            WebdavResource res = new WebdavResource( resUrl, 1, 0 );

            if( con.getCookie() != null ) {
                res.addRequestHeader( "Cookie", con.getCookie() );
            }
            try {
                // A missing target is expected, e.g. before createResource. Failures are ignored.
                res.setProperties( 0 );
            } catch( Exception e ) {
                // could not set
            }

            return new DavResource( res, null );
        }
    }

    /**
     * Gets a resource by url.
     * 
     * @param con the connection, may be null.
     * @param url the url.
     * @return the resource.
     * @throws HttpException http errors
     * @throws IOException all other errors
     */
    public static DavResource getResource( WebDavConnector con, URL url ) throws HttpException, IOException {
        if( con == null ) {
            return getResource( url, null );
        }
        // A URL under the connection's base becomes a relative name and uses the connection's
        // credentials and cookie. Any other URL is opened with no headers at all.
        String serverPath = con.getURLString();
        String resPath = url.toString();
        if( resPath.startsWith( serverPath ) ) {
            return getResource( con, URLDecoder.decode( resPath.substring( serverPath.length() ), "UTF-8" ) );
        }
        return getResource( url, null );
    }

    /**
     * Gets a resource by url.
     * 
     * @param url the url.
     * @param header optional request headers.
     * @return the resource.
     * @throws HttpException http errors
     * @throws IOException all other errors
     */
    public static DavResource getResource( URL url, Map<String, String> header ) throws HttpException, IOException {
        synchronized( SYNC_OBJECT ) {
            // Decoded, e.g. "a%20b" becomes "a b", to match the decoded paths used by the
            // connector.
            String path = URLDecoder.decode( url.getPath(), "UTF-8" );
            HttpURL httpURL;

            if( "https".equals( url.getProtocol() ) ) {
                httpURL = new HttpsURL( url.getHost(), url.getPort(), path );
            } else {
                httpURL = new HttpURL( url.getHost(), url.getPort(), path );
            }

            WebdavResource res = new WebdavResource( httpURL, 1, 0 );
            if( header != null ) {
                for( Map.Entry<String, String> entry : header.entrySet() ) {
                    // Entries with a null key or value are skipped.
                    if( entry.getKey() != null && entry.getValue() != null ) {
                        res.addRequestHeader( entry.getKey(), entry.getValue() );
                    }
                }
            }

            try {
                res.setProperties( 0 );
            } catch( Exception e ) {
                // could not set
            }

            return new DavResource( res, null );
        }
    }

    /**
     * Creates a new resource.
     * 
     * @param con the connection.
     * @param name the name.
     * @param data the data.
     * @return the created resource.
     * @throws HttpException any http problem
     * @throws IOException any other IO problem
     */
    public static DavResource createResource( WebDavConnector con, String name, byte[] data )
            throws HttpException, IOException {
        // Looked up before taking the lock. getResource takes the same lock itself.
        DavResource resource = getResource( con, name );
        synchronized( SYNC_OBJECT ) {
            // Every resource created here is stored with this fixed content type.
            resource.getResource().setContentType( "application/crystalclear" );
            boolean ok = resource.getResource().putMethod( data );
            // A failed PUT returns null without an exception.
            if( !ok ) {
                return null;
            }
            if( resource.getResource() != null ) {
                // Reloads the properties so the returned resource reflects the stored state.
                resource.getResource().setProperties( 1 );
            }
            return resource;
        }
    }

    /**
     * Creates a new resource.
     * 
     * @param url the url to the resource
     * @param cookie a optional cookie header
     * @param data the data.
     * @return the created resource.
     * @throws HttpException any http problem
     * @throws IOException any other IO problem
     */
    public static DavResource createResource( URL url, String cookie, byte[] data )
            throws HttpException, IOException {
        Map<String, String> header = new HashMap<String, String>();
        if( cookie != null ) {
            header.put( "Cookie", cookie );
        }
        DavResource resource = getResource( url, header );
        synchronized( SYNC_OBJECT ) {
            resource.getResource().setContentType( "application/crystalclear" );
            boolean ok = resource.getResource().putMethod( data );
            if( !ok ) {
                return null;
            }
            if( resource.getResource() != null ) {
                resource.getResource().setProperties( 1 );
            }
            return resource;
        }
    }

    /**
     * Turns the simple class name into words and appends the message. For example,
     * FileNotFoundException("x") becomes "File Not Found: x". For IOException and
     * IllegalStateException, only the message is returned. An empty message yields just the words.
     */
    public static String throwable2Message( Throwable e ) {
        String name = e.getClass().getName();
        int index = name.lastIndexOf( '.' ); // remove the package name
        if( index >= 0 ) {
            name = name.substring( index + 1 );
        }
        StringBuilder sb = new StringBuilder();
        if( !( name.equals( "IOException" ) || name.equals( "IllegalStateException" ) ) ) {
            // Splits at each lower-to-upper case boundary. A trailing "Exception" word is dropped
            // unless it is the only word, so a plain Exception keeps "Exception".
            for( String cutterResult : name.split( "(?<=[a-z])(?=[A-Z])" ) ) {
                if( cutterResult.equals( "Exception" ) && sb.length() > 0 ) {
                    continue;
                }
                if( sb.length() > 0 ) {
                    sb.append( ' ' );
                }
                sb.append( cutterResult );
            }
        }
        String msg = e.getLocalizedMessage();
        if( msg != null && msg.length() > 0 ) {
            if( sb.length() > 0 ) {
                sb.append( ':' );
                sb.append( ' ' );
            }
            sb.append( msg );
        }

        return sb.toString();
    }
}
