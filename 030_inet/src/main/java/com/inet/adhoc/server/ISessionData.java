package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The interface for all session relevant data
 */
public interface ISessionData extends PasswordData, com.inet.adhoc.server.cache.intf.ICacheData, Serializable
{
    /**
     * value for {@link #getCustomData()} to indicate that a join warning was displayed and the user confirmed the warning.
     */
    public static final String PROPERTY_JOIN_WARNING = "warning.join";

    /**
     * Value for {@link #getCustomData()} to indicate that data was set by user or after loading a file. This means a default setup shouldn't be done.
     */
    public static final String PROPERTY_INIT_DONE = "init.done";

    /**
     * The size of the history
     */
    int HISTORY_SIZE = 5;

    /**
     * Gets list of page objects. Each page in the list has its own position and size, so gui can produce the paging system.
     *
     * @return list of page objects.
     */
    List<Page> getPagesList();

    /**
     * Set a page list
     *
     * @param pages the list, that includes all worked pages
     */
    void setPagesList( List<Page> pages );

    /**
     * Get a page by the page type
     *
     * @param pageType the page type
     * @return the page or null, if no page exist for this type
     */
    Page getPage( PageType pageType );

    /**
     * Determinate chosen report type.
     *
     * @param type type of report.
     */
    void setChosenReportType( int type );

    /**
     * Gets information about chosen report type.
     *
     * @return type of report.
     */
    int getChosenReportType();

    /**
     * Get a list of page types that must be displayed
     *
     * @return the list of page types that must be displayed
     */
    List<PageType> getAvailablePageTypes();

    /**
     * Get a list of active page types.
     *
     * @return the list of active page types.
     */
    List<PageType> getEnabledPageTypes();

    /**
     * Sets the locale of the user
     *
     * @param pLocale the locale of the user
     */
    void setUserLocale( Locale pLocale );

    /**
     * Gets the locale of the user
     *
     * @return the locale of the user
     */
    Locale getUserLocale();

    /**
     * Custom data for user.
     *
     * @return custom data
     */
    Properties getCustomData();

    /**
     * true if sessiondata is a copy
     * @return true if sessiondata is a copy
     */
    boolean isCopy();

    /**
     * creates a copy of this session data
     * @return a copied session data
     */
    ISessionData createCopy();

    /**
     * Returns a revision number, incremented on data change.
     * <p>
     * This revision number can be used within settings dialogs to see if data was changed.
     * @param full true to revision includes all data like used resources. False will evaluate only pages, filter and cached
     * report data interaction.
     * @return a number &gt; 0
     */
    int getRevision(boolean full);

    /**
     * store the sessiondata to the history
     * @param name string displayed in the list for the historyEntry
     */
    void storeHistoryEntry( String name );

    /**
     * @return return all historyEntries that are displayed to the user
     */
    List<HistoryEntry> getAllHistoryEntries();

    /**
     * An entry in the history of the session data
     */
    static class HistoryEntry
    {
        /**
         * Name and page list are stored as given, without copying.
         */
        private String name;

        private List<Page> pages;

        /**
         * creates a historyEntry. An entry in the undo list
         * @param name name of the entry
         * @param pages the pages
         */
        public HistoryEntry( String name, List<Page> pages )
        {
            this.name = name;
            this.pages = pages;
        }

        /**
         * @return the pages
         */
        public List<Page> getPages()
        {
            return pages;
        }

        /**
         * @return the name
         */
        public String getName()
        {
            return name;
        }
    }
}
