/*
 * Presents a WebDAV folder below a repository root as a chooser folder, wrapping a DavFolder and
 * the connector used to create resources in it. Listings wrap each child DavResource in a
 * WebDavFile and each child DavFolder in a new WebDavFolder with this object as parent. The
 * wrappers thus form a parent chain that leads up to a WebDavRootFolder. The relative path is
 * fixed at construction from that chain, while absolute paths and equality come from the folder's
 * HTTP URL. A state number set from outside drives the icon, and clearCache resets it together
 * with the DavFolder's cached contents.
 */
package com.inet.report.filechooser.model.webdav;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.FolderChangedListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.utils.FileChooserIcons;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.VirtualDavResource;
import com.inet.report.repository.davclient.WebDavConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.httpclient.HttpException;

/**
 * The webdav folder of the file chooser
 */
public class WebDavFolder implements IFolder {

    /**
     * Wrapped remote folder; every listing, lookup and change is passed on to it.
     */
    private final DavFolder folder;

    private final IFolder parent;

    private final WebDavConnector connector;

    /**
     * Slash-separated path from just below the root down to this folder, fixed in the constructor.
     */
    private String path;

    private final WebDavLocation location;

    /**
     * Display state set through setState: 2 shows the loading icon, 1 a disabled icon, and other
     * values the normal icon.
     */
    private int state;

    /**
     * parent must already be assigned before the walk, since it starts from this.getParent(). The
     * names of all ancestors except the repository root are prepended. Example: root, folder a,
     * folder b: constructing b gives "b", then "a/b", skips the root, and ends as "/a/b" with no
     * trailing slash.
     */
    public WebDavFolder( DavFolder folder, IFolder parent, WebDavConnector connector, WebDavLocation location ) {
        this.folder = folder;
        this.parent = parent;
        this.connector = connector;
        this.location = location;
        path = folder.getName();
        IFolder current = this;
        while( current.getParent() != null ) {
            current = current.getParent();
            if( !( current instanceof WebDavRootFolder ) ) {
                path = current.getName() + "/" + path;
            }
        }
        path = "/" + path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILocation getLocation() {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        // Virtual and all-users folders show a localized text instead of their remote name, and
        // the virtual check comes first.
        if( isVirtual() ) {
            return Msg.getMsg( "folder.virtual.displayname" );
        }
        if( isAllUsers() ) {
            return Msg.getMsg( "folder.allusers.displayname" );
        }
        return folder.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRights() {
        return folder.getPermission();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IFile> getFiles() {
        List<IFile> ret = new ArrayList<IFile>();
        // A null listing yields an empty list. Each call builds fresh wrapper objects, so callers
        // can compare them only through equals, not by identity.
        List<DavResource> files = folder.getResources();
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
        // Child folders get this object as parent and share its connector and location, so their
        // relative paths extend this one.
        List<DavFolder> folders = folder.getFolders();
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
    public Icon getIcon( boolean expanded, boolean leaf ) {
        // In state 2 the loading icon replaces every other choice.
        switch( state ) {
            case 2:
                return ICON_LOADING;
            default:
                Icon ret = null;

                if( isAllUsers() ) {
                    ret = FileChooserIcons.allUsersIcon;
                } else if( isVirtual() && getParent() != null && !getParent().isVirtual() ) {
                    ret = FileChooserIcons.virtualIcon;
                }

                if( ret == null ) {
                    // Open or closed folder icon, depending on whether the tree node is expanded.
                    if( expanded ) {
                        ret = FileChooserIcons.getIcon( "folder_open_16.png" );
                    } else {
                        ret = FileChooserIcons.getIcon( "folder_close_16.png" );
                    }
                }
                // state 1 shows the icon disabled
                if( state == 1 && ret != null ) {
                    ret = FileChooserIcons.toDisabledIcon( ret );
                }
                return ret;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getName()
     */
    @Override
    public String getName() {
        return folder.getFolder().getName();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getParent()
     */
    @Override
    public IFolder getParent() {
        return parent;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        String path = folder.getFolder().getHttpURL().toString();
        if( !path.endsWith( "/" ) ) {
            path += "/";
        }
        return path;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFile#getRelativePath()
     */
    @Override
    public String getRelativePath() {
        return path;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#clearCache()
     */
    @Override
    public synchronized void clearCache() {
        // Also sets the state back to 0, so the icon returns to its normal form, and drops the
        // DavFolder's cached contents.
        setState( 0 );
        folder.clearCache();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#isInitialzed()
     */
    @Override
    public boolean isInitialzed() {
        // Always reports true; only WebDavRootFolder ties initialization to a connection and
        // version check.
        return true;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof WebDavFolder ) {
            // Two wrappers are equal when their slash-terminated URLs match, whichever parent
            // object created them.
            return getAbsolutePath().equals( ( (WebDavFolder)obj ).getAbsolutePath() );
        }
        return super.equals( obj );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#setState(int)
     */
    @Override
    public void setState( int state ) {
        this.state = state;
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
     * @see com.inet.report.filechooser.model.IFile#getRoot()
     */
    @Override
    public IFolder getRoot() {
        // Walks the parent chain up to the object that has no parent, which for folders built by
        // this package is a WebDavRootFolder.
        IFolder parent = this;
        while( parent.getParent() != null ) {
            parent = parent.getParent();
        }
        return parent;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#createFile(java.lang.String, java.io.InputStream)
     */
    @Override
    public IFile createFile( String fileName, InputStream file ) throws IllegalArgumentException, IOException {
        // Name and content are both required. A failed HTTP request, a null result, or a resource
        // that does not exist afterwards are all reported as IOException.
        if( fileName == null || file == null ) {
            throw new IllegalArgumentException( "Name or content have not to be null" );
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
        // The caller's stream is closed here once the resource exists on the server.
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
        // A folder that already exists under this name is rejected with IllegalArgumentException
        // before any create request is sent.
        DavFolder createFolder = folder.getFolder( folderName );
        if( createFolder != null && createFolder.exists() ) {
            throw new IllegalArgumentException( "Folder with the name '" + folderName + "' already exists" );
        }

        if( !folder.createFolder( folderName ) ) {
            throw new IOException( "Folder with name '" + folderName + "' could not be created" );
        }
        // The cached listing is dropped before the new folder is looked up again by name.
        folder.clearCache();
        createFolder = folder.getFolder( folderName );
        return new WebDavFolder( createFolder, this, connector, location );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#getFolder(java.lang.String)
     */
    @Override
    public IFolder getFolder( String name ) {
        // Returns null for a name that is unknown or whose folder does not exist; otherwise
        // returns a fresh wrapper with this object as parent.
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
        // Same null rule as getFolder, applied to a file resource.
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
        return folder.delete();
    }

    /**
     * @return the connector
     */
    public WebDavConnector getConnector() {
        return connector;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.filechooser.model.IFolder#exists()
     */
    @Override
    public boolean exists() {
        return folder.exists();
    }

    @Override
    public boolean isVirtual() {
        // Only a VirtualDavResource can be virtual; any other resource counts as a normal folder.
        if( folder != null && folder.getFolder() instanceof VirtualDavResource ) {
            return ( (VirtualDavResource)folder.getFolder() ).isVirtual();
        }
        return false;
    }

    @Override
    public boolean isAllUsers() {
        // As with isVirtual, only a VirtualDavResource can report all users.
        if( folder != null && folder.getFolder() instanceof VirtualDavResource ) {
            return ( (VirtualDavResource)folder.getFolder() ).isAllUsers();
        }
        return false;
    }
}
