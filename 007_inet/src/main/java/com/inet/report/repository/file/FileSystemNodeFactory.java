/*
 * Creates the folder and resource objects of the file-system repository, each bound to one parent
 * folder and sharing one change listener. Every new folder gets its own factory whose parent is
 * that folder, so nodes created through a folder become its children. Permissions are looked up
 * once per factory and then cached.
 */
package com.inet.report.repository.file;

import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.FolderFactory;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;

/**
 * Factory that creates file system based folders and resources below a parent folder.
 * 
 */
public class FileSystemNodeFactory implements FolderFactory
{
    /**
     * Not final because createFolder sets it after construction, so it can refer to the folder the
     * factory itself serves.
     */
    private AbstractFolder parentFolder;

    private final CCResourceChangeListener changeListener;

    private FolderPermissions           permissions;

    /**
     * Creates a new instance of this.
     * 
     * @param parent the parent element of this factory. Needed for creation of child {@link AbstractFolder} and
     *            {@link AbstractResource} elements.
     * @param changeListener listener
     */
    public FileSystemNodeFactory( AbstractFolder parent, CCResourceChangeListener changeListener )
    {
        this.parentFolder = parent;
        this.changeListener = changeListener;
    }

    @Override
    public CCResource createResource( String name )
    {
        // With no parent folder, the resource gets a null location.
        return new AbstractResource( parentFolder, changeListener,
                                     new FileResource2( parentFolder == null ? null : parentFolder.getLocation(), name ) );
    }


    @Override
    public AbstractFolder createFolder( URI location )
    {
        // The child factory starts without a parent because the folder it belongs to does not
        // exist yet; the assignment after the folder is built closes the loop, making that folder
        // the parent of everything its own FileSystemFolder creates.
        FileSystemNodeFactory factory = new FileSystemNodeFactory( null, changeListener );
        AbstractFolder folder = new AbstractFolder( parentFolder, changeListener, new FileSystemFolder( factory, location ) );
        factory.parentFolder = folder;
        return folder;
    }


    @Override
    public FolderPermissions getPermissions()
    {
        // Cached after the first lookup with a parent; stays null while there is no parent folder.
        if( permissions == null && parentFolder != null )
        {
            permissions = FolderPermissions.getInstance( parentFolder );
        }
        return permissions;
    }


    @Override
    public void notifyChange( int changeType )
    {
        if( changeListener != null )
        {
            // The event names this factory's parent folder as its source.
            changeListener.stateChanged( new FolderChangeEvent( parentFolder, changeType ) );
        }
    }
}
