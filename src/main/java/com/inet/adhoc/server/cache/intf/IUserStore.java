package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;

import java.io.Serializable;
import java.util.List;

/**
 * The store for saving user files.
 *
 */
public interface IUserStore extends Serializable {

    /**
     * Get all stored files of a user.
     *
     * @return a list of the user files
     */
    List<? extends IUserStoredSettings> getStoredFiles();

    /**
     * remove given stored files
     *
     * @param file which has to be removed
     */
    public void remove( final IUserStoredSettings file );

    /**
     * Add a page to this store.
     *
     * @param name the name of this page
     * @param layoutTarget which layout target (FORM,...)
     * @param pageList the pages
     * @return a instance of this file
     * @throws UserStoreException if the file could not be added
     */
    public IUserStoredSettings add( final String name, String layoutTarget, final List<Page> pageList ) throws UserStoreException;
}
