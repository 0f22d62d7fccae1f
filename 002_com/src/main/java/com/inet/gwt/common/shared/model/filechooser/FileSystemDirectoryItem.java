/*
 * Client-side node of a server file-system tree for the file chooser, carried over GWT-RPC. It
 * starts with a path, display name, directory flag and icon URL, and fills its child lists lazily.
 * fetchSubDirs and fetchFilenames call the common service with this item's path, store the
 * returned items, point each one's parent back at this item and then run the caller's callback.
 * Equality and hashing use only the directory flag, display name and path.
 */
package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.ui.Image;
import com.inet.gwt.common.client.ClientSettings;
import com.inet.gwt.common.client.ServiceCallback;
import com.inet.gwt.common.client.Services;
import com.inet.gwt.common.client.view.ErrorView;
import com.inet.gwt.common.client.widgets.filechooser.DirectoryTreeModel;

import java.util.ArrayList;
import java.util.List;

public class FileSystemDirectoryItem implements DirectoryItem {

    private String displayName;

    private String path;

    private boolean directory;

    private String icon;

    private List<DirectoryItem> subdirs;

    private FileSystemDirectoryItem parent;

    /**
     * Null until fetchFilenames succeeds; transient, so it is left out of the serialized form.
     */
    private transient List<DirectoryItem> filenames = null;

    /**
     * Set only after a successful subdirectory fetch, so a failed call leaves it false.
     */
    private boolean hasSubdirsLoaded;

    // the file path is readable, if permissions are found
    private boolean hasPermissionsFile;

    public static final String PERMISSIONSFILE = "reportPermissions.xml";

    /**
     * Starts with an empty child list, so getSubDirs does not return null before any fetch.
     */
    private FileSystemDirectoryItem() {
        // for GWT-RPC
        subdirs = new ArrayList<DirectoryItem>( 0 );
        hasSubdirsLoaded = false;
    }

    public FileSystemDirectoryItem( String path, String displayName, boolean directory, String icon ) {
        this(); // construct with the parameterless default constructor
        this.path = path;
        this.displayName = displayName;
        this.directory = directory;
        this.icon = icon;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public List<DirectoryItem> getSubDirs() {
        return subdirs;
    }

    @Override
    public List<DirectoryItem> getFilenames() {
        return filenames;
    }

    @Override
    public void fetchSubDirs( final Callback callback, String filter ) {
        // The service flag means hide, hence the negated show-hidden setting.
        Services.getCommonService().getFileSystemSubdirs( path, filter, !ClientSettings.isShowHiddenFiles(),
            new ServiceCallback<List<FileSystemDirectoryItem>>() {

                @Override
                public void onSuccess( List<FileSystemDirectoryItem> result ) {
                    // A fresh list replaces any earlier children, so fetching again does not
                    // append duplicates.
                    subdirs = new ArrayList<>();
                    subdirs.addAll( result );
                    // set this item as parent
                    for( DirectoryItem node : subdirs ) {
                        ( (FileSystemDirectoryItem)node ).parent = FileSystemDirectoryItem.this;
                    }
                    // An empty directory gets one placeholder child, so after a successful fetch
                    // the list always holds at least one entry.
                    if( subdirs.isEmpty() ) {
                        subdirs.add( new DirectoryTreeModel.PlaceholderDirectoryItem( FileSystemDirectoryItem.this ) );
                    }
                    // Set before the callback runs, so the callback already sees this item as
                    // loaded.
                    hasSubdirsLoaded = true;
                    callback.run();
                }

                @Override
                public void handleFailure( Throwable caught ) {
                    // On failure the error is reported and the callback never runs, so callers
                    // that rely on it for follow-up work get no signal.
                    ErrorView.instance.report( caught );
                }
            } );
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void fetchFilenames( final Callback callback, String filter ) {
        Services.getCommonService().getFileSystemFiles( path, filter, !ClientSettings.isShowHiddenFiles(),
            new ServiceCallback<List<FileSystemDirectoryItem>>() {

                @Override
                public void onSuccess( List<FileSystemDirectoryItem> result ) {
                    // Copies the result, then links each file back to this directory as its parent
                    // before the callback runs.
                    filenames = new ArrayList<>( result );
                    // set this item as parent
                    for( FileSystemDirectoryItem node : result ) {
                        node.parent = FileSystemDirectoryItem.this;
                    }
                    callback.run();
                }

                @Override
                public void handleFailure( Throwable caught ) {
                    ErrorView.instance.report( caught );
                }
            } );
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public DirectoryItem getParent() {
        return parent;
    }

    public void setParent( FileSystemDirectoryItem parent ) {
        this.parent = parent;
    }

    @Override
    public Image getIcon() {
        // Builds a new Image from the stored icon URL on each call; returns null when no icon was
        // given.
        return icon == null ? null : new Image( icon );
    }

    @Override
    public boolean hasSubDirsLoaded() {
        return hasSubdirsLoaded;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. Example:
        // directory true with null name and path gives 31+1231=1262, then 31*1262=39122, then
        // 31*39122=1212782.
        result = prime * result + ( directory ? 1231 : 1237 );
        result = prime * result + ( displayName == null ? 0 : displayName.hashCode() );
        result = prime * result + ( path == null ? 0 : path.hashCode() );
        return result;
    }

    /**
     * Matches hashCode: same class, directory flag, display name and path, with nulls equal only
     * to nulls; parent, icon and child lists are ignored.
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        FileSystemDirectoryItem other = (FileSystemDirectoryItem)obj;
        if( directory != other.directory ) {
            return false;
        }
        if( displayName == null ) {
            if( other.displayName != null ) {
                return false;
            }
        } else if( !displayName.equals( other.displayName ) ) {
            return false;
        }
        if( path == null ) {
            if( other.path != null ) {
                return false;
            }
        } else if( !path.equals( other.path ) ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasPermissionsFile() {
        return hasPermissionsFile;
    }

    /**
     * @param hasPermissionsFile The hasPermissionsFile to set.
     */
    public void setHasPermissionsFile( boolean hasPermissionsFile ) {
        this.hasPermissionsFile = hasPermissionsFile;
    }

}
