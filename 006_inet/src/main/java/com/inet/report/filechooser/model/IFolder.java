package com.inet.report.filechooser.model;

import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.utils.FileChooserIcons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

/**
 * Interface for a folder
 */
public interface IFolder extends IElement
{
    /**
     * Orders folders: two roots by local type then path, otherwise virtual folders first, then
     * all-users folders, then display name, ignoring case.
     */
    public static final Comparator<IFolder> FOLDER_COMPARATOR = new Comparator<IFolder>()
    {
        @Override
        public int compare( IFolder folder, IFolder folder2 )
        {
            // Only when both folders lack a parent are they treated as roots; a root compared with
            // a child falls through to the virtual, all-users and name rules.
            if( folder.getParent() == null && folder2.getParent() == null )
            { // root level / two roots
                String path1 = folder.getAbsolutePath();
                String path2 = folder2.getAbsolutePath();
                // Local roots are grouped by their type value first, so roots of a lower type
                // always sort before roots of a higher type, whatever their paths.
                if( folder instanceof LocalFolder && folder2 instanceof LocalFolder )
                {
                    int compare = Integer.valueOf( ( ( LocalFolder ) folder ).getType() ).compareTo(
                            Integer.valueOf( ( ( LocalFolder ) folder2 ).getType() ) );
                    if( compare != 0 )
                    {
                        return compare;
                    }
                    return path1.compareToIgnoreCase( path2 );
                }
                return path1.compareToIgnoreCase( path2 );
            }
            // A virtual folder sorts before a non-virtual one; two virtual or two non-virtual
            // folders go on to the next rule.
            if( folder.isVirtual() )
            {
                if( !folder2.isVirtual() )
                {
                    return -1;
                }
            }
            else
            {
                if( folder2.isVirtual() )
                {
                    if( !folder.isVirtual() )
                    {
                        return 1;
                    }
                }
            }
            // All-users folders sort before the rest, but only after the virtual rule has found
            // the two folders equal.
            if( folder.isAllUsers() )
            {
                if( !folder2.isAllUsers() )
                {
                    return -1;
                }
            }
            else
            {
                if( folder2.isAllUsers() )
                {
                    if( !folder.isAllUsers() )
                    {
                        return 1;
                    }
                }
            }
            // Final tie-break ignores case, so "Reports" and "reports" compare as equal.
            return folder.getDisplayName().compareToIgnoreCase( folder2.getDisplayName() );
        }
    };

    /**
     * Values of getState and setState; they should stay distinct because callers compare them
     * directly.
     */
    public static final int STATE_UNINITIALIZED = 0;

    public static final int STATE_PRELOADING = 1;

    public static final int STATE_LOADING = 2;

    public static final int STATE_INITIALIZED = 3;

    public static final int STATE_ERROR = 4;

    public static final int STATE_FAKELOADED = 5;

    /**
     * Shared icons are built once when the interface is loaded, so every folder returns the same
     * instance.
     */
    public static final Icon ICON_LOADING = FileChooserIcons.getIcon( "loader_single.png" );

    public static final Icon ICON_ERROR = FileChooserIcons.ICON_ERROR;

    public static final Icon ICON_REPOSITORY = FileChooserIcons.getIcon( "repository_16.png" );

    @Override
    public List<IFolder> getFolders();

    @Override
    public List<IFile> getFiles();

    /**
     * @return the access rights of the current user to this folder
     */
    public int getRights();

    /**
     * @return the top folder in a hirarchy. Usually this is the folder form {@link ILocation#getRoots()}
     */
    public IFolder getRoot();

    /**
     * clear caches forces to reload all files and folders next time
     */
    public void clearCache();

    /**
     * @return true if this folder is initialized
     */
    public boolean isInitialzed();

    /**
     * @param state the new state, for example {@link #STATE_LOADING} while loading data and {@link #STATE_INITIALIZED}
     *            after all data are loaded.
     */
    public void setState( int state );

    /**
     * @return the state
     * @see #STATE_UNINITIALIZED
     * @see #STATE_PRELOADING
     * @see #STATE_LOADING
     * @see #STATE_INITIALIZED
     * @see #STATE_ERROR
     * @see #STATE_FAKELOADED
     */
    public int getState();

    /**
     * @return true if the resource exists
     */
    public boolean exists();

    /**
     * creates a file
     *
     * @param filename name of the new file
     * @param in content of the file
     * @return the new file
     * @throws IOException if the file can not be created
     * @throws IllegalArgumentException if filename is illegal
     */
    public IFile createFile( String filename, InputStream in ) throws IllegalArgumentException, IOException;

    /**
     * creates a folder
     *
     * @param folderName name of the new folder
     * @return the new folder
     * @throws IOException if the folder can not be created
     * @throws IllegalArgumentException if filename is illegal
     */
    public IFolder createFolder( String folderName ) throws IllegalArgumentException, IOException;

    /**
     * @param path the path of the subfolder
     * @return the subfolder contained in this folder for the given path. If no subfolder for this path is found
     *         <code>null</code> will be returned
     */
    public IFolder getFolder( String path );

    /**
     * @param path the path of the file
     * @return the file contained in this folder for the given path. If no file with this path is found
     *         <code>null</code> will be returned
     */
    public IFile getFile( String path );

    public boolean rename( String name );

    public boolean delete();

    /**
     * Sets the listener this folder reports changes to.
     */
    void setFolderChangedListener( FolderChangedListener folderChangedListener );

    /**
     * @return flag to identify a virtual folder
     */
    public boolean isVirtual();

    /**
     * @return flag to identify all user folder
     */
    public boolean isAllUsers();

}
