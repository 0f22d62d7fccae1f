package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.PageHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Access to the pages of the current session, used by handlers to read and reset pages other than
 * their own.
 */
public interface TransferContext {

    public void processChanges( Page page, Page previous );

    public PageHolder getPageHolder();

    /**
     * Sets the data of the Page with the given pageType.
     * @param pageType the page type of the data of the page
     * @param pageData the data of the page
     */
    public void setPageData( PageType pageType, VO pageData );

    /**
     * Retrieves the data of the Page with the given pageType.
     * @param pageType the pageType of the Page
     * @return the data of the Page for the given pageType
     */
    public VO getPageData( PageType pageType );

    /**
     * Retrieves the user choices of the Page with the given pageType.
     * @param pageType the pageType of the Page
     * @return the user choices of the Page for the given pageType
     */
    public VO getUserChoices( PageType pageType );

    /**
     * Returns the currently used Locale instance.
     * @return the currently used Locale instance
     */
    public Locale getUserLocale();

    /**
     * Resets all Pages that succeed the Page with the given pageType.
     * @param currentPageType the PageType after which Pages become reset
     */
    public void cleanPagesAfter( PageType currentPageType );

    /**
     * The meaning of the phase value is decided by the implementation.
     */
    public void merge( List<Page> oldTree, List<Page> newTree, TransferDispatcher transfer, int phase );

    /**
     * Session wide properties; the join check stores a flag here so its warning is raised only
     * once.
     */
    public Properties getCustomData();

    /**
     * Returns a flag that indicates whether the creation of preview is in a
     * process or not.
     * 
     * @return a flag that indicates whether the creation of preview is in a
     *         process or not
     */
    public boolean isPreview();

    /**
     * Pages belonging to the given layout ID.
     */
    List<Page> getPages( int layoutID );

    public List<DataViewVO> getDBViews();

    boolean isDataViewMode();

    /**
     * Maps a layout ID to the one used in this context.
     */
    int getLayoutID( int orgLayoutID );

    /**
     * Load a Session from a Layer.
     *
     * @param layerID the layoutID
     * @return a Tree of Pages
     */
    List<Page> loadSession( int layerID, int rebuildSQL ) throws TransferException, WrappedTransferException;

    /**
     * Loads the stored history of the given layer as a page tree.
     */
    List<Page> loadHistory( int layerID ) throws TransferException, WrappedTransferException;

    void checkLayout( int layoutID, Map<String, ArrayList<ReportTypeVO>> map );

    void storeHistoryEntry();

    /**
     * Loads the pages of the given view, based on the given pages.
     */
    List<Page> loadPages( int viewID, List<Page> pages ) throws TransferException, WrappedTransferException;

}
