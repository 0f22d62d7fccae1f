/*
 * Client-side node of a repository tree for the file chooser, transferred over GWT-RPC. Each item
 * keeps a real path, an optional virtual path, a repository name and a directory type that selects
 * a localized name and icon for special folders. Child directories and files load lazily through
 * the common service, which is asked with the virtual path when set and the path otherwise.
 * Returned items get this item as parent before the callback runs. Equality and hashing use the
 * directory flag, directory type, display name and path.
 */
package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.ui.Image;
import com.inet.gwt.common.client.ServiceCallback;
import com.inet.gwt.common.client.Services;
import com.inet.gwt.common.client.i18n.CommonMessages;
import com.inet.gwt.common.client.images.Images;
import com.inet.gwt.common.client.view.ErrorView;
import com.inet.gwt.common.client.widgets.filechooser.DirectoryTreeModel;

import java.util.ArrayList;
import java.util.List;

public class RepoDirectoryItem implements DirectoryItem {

    private String path;

    private String virtualPath;

    private String displayName;

    private boolean directory;

    private List<DirectoryItem> subdirs;

    private RepoDirectoryItem parent;

    /**
     * Null until fetchFilenames succeeds; transient, so not part of the serialized form.
     */
    private transient List<DirectoryItem> filenames;

    /**
     * Ordinary folders keep DIR_NORMAL; only the type constructor sets DIR_HOME or DIR_ALLUSERS.
     */
    private byte directoryType = DIR_NORMAL;

    private String repository;

    /**
     * Stays false until a subdirectory fetch succeeds; a failed fetch does not set it.
     */
    private boolean hasSubDirsLoaded;

    // the file path is readable, if permissions are found
    private boolean hasPermissionsFile;

    private static final byte DIR_NORMAL = 1;

    public static final byte DIR_HOME = 2;

    public static final byte DIR_ALLUSERS = 3;

    private RepoDirectoryItem() {
        // for GWT-RPC
        subdirs = new ArrayList<>( 0 );
    }

    public RepoDirectoryItem( String path, String displayName, boolean isDirectory, String repository ) {
        // Delegates with a null virtual path, so server calls for this item use the real path.
        this( path, null, displayName, isDirectory, repository );
    }

    public RepoDirectoryItem( String path, String virtualPath, String displayName, boolean isDirectory,
        String repository ) {
        this();
        this.path = path;
        this.virtualPath = virtualPath;
        this.displayName = displayName;
        this.directory = isDirectory;
        this.repository = repository;
    }

    /**
     * Always a directory with a null display name, so getDisplayName and getIcon derive both from
     * the given type.
     */
    public RepoDirectoryItem( String path, String virtualPath, byte directoryType, String repository ) {
        this( path, virtualPath, null, true, repository );
        this.directoryType = directoryType;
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
    public void fetchSubDirs( Callback callback, String filter ) {
        // The virtual path wins when present; otherwise the real path is sent, along with the
        // filter and the repository name.
        Services.getCommonService().getRepoSubdirs( virtualPath == null ? path : virtualPath, filter, repository,
            new ServiceCallback<List<RepoDirectoryItem>>() {

                @Override
                public void onSuccess( List<RepoDirectoryItem> result ) {
                    // A fresh list replaces earlier children, and an empty result gets one
                    // placeholder child, so the list has at least one entry after success.
                    subdirs = new ArrayList<>();
                    subdirs.addAll( result );
                    // set this item as parent
                    for( RepoDirectoryItem node : result ) {
                        node.parent = RepoDirectoryItem.this;
                    }
                    if( subdirs.isEmpty() ) {
                        subdirs.add( new DirectoryTreeModel.PlaceholderDirectoryItem( RepoDirectoryItem.this ) );
                    }
                    // Marked loaded before the callback runs, so the callback sees the final
                    // state; on failure only the error is reported and the callback is not run.
                    hasSubDirsLoaded = true;
                    callback.run();
                }

                @Override
                public void handleFailure( Throwable caught ) {
                    ErrorView.instance.report( caught );
                }
            } );
    }

    @Override
    public String getDisplayName() {
        // A stored name always wins; the localized Home or All Users label is used only when no
        // name was given, and a normal folder without a name yields null.
        if( displayName == null ) {
            if( directoryType == DIR_HOME ) {
                return CommonMessages.INSTANCE.repositoy_Folder_Home();
            }
            if( directoryType == DIR_ALLUSERS ) {
                return CommonMessages.INSTANCE.repositoy_Folder_AllUsers();
            }
        }
        return displayName;
    }

    @Override
    public void fetchFilenames( Callback callback, String filter ) {
        Services.getCommonService().getRepoFiles( virtualPath == null ? path : virtualPath, filter, repository,
            new ServiceCallback<List<RepoDirectoryItem>>() {

                @Override
                public void onSuccess( List<RepoDirectoryItem> result ) {
                    // Replaces any earlier file list with a copy of the result and links each
                    // entry back to this directory.
                    filenames = new ArrayList<>( result );
                    // set this item as parent
                    for( RepoDirectoryItem node : result ) {
                        node.parent = RepoDirectoryItem.this;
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

    public void setParent( RepoDirectoryItem parent ) {
        this.parent = parent;
    }

    @Override
    public Image getIcon() {
        // Directories pick an icon by type, with anything but home or all-users getting the open
        // folder. Files pick by the display name's ending: report.rpt or x.dataview get the
        // document icon, page.html or a.xml the HTML icon, and other endings such as notes.txt get
        // null.
        if( isDirectory() ) {
            switch( directoryType ) {
                case DIR_HOME:
                    return new Image( Images.INSTANCE.repo_home_16() );
                case DIR_ALLUSERS:
                    return new Image( Images.INSTANCE.repo_allUsers_16() );
                default:
                    return new Image( Images.INSTANCE.folder_open_16() );
            }
        } else if( displayName.endsWith( ".rpt" ) || displayName.endsWith( ".dataview" ) ) {
            return new Image( Images.INSTANCE.cc_doc_16() );
        } else if( displayName.endsWith( ".xml" ) || displayName.endsWith( ".html" ) ) {
            return new Image( Images.INSTANCE.html_16() );
        }
        return null;
    }

    @Override
    public boolean hasSubDirsLoaded() {
        return hasSubDirsLoaded;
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

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( directory ? 1231 : 1237 );
        // Adds the directory type, so a home folder and an all-users folder with the same path and
        // null name hash differently.
        result = prime * result + directoryType;
        result = prime * result + ( displayName == null ? 0 : displayName.hashCode() );
        result = prime * result + ( path == null ? 0 : path.hashCode() );
        return result;
    }

    /**
     * Same fields as hashCode; the virtual path, repository, parent and child lists do not take
     * part.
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
        RepoDirectoryItem other = (RepoDirectoryItem)obj;
        if( directory != other.directory ) {
            return false;
        }
        if( directoryType != other.directoryType ) {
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
}
