package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.impl.userstore.StorageException;

import java.io.Serializable;
import java.util.List;

/**
 * The user store of ad hoc. It's a the temporary saving of DOP information (the choices made by the user).
 */
public interface UserStore extends Serializable {

    /**
     * Return the stored ad hoc designer objects.
     * 
     * @return stored ad hoc designer objects.
     */
    public List<? extends StoredItem> getStorages();

    /**
     * Remove a stored item
     * 
     * @param item The item.
     */
    public void remove( StoredItem item );

    /**
     * Add the stored information.
     * 
     * @param name The name of this saved state.
     * @param layoutName The name of the layout.
     * @param pages All pages which contains the datapackage. The pages will only be read and not modified.
     * @return The new StoredItem.
     * @throws StorageException if we cannot write a file.
     */
    public StoredItem add( String name, String layoutName, List<Page> pages ) throws StorageException;
}
