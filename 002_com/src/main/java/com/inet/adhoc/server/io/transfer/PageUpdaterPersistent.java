/*
 * Implements the transfer context on top of one user session and its layout cache. Page data and
 * choices are read from and written to the session's pages, while layouts, data views and stored
 * page sets come from the cache. loadPages rebuilds a session from a layout plus a list of changed
 * pages and runs each page through a PageTransferManager; loadSession and loadHistory feed it
 * stored or historical page lists. merge folds incoming pages into a stored set, processChanges
 * passes removals on to later pages, and cleanPagesAfter resets later pages to layout defaults.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.handler.PageHandlerUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * class for synchronize the page
 */
public class PageUpdaterPersistent implements TransferContext {

    /**
     * Supplies the pages list, chosen report type, locale, history, attributes and custom
     * properties that the methods read or write.
     */
    private final ISessionData sessionData;

    /**
     * Source of page holders per layout id, data views, stored page sets, upload settings and the
     * data view mode flag.
     */
    private final LayoutCache.SessionLayouts reportCache;

    public PageUpdaterPersistent( final ISessionData sessionData, final LayoutCache.SessionLayouts reportCache ) {
        this.sessionData = sessionData;
        this.reportCache = reportCache;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void processChanges( Page modifyPage, Page sourcePage ) {
        // Nothing happens unless both pages have the same type and the modified page has a choice.
        if (modifyPage == null || sourcePage == null || modifyPage.getPageType() != sourcePage.getPageType()
            || modifyPage.getUserChoices() == null) {
            return;
        }
        VO newData = modifyPage.getUserChoices();
        // When the modified page's choice can produce diffs, the source page's choice is asked
        // which elements the modified choice lacks. If the source choice cannot produce diffs,
        // nothing is propagated.
        if (newData instanceof IDiffCreator) {
            newData = sourcePage.getUserChoices();
            if (newData instanceof IDiffCreator == false) {
                return;
            }
            List<? extends VO> removableObjects = ((IDiffCreator<VO>)newData)
                    .getRemovedElements(modifyPage.getUserChoices());
            // Removal cascades in rounds. Every later page whose choice consumes diffs is told
            // about the removed objects and may return further removals, which are offered to the
            // same pages in the next round. For example, if round one returns two objects, round
            // two offers exactly those two. The loop stops when a round returns none.
            while (removableObjects != null && removableObjects.size() > 0) {
                List<VO> nextObjects = new ArrayList<>();
                for (Page child : getPagesFrom(modifyPage.getPageType())) {
                    if (child.getUserChoices() instanceof IDiffConsumer) {
                        List<VO> objects = ((IDiffConsumer)child.getUserChoices()).notifyRemoval(removableObjects);
                        if (objects != null) {
                            nextObjects.addAll(objects);
                        }
                    }
                }
                removableObjects = nextObjects;
            }
        }
    }

    /**
     * Returns the session pages that follow the page of the given type.
     */
    private List<Page> getPagesFrom( PageType pageType ) {
        // Only pages after the first page of the given type are collected. That page itself and
        // null entries are skipped, and if the type is absent the result is empty.
        List<Page> pages = new ArrayList<Page>();
        boolean start = false;
        for (Page page : sessionData.getPagesList()) {
            if (page == null) {
                continue;
            }
            if (page.getPageType() == pageType) {
                start = true;
                continue;
            }
            if (!start) {
                continue;
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageHolder getPageHolder() {
        // Uses the layout currently chosen in the session.
        return reportCache.getPageHolder(sessionData.getChosenReportType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( PageType pageType, VO fieldVO ) {
        // The write is dropped if the session has no page of that type; the getters below likewise
        // return null in that case.
        Page page = sessionData.getPage(pageType);
        if (page != null) {
            page.setPageData(fieldVO);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getPageData( PageType pageType ) {
        Page page = sessionData.getPage(pageType);
        return page != null ? page.getPageData() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices( PageType pageType ) {
        Page page = sessionData.getPage(pageType);
        return page != null ? page.getUserChoices() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getUserLocale() {
        return sessionData.getUserLocale();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanPagesAfter( PageType page ) {
        boolean cleanstart = false;

        // Without a page holder for the chosen layout there are no defaults to copy, so nothing is
        // reset.
        PageHolder pageHolder = reportCache.getPageHolder(sessionData.getChosenReportType());
        if (pageHolder == null) {
            return; // we have no layout, so we have no pages and we cannot clean them up
        }
        List<Page> layoutPages = pageHolder.getPages(reportCache.isDataViewMode(), sessionData.getUserLocale());

        List<Page> currentPages = sessionData.getPagesList();

        // Every page after the first page of the given type, except the document page, takes
        // choices and data from the layout page of the same type, or only loses its choice when
        // the layout has no such page. The page of the given type and all earlier pages stay
        // unchanged.
        for (Page current : currentPages) {
            if (cleanstart && current.getPageType() != PageType.Document) {
                Page layoutPage = PageHandlerUtilities.getPage(current.getPageType(), layoutPages);
                if (layoutPage != null) {
                    // copy clean values from layout
                    current.setUserChoices(layoutPage.getUserChoices());
                    current.setPageData(layoutPage.getPageData());
                } else {
                    // or clean values
                    current.setUserChoices(null);
                }
            }

            else if (current.getPageType() == page) {
                // fine, the following pages will reset
                cleanstart = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void merge( List<Page> newPages, List<Page> storedPages, PageTransferManager manager, int chosenReportId ) {
        // Both lists are indexed by page type; if a list holds two pages of one type, the later
        // one wins.
        Map<PageType, Page> dstMap = new HashMap<PageType, Page>();
        Map<PageType, Page> srcMap = new HashMap<PageType, Page>();
        for (Page page : storedPages) {
            dstMap.put(page.getPageType(), page);
        }
        for (Page page : newPages) {
            srcMap.put(page.getPageType(), page);
        }
        Page document = dstMap.get(PageType.Document);
        // For any non-negative report id, the session's client author is written into the stored
        // document choice. This happens before the data source checks below, so it applies even
        // when those checks return early.
        if (document != null && chosenReportId >= 0) {
            String name = (String)sessionData.getAttribute("KEY_CLIENT_AUTHOR");
            if (name != null && document.getUserChoices() instanceof DocumentVO) {
                ((DocumentVO)document.getUserChoices()).setAuthor(name);
            }
        }

        // Both lists need a data source or data view page; otherwise only the author update above
        // takes effect.
        if (!dstMap.containsKey(PageType.Datasource) && !dstMap.containsKey(PageType.DataView)) {
            return; // nothing to merge without a datasource or data view page
        }
        if (!srcMap.containsKey(PageType.Datasource) && !srcMap.containsKey(PageType.DataView)) {
            return; // nothing to merge without a datasource or data view page
        }

        for (PageType pageType : PageType.values()) {
            // Report and document pages never take incoming choices here.
            if (pageType == PageType.Report || pageType == PageType.Document) {
                continue;
            }
            Page srcPage = srcMap.get(pageType);
            if (srcPage == null) {
                continue;
            }
            Page dstPage = dstMap.get(pageType);
            VO newData = srcPage.getUserChoices();
            if (dstPage != null) {
                dstPage.setAvailable(true); // this page can now get a value
                // Only the data source and data view pages take the incoming choice directly
                // before the manager applies it. If applying throws, the incoming choice is set
                // anyway.
                if (pageType == PageType.Datasource || pageType == PageType.DataView) {
                    dstPage.setUserChoices(newData);
                }
                try {
                    manager.applyChangesToPage(dstPage, newData, this);
                } catch (Exception e) {
                    // the changes could not be applied, keep the incoming user choice
                    dstPage.setUserChoices(newData);
                }
            } else {
                // We have no change for this page, but the page is available. Check if it is the data source page
                // or the links
                if ((pageType == PageType.Datasource || pageType == PageType.VisualLinking)
                    && dstMap.containsKey(PageType.DataView)) {
                    // data view has the same effect
                    continue;
                }
                // A missing data source or linking page is not added when the stored set has a
                // data view page, and a missing data view page is not added when it has a data
                // source page, since either kind supplies the source.
                if (pageType == PageType.DataView && dstMap.containsKey(PageType.Datasource)) {
                    // data view has the same effect
                    continue;
                }
                // Any other missing page is added as an unavailable copy of the incoming page.
                Page changedPage = srcPage.copy();
                changedPage.setAvailable(false);
                storedPages.add(changedPage);
                try {
                    // The copy first gets an empty choice of the same class, and processChanges
                    // compares it with the incoming choice and notifies the session pages after
                    // this type. The incoming choice is then put back. If creating the empty
                    // instance fails, the catch leaves whatever choice the copy holds.
                    if (newData != null) { // clean the incoming elements with the current data
                        changedPage.setUserChoices((VO)newData.getClass().newInstance());
                        processChanges(srcPage, changedPage);
                    }
                    changedPage.setUserChoices(newData);
                } catch (Exception e) {
                    // ignore, let it empty
                }
            }
        }
        // sort the pages into their order
        Collections.sort(storedPages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getCustomData() {
        return sessionData.getCustomData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreview() {
        // A copied session counts as a preview.
        return sessionData.isCopy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataViewVO> getDBViews() {
        return reportCache.getDataViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> getPages( int reportID ) {
        // An unknown report id yields an empty list rather than null.
        PageHolder holder = reportCache.getPageHolder(reportID);
        if (holder != null) {
            return holder.getPages(reportCache.isDataViewMode(), sessionData.getUserLocale());
        }
        return new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDataViewMode() {
        return reportCache.isDataViewMode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutID( int layoutId ) {
        return reportCache.getLayoutID(layoutId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> loadSession( int reportID, int loadID ) throws TransferException, PageLoadException {

        // The stored page set is looked up by load id and rebuilt on the layout of reportID.
        List<Page> diffPages = reportCache.getStoredPages(loadID);
        return loadPages(reportID, diffPages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> loadPages( int reportID, List<Page> changedPages ) throws TransferException, PageLoadException {
        // Without a layout for reportID, the changed pages themselves serve as the layout.
        PageHolder pageHolder = reportCache.getPageHolder(reportID);
        if (pageHolder == null) {
            pageHolder = new PageHolder(changedPages);
        }
        // The layout pages are requested here without a user locale.
        List<Page> layoutPages = pageHolder.getPages(reportCache.isDataViewMode(), null);
        if (layoutPages == null) {
            return null;
        }

        // If no changes are to be made then the 'layoutPages' are returned unchanged
        if (changedPages == null) {
            // Null changes return the layout pages without touching the session.
            return layoutPages;
        }

        // set the new pages for the taskwindow
        sessionData.setPagesList(layoutPages);

        // The session now holds the layout pages, so the manager and the page data setters below
        // act on them.
        PageTransferManager manager = new PageTransferManager(reportCache, sessionData, true);

        List<DataViewVO> allDataViews = null;
        // Outside preview, the data view and data source lists are prepared if they are still
        // empty. allDataViews is set only when the data view list was prepared here; otherwise the
        // search below replaces nothing.
        if (!this.isPreview()) {
            Page current = sessionData.getPage(PageType.DataView);
            if (current != null && current.getPageData() == null) {
                manager.preparePage(current, this, false);
                allDataViews = ((VOList<DataViewVO>)current.getPageData()).getVOList();
            }
            current = sessionData.getPage(PageType.Datasource);
            if (current != null && current.getPageData() == null) {
                manager.preparePage(current, this, false);
            }
        }

        // A stored plain data view is replaced by the first cached view with the same name,
        // ignoring case, that contains every stored field with matching display name and value
        // type. A null or model choice ends the whole search without change.
        search: for (Page page : changedPages) {
            if (page.getPageType() == PageType.DataView) {
                // we need to search for an equal data view
                DataViewVO datasourceVO = (DataViewVO)page.getUserChoices();
                if (datasourceVO == null || datasourceVO instanceof DataViewModel) {
                    break;
                }

                if (allDataViews != null) {
                views: for (DataViewVO vo : allDataViews) {
                        if (vo.getName().equalsIgnoreCase(datasourceVO.getName())) {
                            // check, that all fields from the report are in the view
                            for (FieldVO field : datasourceVO.getFields()) {
                                if (!hasMatchingField(field, vo.getFields())) {
                                    continue views;
                                }
                            }
                            page.setUserChoices((VO)vo); // we found the same data view
                            break search;
                        }
                    }
                }
            }
        }

        // The report page gets the report id; every other layout page is initialized and then
        // filled from each changed page of its type.
        for (Page current : layoutPages) {
            if (current.getPageType() == PageType.Report) {
                // set id
                VO value = new NumberVO(reportID);
                current.setUserChoices(value);
            } else {
                for (Page changed : changedPages) {
                    if (changed.getPageType() != current.getPageType()) {
                        continue;
                    }
                    manager.initPage(current, this, false);

                    VO oldValue = changed.getUserChoices();
                    // Only a column page starts with a copy of the old choice, so ColumnTransfer
                    // can merge the stored layout against it. Other pages start empty before the
                    // manager applies the old value.
                    current.setUserChoices(
                        oldValue != null && current.getPageType() == PageType.Column ? oldValue.copy() : null);
                    manager.applyChangesToPage(current, oldValue, this);
                }
            }
        }

        return layoutPages;
    }

    private boolean hasMatchingField( FieldVO field, List<FieldVO> incomingFields ) {
        // Fields match when their value types and their display names, obtained with the flag
        // true, agree.
        String name = field.getDisplayName(true);
        for (FieldVO vo : incomingFields) {
            if (field.getValueType() == vo.getValueType() && name.equals(vo.getDisplayName(true))) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> loadHistory( int index ) throws TransferException, PageLoadException {
        List<ISessionData.HistoryEntry> allTaskFrames = sessionData.getAllHistoryEntries();
        // An out-of-range index returns null.
        if (index < 0 || index >= allTaskFrames.size()) {
            return null;
        }
        // first load the correct task windows
        List<Page> changedPages = allTaskFrames.get(index).getPages();
        // A valid entry starts with the report page holding the layout id as a NumberVO; anything
        // else returns null.
        if (changedPages.size() == 0 || changedPages.get(0).getPageType() != PageType.Report) {
            return null;// history pages are broken
        }
        Page reportPage = changedPages.get(0);
        if (!(reportPage.getUserChoices() instanceof NumberVO)) {
            return null; // history pages are broken
        }
        int reportID = ((NumberVO)reportPage.getUserChoices()).getNumber().intValue();
        int chosendID = sessionData.getChosenReportType();
        // The chosen report type is switched first because methods such as cleanPagesAfter read it
        // while pages load. It is restored only on a RuntimeException; checked exceptions leave
        // the new id in place.
        try {
            sessionData.setChosenReportType(reportID);
            return loadPages(reportID, changedPages);
        } catch (RuntimeException re) {
            sessionData.setChosenReportType(chosendID);
            throw re;
        }
    }

    @Override
    public void checkLayout( int layoutID, Map<String, ArrayList<ReportTypeVO>> resolvedLayouts ) {
        reportCache.getPageHolder(layoutID);
        // Negative ids are blank layouts and always pass.
        if (layoutID < 0) {
            return; // it's always available
        }

        Map<String, ArrayList<ReportTypeVO>> layouts = reportCache.getLayoutTree();
        boolean found = false;
        // The id must appear in some list of the cache's layout tree; otherwise an
        // IllegalStateException carrying the layout-removed i18n key is thrown.
        if (layouts != null && layouts.size() != 0) {
            for (ArrayList<ReportTypeVO> list : layouts.values()) {
                if (list == null) {
                    continue;
                }
                for (ReportTypeVO type : list) {
                    if (type != null && type.getId() == layoutID) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return;
                }
            }
        }
        if (!found) {
            throw new IllegalStateException(ErrorCodes.layoutRemoved.getI18nKey());
        }
    }

    @Override
    public void storeHistoryEntry() {
        // store the fixed session data to the history
        int reportTypeID = sessionData.getChosenReportType();
        String layoutName;
        // Negative ids map to blank layout names: -1 to the blank report text and any other
        // negative id to the blank landscape text. Otherwise the layout's localized display name
        // labels the entry.
        if (reportTypeID < 0) {
            layoutName = reportTypeID == -1 ? Msg.getMsg("blankReport") : Msg.getMsg("blankLandscape");
        } else {
            ReportTypeVO layout = reportCache.getLayout(sessionData.getChosenReportType());
            layoutName = layout.getDisplayName(getUserLocale());
        }

        sessionData.storeHistoryEntry(layoutName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUploadAvailable() {
        // Availability follows the cache's CSV upload setting.
        return reportCache.storeUpload(LayoutCache.LayoutSetting.uploadCSV);
    }
}
