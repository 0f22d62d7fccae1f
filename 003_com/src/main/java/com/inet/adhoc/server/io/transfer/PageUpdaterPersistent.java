/*
 * Gives the page transfers access to the session's pages and to the stored layouts. The
 * ServerSession supplies the current pages, locale, read-only flag and history count; the
 * LayoutCache.LayoutSession supplies page holders, stored sessions, data views and the layout
 * tree. Per-type getters and setters work on the session pages, while cleanPagesAfter and
 * processChanges push a change on one page down to the pages after it. loadSession, loadHistory
 * and loadPages replace the session pages with fresh ones from a page holder and replay stored
 * choices through a TransferDispatcher, and merge carries choices from one page list into another.
 * checkLayout rejects a stored layout id that has left the layout tree.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.PageHolder;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.adhoc.server.model.DataView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * PageUpdaterPersistent is a {@link TransferContext} that works on the pages of the server session and the stored
 * layouts.
 */
public class PageUpdaterPersistent implements TransferContext
{

    private final ServerSession reportSession;

    private final LayoutCache.LayoutSession sessionStore;

    /**
     * Constructor
     *
     * @param reportSession
     *            The latest session.
     * @param sessionStore
     *            the stored session
     */
    public PageUpdaterPersistent( ServerSession reportSession, LayoutCache.LayoutSession sessionStore )
    {
        this.reportSession = reportSession;
        this.sessionStore = sessionStore;
    }

    /**
     * Runs only for two pages of the same type whose choices both implement IDiffCreator. The new
     * choices report what was removed relative to the old ones, each later IDiffConsumer page is
     * told, and whatever those pages return becomes the next round. Example: round one offers [a];
     * if one later page returns [b], round two offers [b] to all later pages, and a round with no
     * returns ends the loop.
     */
    public void processChanges( Page from, Page to )
    {
        if ( from == null || to == null || from.getPageType() != to.getPageType() || from.getUserChoices() == null )
        {
            return;
        }

        VO fromVO = from.getUserChoices();
        if ( !( fromVO instanceof IDiffCreator ) )
        {
            return; // can not process
        }

        VO toVO = to.getUserChoices();
        if ( !( toVO instanceof IDiffCreator ) )
        {
            return; // can not process
        }

        List<Object> removed = ( (IDiffCreator)toVO ).getRemovedElements( fromVO );
        while ( removed != null && removed.size() > 0 )
        {
            List<Object> newRemovedFields = new ArrayList<Object>();
            List<Page> pagesAfter = getPagesAfterType( from.getPageType() );
            for ( Page page : pagesAfter )
            {
                if ( page.getUserChoices() instanceof IDiffConsumer )
                {
                    List<Object> getAdded = ( (IDiffConsumer)page.getUserChoices() ).notifyRemoval( removed );
                    if ( getAdded != null )
                    {
                        newRemovedFields.addAll( getAdded );
                    }
                }
            }
            // continue with the elements removed as a consequence
            removed = newRemovedFields;
        }

    }

    /**
     * Collects the session pages that come after the first page of the given type, in session
     * order and without nulls. Further pages of that type are left out, and if the type is absent
     * the list is empty.
     */
    private List<Page> getPagesAfterType( PageType pageType )
    {
        List<Page> result = new ArrayList<Page>();
        boolean nextRemoval = false;

        List<Page> pages = reportSession.getPages();
        for ( Page page : pages )
        {
            if ( page == null )
            {
                continue;
            }
            if ( page.getPageType() == pageType )
            {
                nextRemoval = true;
                continue;
            }
            if ( !nextRemoval )
            {
                continue;
            }
            result.add( page );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public PageHolder getPageHolder()
    {
        // The layout id is whatever the session currently keeps as its history count.
        return sessionStore.getPageHolder( reportSession.getHistoryCount() );
    }

    /**
     * {@inheritDoc}
     */
    public void setPageData( PageType type, VO pageData )
    {
        // Without a page of that type the data is dropped.
        Page page = reportSession.getPage( type );
        if ( page != null )
        {
            page.setPageData( pageData );
        }
    }

    /**
     * {@inheritDoc}
     */
    public VO getPageData( PageType type )
    {
        Page page = reportSession.getPage( type );
        return page != null ? page.getPageData() : null;
    }

    /**
     * {@inheritDoc}
     */
    public VO getUserChoices( PageType type )
    {
        Page page = reportSession.getPage( type );
        return page != null ? page.getUserChoices() : null;
    }

    /**
     * {@inheritDoc}
     */
    public Locale getUserLocale()
    {
        return reportSession.getUserLocale();
    }

    /**
     * {@inheritDoc}
     */
    public void cleanPagesAfter( PageType pageType )
    {
        boolean reset = false;

        // Fresh pages built for the current layout serve as the reset state for the later pages.
        List<Page> oldPages = sessionStore.getPageHolder( reportSession.getHistoryCount() ).getPages(
                                                                                                       sessionStore.isDataViewMode(),
                                                                                                       reportSession.getUserLocale() );

        List<Page> pageArray = reportSession.getPages();
        for ( Page page : pageArray )
        {
            // Pages up to and including the given type, and the Document page wherever it stands,
            // stay untouched. A later page takes its choices and data from its counterpart in the
            // layout, or, lacking one, only loses its choices. Example: for DataView in
            // Datasource, DataView, Column, Document, Filter, only Column and Filter are reset.
            if ( !reset || page.getPageType() == PageType.Document )
            {
                if ( page.getPageType() == pageType )
                {
                    reset = true;
                }
                continue;
            }

            Page oldPage = PageHandlerUtilities.getPage( page.getPageType(), oldPages );
            if ( oldPage != null )
            {
                page.setUserChoices( oldPage.getUserChoices() );
                page.setPageData( oldPage.getPageData() );
            }
            else
            {
                page.setUserChoices( null );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void merge( List<Page> x, List<Page> y, TransferDispatcher pageTransferHandler, int index )
    {
        // list to check for differenc page types
        Map<PageType, Page> xPages = new HashMap<PageType, Page>();
        Map<PageType, Page> yPages = new HashMap<PageType, Page>();
        // The maps are filled crosswise: xPages indexes the pages of y, and yPages those of x.
        for ( Page page : y )
        {
            xPages.put( page.getPageType(), page );
        }
        for ( Page page : x )
        {
            yPages.put( page.getPageType(), page );
        }
        // For a non-negative index, the session's KEY_CLIENT_AUTHOR attribute becomes the author
        // of y's Document page. This runs before the source checks, so it applies even when merge
        // returns early.
        Page targetDocumentPage = xPages.get( PageType.Document );
        if ( targetDocumentPage != null && index >= 0 )
        {
            String oldAuthor = (String)reportSession.getAttribute( "KEY_CLIENT_AUTHOR" );
            if ( oldAuthor != null && targetDocumentPage.getUserChoices() instanceof DocumentVO )
            {
                ( (DocumentVO)targetDocumentPage.getUserChoices() ).setAuthor( oldAuthor );
            }
        }
        // both lists need a source page
        if ( !xPages.containsKey( PageType.Datasource ) && !xPages.containsKey( PageType.DataView ) )
        {
            // Without a Datasource or DataView page in each list, nothing else is merged and y is
            // not sorted.
            return; // no source page
        }
        if ( !yPages.containsKey( PageType.Datasource ) && !yPages.containsKey( PageType.DataView ) )
        {
            return; // no source page
        }
        PageType[] pageTypes = PageType.values();
        for ( PageType pageType : pageTypes )
        {
            if ( pageType == PageType.Report || pageType == PageType.Document )
            {
                continue;
            }
            // A type that both lists have keeps y's page, which is made available and has x's
            // choices replayed on it. Source pages get the choices set first. If the replay
            // throws, the raw choices are set so the page still shows them.
            Page yPage = yPages.get( pageType );
            if ( yPage != null )
            {
                Page oldPage = xPages.get( pageType );
                VO choices = yPage.getUserChoices();

                if ( oldPage != null )
                {
                    oldPage.setAvailable( true );
                    if ( pageType == PageType.Datasource || pageType == PageType.DataView )
                    {
                        oldPage.setUserChoices( choices );
                    }
                    try
                    {
                        pageTransferHandler.applyChangesToPage( oldPage, choices, this ); // if possible apply previous
                                                                                          // choices
                    }
                    catch ( Exception e )
                    {
                        // no valid choices for this, error just shows the user choices
                        oldPage.setUserChoices( choices );
                    }
                }
                else if ( !( ( pageType == PageType.Datasource || pageType == PageType.VisualLinking ) && xPages.containsKey( PageType.DataView ) )
                    && !( pageType == PageType.DataView && xPages.containsKey( PageType.Datasource ) ) )
                {
                    // do not add a Datasource or VisualLinking page next to a DataView page, nor a DataView page next
                    // to a Datasource page
                    Page copy = yPage.copy();
                    // A type that only x has is copied into y as unavailable, unless this would
                    // put Datasource or VisualLinking beside a DataView page, or a DataView beside
                    // a Datasource page.
                    copy.setAvailable( false );
                    y.add( copy );
                    try
                    {
                        if ( choices != null )
                        {
                            // The copy first gets an empty instance of the choice class, which
                            // needs a no-argument constructor. processChanges then diffs x's
                            // choices against it and passes what was removed to the pages after
                            // that type in the session pages, not in y. The original choices are
                            // restored afterwards; an exception skips the remaining steps, but the
                            // copy stays in y.
                            copy.setUserChoices( choices.getClass().newInstance() );
                            processChanges( yPage, copy );
                        }
                        copy.setUserChoices( choices );
                    }
                    catch ( Exception e )
                    {
                        // ignore
                    }
                }
            }
        }
        // Sorting by Page's natural order moves the appended copies to their place among y's
        // pages.
        Collections.sort( y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getCustomData()
    {
        return reportSession.getCustomData();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPreview()
    {
        // Preview means the session is read-only.
        return reportSession.isReadOnly();
    }

    /**
     * Getter to return Database views as source.
     *
     * @return the available source of created DataViews
     */
    public List<DataViewVO> getDBViews()
    {
        return sessionStore.getDataViews();
    }

    /**
     * {@inheritDoc}
     */
    public List<Page> getPages( int layoutID )
    {
        // An unknown layout id gives an empty list rather than null.
        PageHolder holder = sessionStore.getPageHolder( layoutID );
        if ( holder != null )
        {
            return holder.getPages( sessionStore.isDataViewMode(), reportSession.getUserLocale() );
        }
        else
        {
            return new ArrayList<Page>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDataViewMode()
    {
        return sessionStore.isDataViewMode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutID( int layoutID )
    {
        return sessionStore.getLayoutID( layoutID );
    }

    /**
     * {@inheritDoc}
     */
    public List<Page> loadSession( int historyIndex, int sessionIndex ) throws TransferException,
                                                                       WrappedTransferException
    {
        List<Page> pages = sessionStore.getStoredPages( sessionIndex );
        return loadPages( historyIndex, pages );
    }

    /**
     * {@inheritDoc}
     */
    public List<Page> loadPages( int historyIndex, List<Page> sessionPages ) throws TransferException,
                                                                            WrappedTransferException
    {
        // Returns null when the holder or its pages are missing. When there is no stored session
        // it returns the fresh pages unchanged, without installing them. Otherwise the session's
        // pages are replaced before any replay, so the dispatcher and the getPage calls below work
        // on the new pages.
        PageHolder holder = sessionStore.getPageHolder( historyIndex );
        if ( holder == null )
        {
            return null;
        }
        List<Page> newPages = holder.getPages( sessionStore.isDataViewMode(), null );
        if ( newPages == null )
        {
            return null;
        }
        if ( sessionPages == null )
        {
            // no stored session
            return newPages;
        }
        reportSession.setPages( newPages );
        TransferDispatcher pageTransferHandler = new TransferDispatcher( sessionStore, reportSession, true );

        Page dataViewPage = reportSession.getPage( PageType.DataView );
        List<Object> dataViewList = null;

        // The DataView list is loaded here, unless the session is read-only, so that a stored
        // plain view can be matched against the current ones.
        if ( dataViewPage != null && dataViewPage.getPageData() == null && !reportSession.isReadOnly() )
        {
            pageTransferHandler.initPage( dataViewPage, this, false );
            dataViewList = ( (VOList)dataViewPage.getPageData() ).getVOList();
        }

        // replace a stored DataView by the matching one of the current list
        forLoop: for ( Page p : sessionPages )
        {
            // Only the first DataView page counts: a null or live DataView choice ends the search,
            // and a plain view is replaced by the first current view with the same name, ignoring
            // case, and equal fields. Without a current list the search moves on to the next
            // stored page.
            if ( p.getPageType() == PageType.DataView )
            {
                DataViewVO v = (DataViewVO)p.getUserChoices();
                if ( v == null )
                {
                    break forLoop;
                }
                if ( v instanceof DataView )
                {
                    break forLoop;
                }
                else
                {
                    if ( dataViewList == null )
                    {
                        continue forLoop;
                    }
                    for ( Object newdv : dataViewList )
                    {
                        DataViewVO newDV = (DataViewVO)newdv;
                        if ( newDV.getName().equalsIgnoreCase( v.getName() )
                            && newDV.getFields().equals( v.getFields() ) )
                        {
                            p.setUserChoices( newDV ); // use new DV
                            break forLoop;
                        }
                    }
                }
            }
        }

        for ( Page page : newPages )
        {
            // The Report page records the layout index as a NumberVO, which loadHistory later
            // reads back.
            if ( page.getPageType() == PageType.Report )
            {
                page.setUserChoices( new NumberVO( historyIndex ) );
                continue;
            }
            // Each stored page of the same type is replayed on a freshly initialised page whose
            // choices have been cleared. An exception from the replay propagates with the session
            // already holding the new pages.
            for ( Page page2 : sessionPages )
            {
                if ( page2.getPageType() == page.getPageType() )
                {
                    pageTransferHandler.initPage( page, this, false );
                    page.setUserChoices( null );
                    pageTransferHandler.applyChangesToPage( page, page2.getUserChoices(), this );
                }
            }
        }
        return newPages;
    }

    /**
     * {@inheritDoc}
     */
    public List<Page> loadHistory( int historyPos ) throws TransferException, WrappedTransferException
    {
        List<ServerSession.NamedPages> namedPages = reportSession.getPageGroups();
        // Only entries whose first page is a Report page holding a NumberVO can be loaded; any
        // other position or entry gives null.
        if ( historyPos < 0 || historyPos >= namedPages.size() )
        {
            return null;
        }
        List<Page> pages = namedPages.get( historyPos ).getPages();
        if ( pages.size() == 0 || pages.get( 0 ).getPageType() != PageType.Report )
        {
            return null;
        }

        Page first = pages.get( 0 );
        if ( !( first.getUserChoices() instanceof NumberVO ) )
        {
            return null;
        }
        int index = ( (NumberVO)first.getUserChoices() ).getNumber().intValue();
        int old = reportSession.getHistoryCount();
        try
        {
            // The history count is set before loading because getPageHolder and cleanPagesAfter,
            // both reachable during the replay, read it. Only a RuntimeException restores the
            // previous count before being rethrown.
            reportSession.setHistoryCount( index );
            return loadPages( index, pages );
        }
        catch ( RuntimeException e )
        {
            reportSession.setHistoryCount( old );
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkLayout( int layoutID, Map<String, ArrayList<com.inet.adhoc.base.model.ReportTypeVO>> layoutTree )
    {
        sessionStore.getPageHolder( layoutID );
        // Negative ids stand for the blank layouts named in storeHistoryEntry and always pass.
        if ( layoutID < 0 )
        {
            // not a stored layout
            return; // nothing to check
        }
        // the given tree is not used, the current tree of the store is checked
        layoutTree = sessionStore.getLayoutTree();
        boolean foundLayout = false;
        // The id is searched for in every group of the store's current tree, skipping null groups
        // and entries. A missing id, or an empty or null tree, throws IllegalStateException with
        // the layoutRemoved key. PageRequestHandler clears the report choice and turns this into
        // an error response.
        if ( layoutTree != null && layoutTree.size() != 0 )
        {
            l1: for ( ArrayList<ReportTypeVO> array : layoutTree.values() )
            {
                if ( array == null )
                {
                    continue;
                }
                for ( ReportTypeVO layout : array )
                {
                    if ( layout == null )
                    {
                        continue;
                    }
                    if ( layout.getId() == layoutID )
                    {
                        foundLayout = true;
                        break l1; // found it
                    }
                }
            }
            if ( !foundLayout )
            {
                throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
            }
        }
        else
        {
            throw new IllegalStateException( ErrorCodes.layoutRemoved.getI18nKey() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void storeHistoryEntry()
    {
        String name;
        int layoutId = reportSession.getHistoryCount();
        if ( layoutId < 0 )
        {
            // -1 is named with the "blankReport" message and any other negative id with
            // "blankLandscape". A stored id gets its layout's display name in the user's locale,
            // and the name goes to setPassword2.
            name = layoutId == -1 ? Msg.getMsg( "blankReport" )
                            : Msg.getMsg( "blankLandscape" );
        }
        else
        {
            ReportTypeVO layout = sessionStore.getLayout( reportSession.getHistoryCount() );
            name = layout.getDisplayName( getUserLocale() );
        }
        reportSession.setPassword2( name );
    }
}
