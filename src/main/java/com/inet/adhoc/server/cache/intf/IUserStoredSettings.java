package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.base.page.Page;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * A user file in a store
 */
public interface IUserStoredSettings extends Serializable {

    /**
     * @return the name of the file
     */
    public String getName();

    /**
     * @return the layout target of this stored pages (PrintArea,FormArea,ViewArea)
     */
    public String getLayoutTarget();

    /**
     * @return a list of all stored pages
     * @throws IOException if an error on reading occurred
     */
    public List<Page> getStoredPages() throws IOException;

    /**
     * delete a stored file
     *
     * @return true if it was successful
     */
    public boolean delete();
}
