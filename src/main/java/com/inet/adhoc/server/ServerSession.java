package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.cache.intf.AttributeHolder;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Data holder interface for a RequestHandler.
 */
public interface ServerSession extends PasswordData, AttributeHolder, Serializable {

    /**
     * Constant for Property to trigger join or report creation warnings
     */
    String PROPERTY_JOIN_WARNING = "warning.join";

    /**
     * Constant for Property to trigger init done
     */
    String PROPERTY_INIT_DONE = "init.done";

    /** Maximum History size */
    int HISTORY_SIZE = 5;

    /**
     * Gets list of pages used in the session.
     *
     * @return List of Pages
     */
    List<Page> getPages();

    /**
     * Sets pages used in the session
     *
     * @param pages the pages to set
     */
    void setPages(List<Page> pages);

    /**
     * Gets page for page type
     *
     * @param pageType type of page to get
     * @return Page or null if not found
     */
    Page getPage(PageType pageType);

    /**
     * Gets the history position
     *
     * @return current position
     */
    public int getHistoryCount();

    /**
     * Sets the history position
     *
     * @param value the value to set
     */
    public void setHistoryCount(int value);

    /**
     * Gets the available page types. If a page is not available, because of a missing datasource, the page type is not returned
     *
     * @return List of PageTypes
     */
    List<PageType> getAvailablePageTypes();

    /**
     * Gets the page types which are available for the current report state. Only a DataView Page must be available to get a Report page.
     * @return The enabled page types
     * @see #getAvailablePageTypes()
     */
    List<PageType> getEnabledPageTypes();

    /**
     * Set the user's locale. Has to be called before getUserLocale is used.
     *
     * @param locale The user's locale
     */
    void setUserLocale(Locale locale);

    /**
     * Returns the user's locale
     *
     * @return The user's locale
     */
    Locale getUserLocale();

    /**
     * Gets the custom properties
     *
     * @return Properties object
     */
    Properties getCustomData();

    /**
     * Checks if this session is read only
     *
     * @return true if read only
     */
    boolean isReadOnly();

    /**
     * Creates a copy of this object
     *
     * @return the return value
     */
    public ServerSession copy();

    /**
     * Counts pages.
     *
     * @param mappedColumns count flag
     * @return the count
     */
    public int countPages(boolean mappedColumns);

    /**
     * Gets the current cache value.
     *
     * @return The current cache value
     */
    public Object getCacheValue();

    /**
     * set a new password for server side cached report.
     *
     * @param value the value to set
     */
    void setPassword2(String value);
    
    /**
     * Returns a list of page groups
     * 
     * @return List of NamedPages (with pages)
     */
    List<NamedPages> getPageGroups();
    
    /**
     * Holds a name and the list it was given, without copying the list, so changes made by the
     * caller to that list remain visible here.
     */
    public static class NamedPages {
        
        private String name;
        
        private List<Page> pages;

        public NamedPages(String name, List<Page> pages) {
            super();
            this.name = name;
            this.pages = pages;
        }

        /**
         * @return the pages
         */
        public List<Page> getPages() {
            return pages;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }
        
        
    }
}
