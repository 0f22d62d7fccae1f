package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.handler.ReportState;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferDispatcher;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.io.transfer.WrappedTransferException;
import com.inet.adhoc.server.model.DataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * PageChange-Requests are routed through this handler
 */
public class PageChangeRequestHandler implements RequestHandler2
{

    private final ServerSession session;

    private final TransferContext reportHolder;

    private final TransferDispatcher pageTransfer;

    /**
     * Create a holder for a PageChange-Request. The session must be valid.
     * 
     * @param session the session
     * @param pageTransfer for moving informations from session to report
     * @param reportHolder for holding and building informations
     */
    public PageChangeRequestHandler( ServerSession session, TransferDispatcher pageTransfer, TransferContext reportHolder )
    {
        this.session = session;
        this.pageTransfer = pageTransfer;
        this.reportHolder = reportHolder;
    }

    /**
     * Moves the session from the current page to the requested one. It applies the client's
     * choices, validates advancing, and returns the filtered target page. Failures come back as
     * error responses, not exceptions.
     */
    @Override
    public IResponse handleRequest( IRequest request )
    {
        try
        {
            // the request properties are reused as response properties
            HashMap<String, XMLSerializable> responseProperties = request.getProperties();
            Page currentPage = request.getCurrentPage();
            PageType currentType = currentPage.getPageType();

            // throws ClassCastException
            XMLSerializableString targetPageStr = (XMLSerializableString)responseProperties
                    .get( "KEY_REQUEST_PAGE_TYPE" );
            boolean isNextPreRender = responseProperties.containsKey( "KEY_PRE_RENDER" );
            responseProperties.clear();
            if( targetPageStr == null )
            {
                return new ErrorResponse( request, session.getUserLocale(),
                        "error.response.nullPageRequested", (Object[])null );
            }
            // An unknown page name throws IllegalArgumentException from valueOf, which the catch
            // blocks below do not handle.
            PageType targetType = PageType.valueOf( targetPageStr.getValue() );

            boolean updateHistoryCount = false;
            // This must run before the page indexes are computed, because loading a layout
            // replaces the session's page list.
            if( applyStoredLayout( currentPage, responseProperties ) )
            {
                // a new layout was applied from history, template-store or from db store
                // update the history count at the end unless it is part of a preview operation
                updateHistoryCount = !reportHolder.isPreview();
                targetType = resolveTargetPage( currentPage, currentType, targetType );
            }

            // figure out the targetPage according to the history and check if the user can advance

            // startPageIndex is our reference for determining wether the user has advanced compared to the previous
            // pagetype
            // and wether we are doing a check up for a previous page
            int targetIndex = indexOfPageType( currentType );
            int startPageIndex = targetIndex;

            Page targetPageData = null;

            // Next steps forward past unavailable pages but is clamped to the last page. If no
            // later page is available, the last page is used anyway.
            if( targetType == PageType.Next )
            {// target is a dynamic page => we need to find the new page depending on history
                PageType newTarget = null;
                int endpos = session.getPages().size() - 1;
                do
                {
                    targetIndex++;
                    targetIndex = Math.min( targetIndex, endpos );

                    targetPageData = session.getPages().get( targetIndex );
                }
                while( targetIndex < endpos && !targetPageData.isAvailable() ); // found next available page
                newTarget = targetPageData.getPageType();
                targetType = newTarget;
            }
            else
                if( targetType == PageType.Previous )
                {
                    // Previous steps backward past unavailable pages and stops at index 0 even if
                    // that page is unavailable.
                    PageType newTarget = null;
                    do
                    {
                        targetIndex = Math.max( targetIndex - 1, 0 );

                        targetPageData = session.getPages().get( targetIndex );
                    }
                    while( targetIndex > 0 && !targetPageData.isAvailable() ); // found previous entry
                    newTarget = targetPageData.getPageType();
                    targetType = newTarget;
                }
                else
                {// the target is a absolute page, find
                    targetIndex = indexOfPageType( targetType );
                }

            // transform the current page and the data - in this case inserting user choices
            Page srcPage = session.getPage( currentType );
            Page dstPage = session.getPage( targetType );
            // Prepares the changes before the history count and advance checks, which read the
            // report holder.
            pageTransfer.prepareChanges( currentPage, reportHolder );

            if( !reportHolder.isPreview() )
            {
                // Only a real edit compared with the stored page counts as a new revision. Preview
                // runs never do.
                updateHistoryCount |= hasUnsavedChanges( currentPage, srcPage );
            }
            // Validation runs only when moving forward. Going back is always allowed, even with
            // incomplete choices.
            boolean canAdvance = startPageIndex < targetIndex; // true => advance, false => go back in history
            if( canAdvance )
            {
                pageTransfer.canAdvanceFromPage( currentPage, session.getUserLocale(), reportHolder );
            }

            reportHolder.processChanges( srcPage, currentPage );
            try
            {
                // The choices are applied to the session's page object, not the client copy, so
                // the session keeps them for later requests.
                pageTransfer.applyChangesToPage( srcPage, currentPage.getUserChoices(), reportHolder );
            }
            catch( RequiresPasswordException e )
            {
                // Only the Report page tolerates a password demand. Its choices are dropped and
                // the data source page is given the chance to provide credentials. For any other
                // target the exception ends the request.
                if( targetType == PageType.Report )
                {
                    // the report requires a password
                    // let's check, maybe the datasource page can supply us valid data
                    pageTransfer.applyChangesToPage( srcPage, null, reportHolder );
                }
                else
                {
                    throw e;
                }
            }

            pageTransfer.canChangeToPage( srcPage, dstPage, session.getUserLocale() );
            pageTransfer.initPage( dstPage, reportHolder, request.isRemoteDesignerRequest() );

            List<PageType> enabledPageTypes = session.getEnabledPageTypes();

            // on pre-render the entire history is validated
            if( isNextPreRender )
            {
                try
                {
                    // On failure the history count and the report selection are reset before
                    // rethrowing, so the session does not point at a layout that failed
                    // validation.
                    reportHolder.checkLayout( session.getHistoryCount(), null );
                }
                catch( IllegalStateException e )
                {
                    session.setHistoryCount( 0 );

                    Page report = session.getPage( PageType.Report );
                    report.setUserChoices( null );
                    throw e;
                }

                // Every enabled page with choices must pass the advance check, not just the
                // current one.
                for( Iterator<PageType> iterator = enabledPageTypes.iterator(); iterator.hasNext(); )
                {
                    PageType pageType = iterator.next();

                    if( reportHolder.getUserChoices( pageType ) != null )
                    {
                        pageTransfer.canAdvanceFromPage( session.getPage( pageType ), session.getUserLocale(),
                                reportHolder );
                    }
                }
            }

            // Done at the end because the checks above may throw.
            if( updateHistoryCount )
            {
                // done at the end because the checks above may throw
                session.countPages( true );
            }

            responseProperties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );

            List<PageType> availablePageTypes = session.getAvailablePageTypes();

            // The last entry is read without an emptiness check, so the enabled list is expected
            // to hold at least one page.
            if( !enabledPageTypes.contains( targetType ) )
            {
                // the target page is not enabled => change to the last enabled page
                targetType = enabledPageTypes.get( enabledPageTypes.size() - 1 );

                dstPage = session.getPage( targetType );
                pageTransfer.canChangeToPage( srcPage, dstPage, session.getUserLocale() );
                // The fallback page is always initialized as a non-remote-designer request.
                pageTransfer.initPage( dstPage, reportHolder, false );
            }

            // reset join warning
            session.getCustomData().remove( "warning.join" );

            // The filter works on a copy, so changes made for the response do not alter the
            // session's page.
            Page filteredPage = dstPage.copy();
            // process invalid content => preferably change page
            pageTransfer.finalFilter( filteredPage, responseProperties, session.getUserLocale() );
            // The report readiness and revision are sent only when the page has something to show.
            // A Report page without a selection skips them.
            if( filteredPage.getPageType() != PageType.Report || filteredPage.getUserChoices() != null )
            {
                ReportState info = reportHolder.getPageHolder().getInfo();
                responseProperties.put( "KEY_READY_REPORT", new XMLSerializableBoolean(
                        info.isReadyReport() ) );
                String countPages = Integer.toString( session.countPages( false ) );
                responseProperties.put( "KEY_REVISION", new XMLSerializableInteger( countPages ) );
            }

            // Warnings and the history entry are added only on pre-render, after the whole history
            // passed validation.
            if( isNextPreRender )
            {// any other state would make it not valid
                addWarnings( responseProperties, availablePageTypes );
                reportHolder.storeHistoryEntry();
            }

            Response response = new Response( availablePageTypes, filteredPage, enabledPageTypes, responseProperties );

            return response;
        }
        catch( IllegalStateException e )
        {
            ErrorResponse errorResponse = new ErrorResponse( request, Msg.getMsg( session.getUserLocale(),
                    e.getMessage() ) );
            // The exception message is used both as a message key and as an error code key.
            // Messages that are not known keys get no error code.
            ErrorCodes code = ErrorCodes.getCodeByKey( e.getMessage() );
            if( code != null )
            {
                errorResponse.setErrorCode( code.getErrorCode() );
            }
            return errorResponse;
        }
        catch( TransferException e )
        {
            return new ErrorResponse( request, e.getCause(), e.getErrorCode(), session.getUserLocale() );
        }
        catch( WrappedTransferException e )
        {
            return new ErrorResponse( request, e.getCause() );
        }
        catch( RequiresPasswordException e )
        {
            return new ErrorResponse( request, e );
        }
    }

    /**
     * Compares the user choices of the page with the default data.
     * 
     * @param sourcePage the page to compare
     * @param defaultPage the data to compare with
     * @return true, if the user choices differ from the default data or if there is no default data but non-empty user
     *         choices, otherwise false
     */
    private boolean hasUnsavedChanges( Page sourcePage, Page defaultPage )
    {
        boolean hasChanged = false;

        VO curData = sourcePage.getUserChoices();
        VO layoutData = defaultPage != null ? defaultPage.getUserChoices() : null;

        if( layoutData != null && curData != null && !curData.equals( layoutData ) )
        {
            hasChanged = true;
        }
        else
            if( layoutData == null && curData instanceof VOList )
            {
                if( ( (VOList)curData ).getVOList() != null && ( (VOList)curData ).getVOList().size() > 0 )
                {
                    hasChanged = true;
                }
            }
            else
                if( layoutData == null && curData instanceof FilterVO )
                {
                    if( ( (FilterVO)curData ).getFilter() != null && ( (FilterVO)curData ).getFilter().getSize() > 0 )
                    {
                        hasChanged = true;
                    }
                }
        return hasChanged;
    }

    /**
     * Add the necessary warnings for this pageChange. If some warnings are present, response properties will contain
     * them.
     * 
     * @param targetProperties the responseProperties
     * @param availablePageTypes pages to check
     */
    private void addWarnings( HashMap<String, XMLSerializable> targetProperties, List<PageType> availablePageTypes )
    {
        // Page types without a session page are skipped before checking.
        List<Page> aPages = new ArrayList<Page>();
        for( Iterator<PageType> iterator = availablePageTypes.iterator(); iterator.hasNext(); )
        {
            PageType tmpType = iterator.next();
            Page page = session.getPage( tmpType );
            if( page != null )
            {
                aPages.add( page );
            }
        }
        PageChecker.WARNING warn = PageChecker.checkPages( aPages );

        if( warn != null )
        {
            targetProperties.put( "KEY_WARNING", new XMLSerializableString( warn.name() ) );
        }
    }

    /**
     * Resolve the page where the user should be redirected
     * 
     * @param currentPage the current page
     * @param currentType the type of the current page
     * @param targetType the requested page
     * @return the determined target page
     */
    private PageType resolveTargetPage( Page currentPage, PageType currentType, PageType targetType )
    {
        if( currentType != PageType.Report )
        {
            throw new IllegalStateException( ErrorCodes.pageNotReportPage.getI18nKey() );
        }
        Page reportPage = session.getPage( currentType );
        reportPage.setUserChoices( currentPage.getUserChoices() );

        // a page that is not enabled falls back to the next page; without a user data view
        // the DataView page is shown
        if( targetType != PageType.Next )
        {
            List<PageType> enabledPageTypes = session.getEnabledPageTypes();
            // the requested layout does not point to an allowed page
            if( !enabledPageTypes.contains( targetType ) )
            {
                targetType = PageType.Next;
            }
            if( targetType != PageType.Report
                    && enabledPageTypes.contains( PageType.DataView )
                    && !( reportHolder.getUserChoices( PageType.DataView ) instanceof DataView ) )
            {
                targetType = PageType.DataView;
            }
        }
        return targetType;
    }

    private int indexOfPageType( PageType type )
    {
        List<Page> pages = session.getPages();
        for( int i = 0; i < pages.size(); i++ )
        {
            if( pages.get( i ).getPageType() == type )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check the passed refId if it is valid and load the layout into the user session. Note: This must be done in the
     * following prioritization 1. branch from history 2. branch from store 3. branch from template
     * 
     * @param page the page that holds it is own data/user choices
     * @param responseProperties so we can write into additional data transfers
     * @return if a new layout has been applied
     * @throws WrappedTransferException when encountering an Exception while processing the data
     * @throws TransferException when a transferExcpetion happens
     */
    private boolean applyStoredLayout( Page page, HashMap<String, XMLSerializable> responseProperties )
            throws TransferException, WrappedTransferException
    {
        if( page.getPageType() != PageType.Report )
        {
            return false;
        }
        // On the Report page the user choice is expected to be the layout reference id.
        NumberVO refIdVO = (NumberVO)page.getUserChoices();
        PageType currentType = page.getPageType();

        if( refIdVO != null )
        {
            // load the layout pages if the session has no pages yet
            List<Page> copyPages = new ArrayList<>( session.getPages() );
            // Layout pages are added only to an empty session. An existing page list is kept for
            // the branches below.
            if( copyPages.isEmpty() )
            {
                addLayoutPages( copyPages, refIdVO );
                session.setPages( copyPages );
            }

            int refId = refIdVO.getNumber().intValue();
            // The layout type is derived from the saved id itself, and a STORED id maps to its
            // layout id through the report holder.
            int layoutRefId = reportHolder.getLayoutID( refId );

            responseProperties.put( "KEY_STORE_REF_ID", new XMLSerializableInteger( layoutRefId ) );
            responseProperties.put( "KEY_STORE_SAVE_ID", new XMLSerializableInteger( refId ) );

            switch( AHConstants.LayoutType.getType( refId ) )
            {
                case STORED :
                    // Integer.MIN_VALUE means the stored tree node has no layout. The session is
                    // then reset to a lone empty Report page and history 0.
                    if( layoutRefId != Integer.MIN_VALUE )
                    {
                        session.setHistoryCount( layoutRefId );
                        copyPages = reportHolder.loadSession( layoutRefId, refId );
                        session.setPages( copyPages );

                        page.setUserChoices( new NumberVO( layoutRefId ) );
                        return true;
                    }
                    // when tree node has no layout
                    // startPage => reportPage
                    copyPages = new ArrayList<Page>();
                    copyPages.add( new Page( PageType.Report ) );
                    session.setPages( copyPages );
                    session.setHistoryCount( 0 );
                    page.setUserChoices( null );
                    return true;
                default :
                    // The layout is reloaded only when the selected id differs from the one
                    // already on the session's Report page. Re-sending the same id changes
                    // nothing.
                    if( !refIdVO.equals( session.getPage( currentType ).getUserChoices() ) )
                    {
                        session.setHistoryCount( refId );
                        List<Page> oldPages = new ArrayList<Page>();
                        oldPages.addAll( copyPages );

                        copyPages.clear();
                        addLayoutPages( copyPages, refIdVO );

                        session.setPages( copyPages );

                        // The old pages are merged into the new layout pages, so choices already
                        // made can carry over.
                        reportHolder.merge( oldPages, copyPages, pageTransfer, refId );
                        return true;
                    }
                    break;
                case HISTORY :
                    // History ids are shifted by the HISTORY offset to get the history index. A
                    // null result leaves the session as it was and returns false.
                    List<Page> pages = reportHolder.loadHistory( refId - AHConstants.LayoutType.HISTORY.getOffset() );
                    if( pages != null )
                    {
                        // The first history page's choice holds the history count to restore.
                        session.setHistoryCount( ( (NumberVO)pages.get( 0 ).getUserChoices() ).getNumber().intValue() );
                        session.setPages( pages );

                        return true;
                    }
            }
            return false;
        }
        throw new IllegalStateException( ErrorCodes.requiresTemplate.getI18nKey() );
    }

    // adds the pages of the layout with the given id
    private void addLayoutPages( List<Page> targetList, NumberVO refId )
    {
        int layoutId = refId.getNumber().intValue();
        List<Page> layoutPages = reportHolder.getPages( layoutId );
        targetList.addAll( layoutPages );
    }
}
