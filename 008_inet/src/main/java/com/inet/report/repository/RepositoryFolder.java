package com.inet.report.repository;

import java.net.URI;
import java.util.List;

/**
 * A folder-object abstraction to ability to read contained items,
 * but also want to copy items.
 */
public interface RepositoryFolder {

    /**
     * A folder could be recursive, for example a symbolic pointing to '.'.
     * @param r true, if this folder is treated as recursive folder.
     * @return true if change of this folder is successful.
     */
    public boolean setRecursive( boolean r );

    /**
     * Creates a new subfolder in this folder with the given name.
     *
     * @param name of the child folder
     * @return the created folder
     *
     * @see #exists()
     * @see #createItem(String)
     */
    public RepositoryFolder createFolder( String name );

    /**
     * Creates the new empty item with the given name in this folder.
     *
     * @param name of the child item
     * @return the created item
     *
     * @see #createFolder(String)
     * @see #exists()
     */
    public RepositoryItem createItem( String name );

    /**
     * @return the contained items of this folder.
     */
    public List listItems();

    /**
     * @return the child folders of this folder.
     */
    public List listFolders();

    /**
     * @param p the folder to be test for containing in(!) this folder.
     * @return true if this folder contains the given folder.
     */
    public boolean containsFolder( RepositoryFolder p );

    /**
     * @param name
     * @return false, if no item with given name exists.
     */
    public boolean containsItem( String name );

    /**
     * @param name a valid item name.
     * @return index of the request item.
     */
    public int getItemIndex( String name );

    /**
     * The permissions that apply to this folder.
     */
    public RepositoryPermissions getPermissions();

    /**
     * Registers a listener for item and folder changes in this folder.
     */
    public void addListener( RepositoryListener l );

    /**
     * Moves this folder into the target folder.
     * @return true if successfully, false else.
     */
    public boolean moveTo( RepositoryFolder targetFolder );

    /**
     * @return true if this folder presence on (file-)system.
     */
    public boolean exists();

    /**
     * @param name the name of the item
     * @return the item with this name or null.
     */
    public RepositoryItem getItem( String name );

    /**
     * @param name the sub-path of the folder
     * @return a child folder of the given name.
     */
    public RepositoryFolder getFolder( String name );

    public boolean isEmpty();

    public boolean isHidden();

    public RepositoryFolder getParent();

    /**
     * The name of this folder.
     */
    public String getName2();

    public Repository getRepository();

    public URI getUri();

    /**
     * @return true if the folder was modified.
     */
    public boolean isModified();

    /**
     * Check whether this folder is read only accessible or not.
     *
     * @return true if there are some prohibited operations to change some.
     */
    public boolean isReadOnly();

}
