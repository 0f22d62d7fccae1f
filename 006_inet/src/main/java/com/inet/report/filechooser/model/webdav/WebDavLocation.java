/*
 * Builds and caches the repository roots shown under the remote location of the chooser, one
 * WebDavRootFolder per kept WebDavConnector. getRoots drops connectors that repeat the URL of a
 * connector holding a cookie, gives each root a short display name, and sorts the result.
 * clearCache discards the list so that the next call builds it again.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.repository.davclient.WebDavConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * The location of the webdav repository in the file chooser
 */
public class WebDavLocation implements ILocation {

    private final List<WebDavConnector> connectors;

    /**
     * Cached result of getRoots; null until first built and again after clearCache.
     */
    private List<IFolder> roots;

    public WebDavLocation( List<WebDavConnector> connectors ) {
        this.connectors = connectors;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.ILocation#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return Msg.getMsg( "location.remote.displayname" );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.ILocation#getIcon(boolean, boolean)
     */
    @Override
    public Icon getIcon( boolean expanded, boolean leaf ) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.ILocation#getRoots()
     */
    @Override
    public List<IFolder> getRoots() {
        if( roots != null ) {
            return roots;
        }
        List<IFolder> ret = new ArrayList<IFolder>();
        // The first connector holding a cookie, if there is one, wins over other connectors with
        // the same URL string.
        WebDavConnector oneConnector = null;
        for( WebDavConnector con : connectors ) {
            if( con.getCookie() != null ) {
                oneConnector = con;
                break;
            }
        }
        // When no connector has a cookie, every connector gets a root. Otherwise a connector with
        // the same URL string as the cookie connector is kept only if it equals that connector.
        for( WebDavConnector con : connectors ) {
            String oneUrl = oneConnector == null ? null : oneConnector.getURLString();
            // skip other connectors with the same url as the connector that has a cookie
            if( oneConnector == null || oneUrl == null || !oneUrl.equals( con.getURLString() )
                    || oneConnector.equals( con ) ) {
                ret.add( new WebDavRootFolder( con, this ) );
            }
        }

        for( IFolder dav : ret ) {
            WebDavRootFolder webDav = (WebDavRootFolder)dav;
            // A root is named by its host alone when no other root shares that host, compared
            // case-insensitively; otherwise it is named by its full URL string.
            String host = webDav.getConnector().getHost();
            boolean unique = true;
            for( IFolder dav2 : ret ) {
                WebDavRootFolder webDav2 = (WebDavRootFolder)dav2;
                if( webDav2 != webDav && host.equalsIgnoreCase( webDav2.getConnector().getHost() ) ) {
                    unique = false;
                    break;
                }
            }
            String displayName = webDav.getConnector().getURLString();
            if( unique ) {
                displayName = webDav.getConnector().getHost();
            }
            if( displayName.endsWith( "/repository" ) ) {
                displayName = displayName.substring( 0, displayName.length() - 11 );
            }
            webDav.setDisplayName( displayName );

        }
        Collections.sort( ret, IFolder.FOLDER_COMPARATOR );
        roots = ret;
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.ILocation#clearCache()
     */
    @Override
    public void clearCache() {
        roots = null;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

}
