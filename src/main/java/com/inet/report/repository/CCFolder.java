package com.inet.report.repository;

import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Represents any folder in a repository. Beginning with the root folder, each folder can include sub folder and any
 * {@link CCResource}.
 */
public interface CCFolder extends CCElement, Serializable {

    /** Standard comparator that sorts virtual folders first, then the users home folder, then by name ignoring case */
    public static final Comparator<CCFolder> COMPARATOR = new Comparator<CCFolder>() {
        // Orders folders in three tiers: virtual folders first, then the users home folder, then
        // by name ignoring case. Both arguments must be non-null, because a null folder throws
        // NullPointerException.
        public int compare( CCFolder folder1, CCFolder folder2 )
        {
            boolean isRepo1 = folder1 instanceof VirtualFolder;
            boolean isRepo2 = folder2 instanceof VirtualFolder;
            if( isRepo1 != isRepo2 )
            {
                // The sign depends on which side is virtual. Two virtual folders, or two
                // non-virtual ones, fall through to the next tiers.
                return isRepo1 ? -1 : 1;
            }
            // The flags are reused for the home-folder tier, which is reached only when both
            // folders are in the same virtual tier.
            isRepo1 = isUsersHomeFolder( folder1 );
            isRepo2 = isUsersHomeFolder( folder2 );
            if( isRepo1 != isRepo2 )
            {
                return isRepo1 ? -1 : 1;
            }

            // A folder with a null name sorts before any named folder, and two unnamed folders
            // compare equal, so compareToIgnoreCase never sees null.
            if( folder1.getName() == null )
            {
                return folder2.getName() == null ? 0 : -1;
            }
            else if( folder2.getName() == null )
            {
                return 1;
            }
            return folder1.getName().compareToIgnoreCase( folder2.getName() );

        }

        // All four conditions must hold: the path is exactly "/users/", the parent is a root (it
        // has no parent), permissions exist, and a new VirtualHomeInfo reports isActive().
        // Evaluation short-circuits, so VirtualHomeInfo is created only after the cheaper checks
        // pass.
        private boolean isUsersHomeFolder( CCFolder item )
        {
            if( item.getRelativePath().equals( "/users/" )
                && item.getParent() != null
                && item.getParent().getParent() == null
                && item.getFolderPermissions() != null
                && new VirtualHomeInfo().isActive() )
            {
              return true;
            }
            return false;
        }
    };

    /**
     * Creates a new resource in this folder.
     *
     * @param name The name of the new resource.
     * @return The CCResource object. If a resource with the given name already exists, then the preexisting resource is
     *         returned. If the resource's name is invalid, then <code>null</code> is returned.
     */
    CCResource createResource( String name );

    /**
     * Creates a new sub folder in this folder.
     *
     * @param name the unique name of the new sub folder.
     * @return The CCFolder or <tt>null</tt> if folder could not be created.
     */
    CCFolder createFolder( String name );

    /**
     * Returns the folder if this folder's sub folder matches this name.
     *
     * @param name of the folder
     * @return The CCFolder object
     */
    CCFolder getFolder( String name );

    /**
     * Deletes a resources in this folder.
     *
     * @param name The name of the resource to delete.
     * @return <tt>true</tt> if the resource was removed, <tt>false</tt> if it was not found.
     */
    boolean deleteResource( String name );

    /**
     * Returns a resource in this folder.
     *
     * @param name The name of the resource.
     * @return The CCResource object or <tt>null</tt> if resource can not be found.
     */
    CCResource getResource( String name );

    /**
     * Returns all resources in this folder. Only direct children of this folder are returned. The resources in a
     * {@link VirtualFolder} are virtual resources.
     *
     * @return The list<CCResource> object
     */
    List<CCResource> getResources();

    /**
     * Deletes this folder.
     *
     * @param force When true then all sub folders and resources are deleted. Use this only, when it is clear what the
     *            user want to delete.
     * @return True if deletion was successful.
     */
    boolean delete( boolean force );

    /**
     * Returns the list of sub folders.
     *
     * @return List<CCFolder>
     */
    List<CCFolder> getFolders();

    /**
     * Copies the content of this folder to the target folder. The files and folders are copied recursivly.
     *
     * @param target Where this folder is copied to.
     * @return True if copying was successful.
     */
    boolean copyFolderContent( CCFolder target );

    /**
     * Returns the permission of the current user on this folder.
     * 
     * @param role the role to check
     * @return The permission or -1 when the user is unknown.
     */
    int getPermission( String role );

    /**
     * Returns true when this folder is the root folder of some repository.
     *
     * @return true when this folder is the root folder of some repository.
     */
    boolean isRootOfSomeRepository();

    /**
     * Returns the folder permissions. When this folder has not own permissions then the parent folder permissions were
     * returned.
     *
     * @return FolderPermissions
     */
    FolderPermissions getFolderPermissions();

    /**
     * Sets a listener that is called when something in this folder was changed.
     *
     * @param listener the listener to set
     */
    void setResourceChangeListener( CCResourceChangeListener listener );

    /**
     * Returns true, if this folder can be read.
     *
     * @return true, if this folder can be read, otherwise false
     */
    boolean isReadable();

    /**
     * Returns true, if this folder can be written.
     *
     * @return true, if this folder can be written, otherwise false
     */
    boolean isWritable();

    /**
     * List all resource which are temporary and should not be shown to the user.
     *
     * @return the temporary resources
     */
    List<CCResource> listTempResources();

    /**
     * Returns the current listener.
     *
     * @return the listener
     */
    CCResourceChangeListener getChangeListener();

}
