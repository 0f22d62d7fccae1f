package com.inet.report.repository;

import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a folder in the logical structure of a {@link Repository}. The implementations of this interface are
 * responsible for generating uniquely identifiable objects for the files and folders encountered in a persistent
 * storage, and for providing convenient access to those objects through functions to add/remove/find and browse for
 * CCResource or nested CCFolder objects inside the current CCFolder object.
 * 
 */
public interface CCFolder extends CCElement, Serializable
{

    /**
     * Creates a new nested CCFolder object.
     * 
     * @param folderName The specified logical name
     * @return The newly created nested CCFolder object
     * @throws IllegalArgumentException If the specified name contains illegal characters or the specified name
     *                                  identifies an already existing folder inside the repository
     */
    public CCFolder createFolder( String folderName );

    /**
     * Creates a new CCResource object.
     * 
     * @param resourceName The specified logical name
     * @return The newly created CCResource object
     * @throws IllegalArgumentException If the resourceName is null, contains illegal characters, or if the requested
     *                                  operation would create a name conflict
     * @throws IllegalStateException If the resource cannot be created inside the current repository for another
     *                               reason
     */
    public CCResource createResource( String resourceName );

    /**
     * Removes a CCResource object from the logical structure of the repository.
     * 
     * @param name The logical name associated with the identified repository element
     * @return true if the resource was deleted or false if the resource could not be deleted (e.g. because it is
     *         locked by another user)
     * @throws IllegalStateException If the specified resource cannot be deleted for other reasons
     * @throws IllegalArgumentException If the specified resource does not exist
     */
    public boolean deleteResource( String name );

    /**
     * Removes the CCFolder object represented by the current CCFolder instance from the repository structure as well as
     * all its children elements (subfolders and files contained inside it, with their children and so on).
     * 
     * @param ignoreErrors If true it will attempt to delete all content ignoring errors.
     * @return true if the deletion is successful, or false if at least one element cannot be deleted for any reason
     */
    public boolean delete( boolean ignoreErrors );

    /**
     * Gets a list of all CCFolder objects found as children elements of the object represented by the current
     * CCFolder.
     * 
     * @return The list of CCFolder objects or an empty list if no such objects could be found
     */
    public List<CCFolder> getFolders();

    /**
     * Gets a list of all CCResources found as children elements of the object represented by the current
     * CCFolder.</p> The implementation does not have to perform a recursive search for children objects, it can be
     * delayed until the children CCFolder objects are retrieved through their own getResources method.
     * 
     * @return The list of CCResources or an empty list if no such objects could be found inside the current
     *         CCFolder
     */
    public List<CCResource> getResources();

    /**
     * Gets a CCResource object given by the specified name. Both the physical name and alias (logical name) are matched
     * for a resource.
     * 
     * @param name The logical name or alias of the resource object
     * @return The requested CCResource object or null if no such resource exists
     */
    public CCResource getResource( String name );

    /**
     * Gets a CCFolder object given by the specified name.
     * 
     * @param name The logical name of the folder
     * @return The requested CCFolder object or null if no such folder exists
     */
    public CCFolder getFolder( String name );

    /**
     * Copies all children elements of the selected source folder to a target folder.
     * 
     * @param targetFolder the target folder to copy to.
     * @return true if the copy is done, otherwise false.
     */
    public boolean copyFolderContent( CCFolder targetFolder );

    /**
     * Gets the permission of a file or folder in a specified repository. The permissions may be a bitwise combination
     * of the following constants: {@link FolderPermissions#PERMISSION_DELETE},
     * {@link FolderPermissions#PERMISSION_EXECUTE}, {@link FolderPermissions#PERMISSION_INHERITED},
     * {@link FolderPermissions#PERMISSION_LIST}, {@link FolderPermissions#PERMISSION_READHEADER},
     * {@link FolderPermissions#PERMISSION_READWRITE}.
     * 
     * @param filePath the path of a file
     * @return the permissions of a file or folder.
     */
    public int getPermission( String filePath );

    /**
     * Returns whether the current folder is the root of one of the known repositories or not.
     * 
     * @return true if the current folder is a root folder, false otherwise
     */
    public boolean isRootOfSomeRepository();

    /**
     * @return the {@link FolderPermissions} object for the folder or null
     */
    public FolderPermissions getFolderPermissions();

    /**
     * Sets a listener that will be called if folder content changes.
     * 
     * @param resourceChangeListener The listener
     */
    public void setResourceChangeListener( RepositoryChangeListener resourceChangeListener );

    /**
     * @return true if this folder is readable.
     */
    public boolean isReadable();

    /**
     * @return true if this folder is writable.
     */
    public boolean isWritable();

    /**
     * @return a list of all temporary resource files
     */
    public List<CCResource> listTempResources();

    /**
     * Returns the currently set change listener or null if no listener was set.
     * 
     * @return the change listener
     */
    public RepositoryChangeListener getChangeListener();

    /**
     * Compares the folders: virtual folders first, then the active users folder, then by name ignoring case.
     */
    public static final Comparator<CCFolder> COMPARATOR = new Comparator() {

        // Order is virtual folders first, then the active users folder, then names ignoring case
        // with a null name before any other. For example "b", a virtual folder and "A" sort as
        // virtual folder, "A", "b".
        public int compareFolders( CCFolder folder1, CCFolder folder2 )
        {
            boolean folder1Virtual = folder1 instanceof VirtualFolder;
            // Only a difference in the virtual flag decides here; two virtual folders fall through
            // to the later rules.
            if( folder1Virtual != (folder2 instanceof VirtualFolder) )
            {
                return folder1Virtual ? -1 : 1;
            }
            // the users folder (/users/) that contains the home folders is placed at the beginning of the list
            boolean folder1Active = isActiveUserDirectory( folder1 );
            // Each call builds a VirtualHomeInfo, so this check reads the configuration and the
            // current web user once per folder on every comparison.
            if( folder1Active != isActiveUserDirectory( folder2 ) )
            {
                return folder1Active ? -1 : 1;
            }
            // Two null names count as equal, so they stay in no defined order relative to each
            // other.
            if( folder1.getName() == null )
            {
                return folder2.getName() == null ? 0 : -1;
            }
            return folder2.getName() == null ? 1 : folder1.getName().compareToIgnoreCase( folder2.getName() );
        }

        private boolean isActiveUserDirectory( CCFolder folder1 )
        {
            // Only a "/users/" folder directly under a root counts: its parent is set and that
            // parent has no parent.
            if( folder1.getRelativePath().equals( "/users/" )
                && folder1.getParent() != null && folder1.getParent().getParent() == null )
            {
                FolderPermissions permissions = folder1.getFolderPermissions();
                // Without folder permissions the users folder gets no special position and is
                // sorted by name.
                if( permissions != null )
                {
                    VirtualHomeInfo homeInfo = new VirtualHomeInfo( permissions.getPermissionsInfo() );
                    if( homeInfo.isActive() )
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object folder1, Object folder2 )
        {
            // The comparator is declared raw, so any element that is not a CCFolder fails here
            // with a ClassCastException.
            return compareFolders( (CCFolder)folder1, (CCFolder)folder2 );
        }
    };

}
