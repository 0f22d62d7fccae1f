package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.base.page.Page;

import java.io.Serializable;
import java.util.List;

/**
 * Representation of the stored information to get the pages with the user selections and the name of the layout and
 * the name of this special stored object.
 */
public interface StoredItem extends Serializable {

    /**
     * 
     * @return The layout name.
     */
    public String getLayoutName();

    /**
     * 
     * @return The name, which the user used to store.
     */
    public String getName();

    /**
     * The pages containing all user selections.
     * 
     * @return The pages.
     */
    public List<Page> getPages();
}
