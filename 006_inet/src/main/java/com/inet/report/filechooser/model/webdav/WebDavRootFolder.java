/*
 * Presents the top of one WebDAV repository as a chooser folder, built on a WebDavConnector rather
 * than a DavFolder. Before listing, lookup, rename, reading rights or handing out its DavFolder,
 * it checks once whether the server's major version is valid and caches the answer. While the
 * version is invalid these calls give empty lists, null, false or zero rights. Child folders and
 * files are wrapped with this object as parent, so it ends their parent chains and supplies the
 * "/" base of their paths. State, error text and display name are set from outside, the name by
 * WebDavLocation, and clearCache resets state, version check and cached rights.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.model.FolderChangedListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.utils.FileChooserIcons;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.httpclient.HttpException;

/**
 * The root folder of a webdav repository in the file chooser
 */
public class WebDavRootFolder implements IFolder {

    private final WebDavConnector connector;

    private final WebDavLocation location;

    /**
     * Result of the version check: null means not yet checked, and clearCache sets it back to
     * null.
     */
    private Boolean versionValid = null;

    private int state;

    /**
     * Rights read from the root DavFolder; -1 means not yet read.
     */
    private int cachedRights = -1;

    /**
     * Error message set through setError; every setState call clears it again.
     */
    private String error;

    /**
     * Name set by the location; while it is null, getDisplayName derives one from the connector.
     */
    private String displayName = null;

    public WebDavRootFolder( WebDavConnector connector, WebDavLocation location ) {
        this.connector = connector;
        this.location = location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILocation getLocation() {
        return location;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        if( displayName != null ) {
            return displayName;
        }
        // The fallback name is the host plus the port, leaving the port out when it is not
        // positive or is 80 or 443. Example: host "srv" with port 8080 gives "srv:8080", and with
        // port 443 just "srv".
        String displayName = connector.getHost();
        int port = connector.getPort();
        if( port > 0 && port != 80 && port != 443 ) {
            displayName += ":" + port;
        }
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRights() {
        checkMajorVersion();
        // Without a valid version no rights are granted.
        if( versionValid == null || !versionValid ) {
            return 0;
        }
        if( cachedRights != -1 ) {
            return cachedRights;
        }
        // If the connector has no root folder the value stays -1, that is what gets returned, and
        // the next call tries again.
        DavFolder folder = connector.getRootFolder();
        if( folder != null ) {
            cachedRights = folder.getPermission();
        }
        return cachedRights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IFile> getFiles() {
        List<IFile> ret = new ArrayList<IFile>();
        // An invalid version or a missing root folder gives an empty list rather than an
        // exception.
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return ret;
        }
        DavFolder rootFolder = connector.getRootFolder();
        if( rootFolder == null ) {
            return ret;
        }
        List<DavResource> files = rootFolder.getResources();
        if( files != null ) {
            for( DavResource davResource : files ) {
                ret.add( new WebDavFile( davResource, this, location ) );
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IFolder> getFolders() {
        List<IFolder> ret = new ArrayList<IFolder>();
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return ret;
        }
        DavFolder rootFolder = connector.getRootFolder();
        if( rootFolder == null ) {
            return ret;
        }
        List<DavFolder> folders = rootFolder.getFolders();
        if( folders != null ) {
            for( DavFolder davFolder : folders ) {
                ret.add( new WebDavFolder( davFolder, this, connector, location ) );
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getIcon( boolean selected, boolean focused ) {
        // Maps the state to an icon: 0 and 3 give the repository icon, 1 and 5 its disabled form,
        // 2 the loading icon, 4 the error icon, and any other value null.
        switch( state ) {
            case 0:
                return ICON_REPOSITORY;
            case 1:
            case 5:
                return FileChooserIcons.toDisabledIcon( ICON_REPOSITORY );
            case 2:
                return ICON_LOADING;
            case 3:
                return ICON_REPOSITORY;
            case 4:
                return ICON_ERROR;
            default:
                return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getName()
     */
    @Override
    public String getName() {
        // The name is the connector's host; getParent below returns null because this is the top
        // of the tree.
        return connector.getHost();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getParent()
     */
    @Override
    public IFolder getParent() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        String url = connector.getURLString();
        if( !url.endsWith( "/" ) ) {
            url += "/";
        }
        return url;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getRelativePath()
     */
    @Override
    public String getRelativePath() {
        // Children build their paths without the root's name, so the root itself is simply "/".
        return "/";
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#clearCache()
     */
    @Override
    public synchronized void clearCache() {
        // Resetting versionValid and cachedRights makes the next call query the connector again,
        // and setState also clears the error text.
        setState( 0 );
        versionValid = null;
        cachedRights = -1;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#isInitialzed()
     */
    @Override
    public boolean isInitialzed() {
        // Without a connection it returns false without running the version check at all.
        if( !connector.isConnected() ) {
            return false;
        }
        checkMajorVersion();
        return versionValid != null && versionValid;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#setState(int)
     */
    @Override
    public void setState( int state ) {
        this.state = state;
        // Any earlier error is dropped on each state change, so setError has to come after
        // setState for its message to stay.
        error = null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#getState()
     */
    @Override
    public int getState() {
        return state;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#createFile(java.lang.String, java.io.InputStream)
     */
    @Override
    public IFile createFile( String fileName, InputStream file ) throws IllegalArgumentException, IOException {
        if( fileName == null || file == null ) {
            throw new IllegalArgumentException( "Name or content have not to be null" );
        }
        // Unlike the lookups, creation runs no version check; only a missing root folder is
        // rejected, as not connected.
        DavFolder folder = connector.getRootFolder();
        if( folder == null ) {
            throw new IOException( "Repository is not connected" );
        }
        DavResource resource = null;
        try {
            resource = folder.createResource( fileName, file, connector );
        } catch( HttpException e1 ) {
            throw new IOException( "File with name '" + fileName + "' could not be created" );
        }
        if( resource == null || !resource.exists() ) {
            throw new IOException( "File with name '" + fileName + "' could not be created" );
        }
        // The caller's stream is closed only after the resource exists on the server.
        file.close();
        return new WebDavFile( resource, this, location );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#createFolder(java.lang.String)
     */
    @Override
    public IFolder createFolder( String folderName ) throws IllegalArgumentException, IOException {
        if( folderName == null ) {
            throw new IllegalArgumentException( "Name have not to be null" );
        }
        DavFolder folder = connector.getRootFolder();
        if( folder == null ) {
            throw new IOException( "Repository is not connected" );
        }
        DavFolder createFolder = folder.getFolder( folderName );
        // A folder that already exists under this name is rejected before any create request is
        // sent.
        if( createFolder != null && createFolder.exists() ) {
            throw new IllegalArgumentException( "Folder with the name '" + folderName + "' already exists" );
        }
        if( !folder.createFolder( folderName ) ) {
            throw new IOException( "Folder with name '" + folderName + "' could not be created" );
        }
        // Drops the root folder's cached listing before looking the new folder up again by name.
        folder.clearCache();
        createFolder = folder.getFolder( folderName );
        return new WebDavFolder( createFolder, this, connector, location );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getRoot()
     */
    @Override
    public IFolder getRoot() {
        // getParent is always null, so this returns this object itself.
        IFolder parent = this;
        while( parent.getParent() != null ) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * @return the connector
     */
    public WebDavConnector getConnector() {
        return connector;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#getFolder(java.lang.String)
     */
    @Override
    public IFolder getFolder( String name ) {
        // Returns null when the version is invalid, no root folder is available, or no existing
        // folder has that name.
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return null;
        }
        DavFolder folder = connector.getRootFolder();
        if( folder == null ) {
            return null;
        }
        DavFolder createFolder = folder.getFolder( name );
        if( createFolder != null && createFolder.exists() ) {
            return new WebDavFolder( createFolder, this, connector, location );
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#getFile(java.lang.String)
     */
    @Override
    public IFile getFile( String name ) {
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return null;
        }
        DavFolder folder = connector.getRootFolder();
        if( folder == null ) {
            return null;
        }
        DavResource resource = folder.getResource( name );
        if( resource != null && resource.exists() ) {
            return new WebDavFile( resource, this, location );
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#rename(java.lang.String)
     */
    @Override
    public boolean rename( String newName ) {
        // Renames the connector's root DavFolder, giving false while the version is invalid or no
        // root folder exists.
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return false;
        }
        DavFolder folder = connector.getRootFolder();
        if( folder == null ) {
            return false;
        }
        return folder.rename( newName );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#setFolderChangedListener(com.inet.report.filechooser.model.
     * FolderChangedListener)
     */
    @Override
    public void setFolderChangedListener( FolderChangedListener folderChangedListener ) {
        // the listener is not used
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#delete()
     */
    @Override
    public boolean delete() {
        // The repository root is never deleted through this model.
        return false;
    }

    /**
     * @return folder of the webdav protocol for this root folder
     */
    public DavFolder getDavFolder() {
        // Null while the version check fails; otherwise the connector's current root folder.
        checkMajorVersion();
        if( versionValid == null || !versionValid ) {
            return null;
        }
        return connector.getRootFolder();
    }

    /**
     * @return list of all tags that are available at this folder
     */
    public List<String> getAvailableTags() {
        List<String> ret = new ArrayList<String>();
        // Copies the connector's tags into a new list, so the caller may change the result.
        ret.addAll( connector.getAvailableTags() );
        return ret;
    }

    /**
     * Checks once whether the repository has a valid major version; a failed check counts as invalid.
     */
    private void checkMajorVersion() {
        // The answer is kept until clearCache, so the connector is asked again only after that.
        if( versionValid == null ) {
            try {
                versionValid = Boolean.valueOf( connector.isValidMajorVersion( 12 ) );
            } catch( IOException e ) {
                versionValid = Boolean.FALSE;
            }
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof WebDavRootFolder ) {
            WebDavRootFolder root = (WebDavRootFolder)obj;
            // Two roots are equal when their connectors are equal, whatever their display names or
            // states.
            return connector.equals( root.getConnector() );
        }
        return super.equals( obj );
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * @param error the error message
     */
    public void setError( String error ) {
        this.error = error;
    }

    /**
     * @return the error message or null
     */
    public String getError() {
        return error;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#exists()
     */
    @Override
    public boolean exists() {
        // Existence means the connector is connected; no root folder is requested.
        return connector.isConnected();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public boolean isAllUsers() {
        return false;
    }
}
