package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.cache.intf.AttributeStore;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Session data handler for the adhoc client. This object include all client side information
 * for this session and available on the server side.
 */
public interface ISessionData extends PasswordData, AttributeStore, Serializable {

    /**
     * Session Hint to show an warning about the linked tables
     */
    public static final String PROPERTY_JOIN_WARNING = "warning.join";

    /**
     * Flag for adhoc to flag that they have run the init method.
     */
    public static final String PROPERTY_INIT_DONE    = "init.done";

    /**
     * @return the pages list
     */
    public List<Page> getPagesList();

    /**
     * Set the new data for this session.
     * 
     * @param pages pages list
     */
    public void setPagesList( List<Page> pages );

    /**
     * Gets a page from the pages list by type. If exist multiple pages with this type, the
     * first page from the list will be returned.
     * 
     * @param type page type to find
     * @return page from the list or <code>null</code>
     */
    public Page getPage( PageType type );

    /**
     * @return the current report type
     */
    public int getChosenReportType();

    /**
     * Set the kind of report which was chosen.
     *
     * @param chosenReportType The chosen Report type.
     */
    public void setChosenReportType( final int chosenReportType );

    /**
     * List of the current available page types
     * 
     * @return the current available page types
     */
    List<PageType> getAvailablePageTypes();

    /**
     * List of the enabled page types in the adhoc
     * 
     * @return the currently page types
     */
    List<PageType> getEnabledPageTypes();

    /**
     * Store the user locale in session data.
     * @param userLocale the user locale
     */
    public void setUserLocale( Locale userLocale );

    /**
     * @return the user locale
     */
    public Locale getUserLocale();

    /**
     * @return the custom data
     */
    public Properties getCustomData();

    /**
     * @return true if this is a copy
     */
    public boolean isCopy();

    /**
     * @return a copy of the session data.
     */
    public ISessionData createCopy();

    /**
     * @param forRemoteDesigner true if this is a request from the remote designer
     * @return the revision of the session
     */
    public int getRevision( boolean forRemoteDesigner );

    /**
     * stores the current state of the report into the history of the report. (like a backup)
     * @param comment the name of the entry
     */
    public void storeHistoryEntry( String comment );

    /**
     * return the list of history entries for this session.
     * @return the list of history entries
     */
    public List<HistoryEntry> getAllHistoryEntries();

    /**
     * Entry of the history report.
     */
    static class HistoryEntry {
        private String   name;

        /**
         * The list is stored as given, without a copy, so later changes by the caller show in the
         * entry.
         */
        private List<Page> pages;

        /**
         * @param name the entry name
         * @param pages the pages of this entry
         */
        public HistoryEntry( String name, List<Page> pages ) {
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
         * @return the display name
         */
        public String getName() {
            return name;
        }
    }

    /** the max size of the history */
    public static final int HISTORY_SIZE = 5;
}
