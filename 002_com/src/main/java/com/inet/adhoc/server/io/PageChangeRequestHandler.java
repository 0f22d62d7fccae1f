package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DocumentVO;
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
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.adhoc.server.io.transfer.PageLoadException;
import com.inet.adhoc.server.io.transfer.PageTransferManager;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.model.DataViewModel;
import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageChangeRequestHandler implements RequestHandler {
    private final ISessionData sessionData;
    private final PageTransferManager pageChangeHandler;
    private final TransferContext transferContext;

    public PageChangeRequestHandler( ISessionData iSessionData, PageTransferManager pageTransferHandler, TransferContext transferContext ) {
        this.sessionData = iSessionData;
        this.pageChangeHandler = pageTransferHandler;
        this.transferContext = transferContext;
    }

    @Override
    public IResponse handleRequest( IRequest request ) {
        try {
            HashMap<String, XMLSerializable> properties = request.getProperties();
            Page requestPage = request.getCurrentPage();
            PageType requestType = requestPage.getPageType();
            XMLSerializableString pageTypeStr = (XMLSerializableString)properties.get( "KEY_REQUEST_PAGE_TYPE" );
            boolean prerender = properties.containsKey( "KEY_PRE_RENDER" );
            HashMap<String, XMLSerializable> additionalProperties = new HashMap<String, XMLSerializable>();

            if( pageTypeStr == null ) {
                return new ErrorResponse( request, sessionData.getUserLocale(), "error.response.nullPageRequested", (Object[])null );
            }
            PageType pageType = PageType.valueOf( pageTypeStr.getValue() );

            boolean unsavedLayout = false;
            if  (loadStoredLayout( requestPage, additionalProperties, request.isRemoteDesignerRequest()) ) {
                unsavedLayout = !transferContext.isPreview();
                pageType = resolveTargetPageType( requestPage, requestType, pageType );
            }

            int requestIndex = indexOfPage( requestType );
            int requestedIndex = requestIndex;

            if( pageType == PageType.Next ) {
                Page nextPage = null;
                int last = sessionData.getPagesList().size() - 1;
                do {
                    requestIndex++;
                    requestIndex = Math.min( requestIndex, last );
                    nextPage = (Page)sessionData.getPagesList().get( requestIndex );
                } while( requestIndex < last && ( !nextPage.isAvailable() ) );
                pageType = nextPage.getPageType();
            } else if( pageType == PageType.Previous ) {
                Page previousPage = null;
                do {
                    requestIndex = Math.max( requestIndex - 1, 0 );
                    previousPage = (Page)sessionData.getPagesList().get( requestIndex );
                } while( requestIndex > 0 && ( !previousPage.isAvailable() ) );
                pageType = previousPage.getPageType();
            } else {
                requestIndex = indexOfPage( pageType );

            }

            Page oldPage = sessionData.getPage( requestType );
            Page newPage = sessionData.getPage( pageType );

            pageChangeHandler.prepareChanges( requestPage, transferContext );

            if( !transferContext.isPreview() ) {
                unsavedLayout |= hasUserChoicesChanged( requestPage, oldPage );
            }

            if( requestedIndex < requestIndex ) {
                pageChangeHandler.canAdvanceFromPage( requestPage, sessionData.getUserLocale(), transferContext );
            }

            transferContext.processChanges( oldPage, requestPage );

            try{
                pageChangeHandler.applyChangesToPage( oldPage, requestPage.getUserChoices(), transferContext );
            } catch( RequiresPasswordException e ) {
                if( pageType == PageType.Report ) {
                    pageChangeHandler.applyChangesToPage( oldPage, null, transferContext );
                } else {
                    throw e;
                }
            }
            pageChangeHandler.canChangeToPage( oldPage, newPage, sessionData.getUserLocale() );
            pageChangeHandler.initPage( newPage, transferContext, request.isRemoteDesignerRequest() );

            // When prerendering, check the layout and all pages with user choices.
            List<PageType> enabledPages = sessionData.getEnabledPageTypes();
            if( prerender ) {
                try {
                    transferContext.checkLayout( sessionData.getChosenReportType(), null );
                } catch( IllegalStateException e ) {
                    // reset the chosen template and its user choice
                    sessionData.setChosenReportType( 0 );
                    sessionData.getPage( PageType.Report ).setUserChoices( null );
                    throw e;
                }
                for( PageType type : enabledPages ) {
                    if( transferContext.getUserChoices( type ) != null ) {
                        Page page = sessionData.getPage( type );
                        pageChangeHandler.canAdvanceFromPage( page, sessionData.getUserLocale(), transferContext );
                    }
                }
            }

            if( unsavedLayout ) {
                sessionData.getRevision( true );
            }
            additionalProperties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );

            List<PageType> available = sessionData.getAvailablePageTypes();
            if( !enabledPages.contains( pageType ) ) {
                pageType = enabledPages.get( enabledPages.size() - 1 );
                newPage = sessionData.getPage( pageType );
                pageChangeHandler.canChangeToPage( oldPage, newPage, sessionData.getUserLocale() );
                pageChangeHandler.initPage( newPage, transferContext, false );
            }

            sessionData.getCustomData().remove( "warning.join" );
            Page filtered = newPage.copy();
            pageChangeHandler.finalFilter( filtered, additionalProperties, sessionData.getUserLocale() );
            if( filtered.getPageType() != PageType.Report || filtered.getUserChoices() != null ) {
                PageInfo info = transferContext.getPageHolder().getInfo();
                additionalProperties.put( "KEY_READY_REPORT", new XMLSerializableBoolean( info.isReadyReport() ) );
                additionalProperties.put( "KEY_REVISION", new XMLSerializableInteger( Integer.toString( sessionData.getRevision( false ) ) ) );
            }

            if( prerender ) {
                addPageWarnings( additionalProperties, available );
                transferContext.storeHistoryEntry();
            }
            return new Response( available, filtered, enabledPages, additionalProperties );
        } catch( IllegalStateException e ) {
            ErrorResponse response = new ErrorResponse( request, Msg.getMsg( sessionData.getUserLocale(), e.getMessage() ) );
            ErrorCodes errorcode = ErrorCodes.getCodeByKey( e.getMessage() );
            if( errorcode != null ) {
                response.setErrorCode( errorcode.getErrorCode() );
            }
            return response;
        } catch( TransferException e ) {
            BaseUtils.debug( e );
            BaseUtils.debug( request );
            return new ErrorResponse( request, e.getCause() != null ? e.getCause() : e, e.getErrorCode(), sessionData.getUserLocale() );
        } catch( PageLoadException e ) {
            BaseUtils.debug( e );
            BaseUtils.debug( request );
            return new ErrorResponse( request, e.getCause() != null ? e.getCause() : e );
        } catch( RequiresPasswordException e ) {
            return new ErrorResponse( request, e );
        }
    }

    /**
     * Return true when the user choices of the requested page differ from the user choices of the stored page,
     * or when the stored page has no user choices and the requested page has a non empty list or filter.
     *
     * @param oldPage The requested page with the new user choices.
     * @param newPage The page stored in the session, can be null.
     * @return true when the user choices have changed.
     * @see PageTransferManager#applyChangesToPage(Page, com.inet.adhoc.base.model.VO, TransferContext)
     * @see com.inet.adhoc.server.io.transfer.TransferContext#processChanges(Page, Page)
     */
    private boolean hasUserChoicesChanged( Page oldPage, Page newPage ) {
        boolean hasChanged = false;

        VO currentPageVO = oldPage.getUserChoices();
        VO newPageVO = newPage != null ? newPage.getUserChoices() : null;

        if( newPageVO != null && currentPageVO != null && !currentPageVO.equals( newPageVO ) ) {
            hasChanged = true;
        } else  if( newPageVO == null && currentPageVO instanceof VOList ) {
            VOList newPageVOList = (VOList)currentPageVO;
            if( newPageVOList.getVOList() != null && newPageVOList.getVOList().size() > 0 ) {
                hasChanged = true;
            }

        } else  if( newPageVO == null && currentPageVO instanceof FilterVO ) {
            FilterVO currentUserChoice = (FilterVO)currentPageVO;
            if( currentUserChoice.getFilter() != null && currentUserChoice.getFilter().getSize() > 0 ) {
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Checks the available pages and puts a found page warning into the response map.
     * @param responseMap the map which receives the warning
     * @param availablePageTypes the types of the pages to check
     * @throws TransferException if a page check fails
     * @throws PageLoadException if a page check fails
     */
    public void addPageWarnings( HashMap<String, XMLSerializable> responseMap, List<PageType> availablePageTypes ) throws TransferException, PageLoadException {
        ArrayList<Page> pages = new ArrayList<Page>();
        for( PageType type : availablePageTypes ) {
            Page page = sessionData.getPage( type );
            if( page != null ) {
                pages.add( page );
            }
        }

        boolean update = true;
        for( int i = pages.size() - 1; i >= 0; i-- ) {
            Page page = pages.get( i );
            if( page.getPageType() == PageType.Document ) {
                continue;
            }
            if( update ) {
                update = page.getUserChoices() == null || page.getUserChoices().isEmpty();
            } else {
                pageChangeHandler.canAdvanceFromPage( page, transferContext.getUserLocale(), transferContext );
            }
        }
        PageChecker.WARNING warning = PageChecker.checkPages( pages );
        if( warning != null ) {
            responseMap.put( "KEY_WARNING", new XMLSerializableString( warning.name() ) );
        }
    }

    /**
     * Sets the user choices of the requested report page to the session and resolves the target page type.
     * If the DataView page is enabled and has no view yet, the DataView page is the target.
     * @param requestPage The current page.
     * @param requestType The type of page which current page has.
     * @param pageType The type of page which the current page has to change to.
     * @return the type of the page to change to, resolved by chosen report and available pages.
     */
    private PageType resolveTargetPageType( Page requestPage, PageType requestType, PageType pageType ) {
        if( requestType != PageType.Report ) {
            throw new IllegalStateException( ErrorCodes.pageNotReportPage.getI18nKey() );
        }
        Page report = sessionData.getPage( requestType );
        report.setUserChoices( requestPage.getUserChoices() );

        if( pageType != PageType.Next ) {
            List<PageType> pages = sessionData.getEnabledPageTypes();
            if( !pages.contains( pageType ) ) {
                pageType = PageType.Next;
            }
            if( pageType != PageType.Report && pages.contains( PageType.DataView ) ) {
                Object dataview = transferContext.getUserChoices( PageType.DataView  );
                if( !(dataview instanceof DataViewModel) ) {
                    pageType = PageType.DataView;
                }
            }
        }
        return pageType;
    }

    /**
     * Returns the position of the page in page list
     *
     * @param pageType PageType to find.
     * @return position of the page in the list
     */
    private int indexOfPage( PageType pageType ) {
        List<Page> list = sessionData.getPagesList();
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ).getPageType() == pageType ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the pages of the layout chosen in the requested report page.
     *
     * @param requestedPage the requested page from the client.
     * @param responseMap the response map which receives the layout ids.
     * @param remoteDesignerRequest whether the request comes from the remote designer.
     * @return true if the pages of the session were replaced, false otherwise
     */
    private boolean loadStoredLayout( Page requestedPage, HashMap<String, XMLSerializable> responseMap, boolean remoteDesignerRequest ) throws TransferException, PageLoadException {
        if( requestedPage.getPageType() != PageType.Report ) {
            return false;
        }

        NumberVO reportTypeId = (NumberVO)requestedPage.getUserChoices();
        PageType reportType = requestedPage.getPageType();
        // Update the list of pages based on the layout ID,
        // a missing layout ID is an error.
        if( reportTypeId != null ) {
            List<Page> newPages = new ArrayList<Page>( sessionData.getPagesList() );
            if( newPages.isEmpty() ) {
                // No pages yet, load the pages of the layout
                addPagesFromLayout( newPages, reportTypeId, remoteDesignerRequest );
                sessionData.setPagesList( newPages );
            }

            int saveID = reportTypeId.getNumber().intValue();
            int refID = transferContext.getLayoutID( saveID );
            responseMap.put( "KEY_STORE_REF_ID", new XMLSerializableInteger( refID ) );
            responseMap.put( "KEY_STORE_SAVE_ID", new XMLSerializableInteger( saveID ) );
            AHConstants.LayoutType type = AHConstants.LayoutType.getType( saveID );
            switch( type ) {
                case HISTORY:
                    List<Page> history = transferContext.loadHistory( saveID - AHConstants.LayoutType.HISTORY.getOffset() );
                    if( history != null ) {
                        Page page = history.get( 0 );
                        NumberVO choice = (NumberVO)page.getUserChoices();
                        sessionData.setChosenReportType( choice.getNumber().intValue() );
                        sessionData.setPagesList( history );
                        return true;
                    }

                    break;
                case STORED:
                    sessionData.setChosenReportType( refID );
                    List<Page> stored = transferContext.loadSession( refID, saveID );
                    sessionData.setPagesList( stored );
                    requestedPage.setUserChoices( new NumberVO( refID ) );
                    return true;
                default:
                    if( !reportTypeId.equals( sessionData.getPage( reportType ).getUserChoices() ) ) {
                        // This report is different from the currently loaded one
                        sessionData.setChosenReportType( saveID );
                        // clear the current pages, add all new ones but use old ones to merge
                        List<Page> oldPages = new ArrayList<Page>();
                        oldPages.addAll( newPages );
                        newPages.clear();
                        addPagesFromLayout( newPages, reportTypeId, remoteDesignerRequest );
                        clearDocumentComments( newPages );
                        sessionData.setPagesList( newPages );
                        // Merge the default state with previous choices
                        transferContext.merge( oldPages, newPages, pageChangeHandler, saveID );
                        return true;
                    }
            }
        } else {
            throw new IllegalStateException( ErrorCodes.requiresTemplate.getI18nKey() );
        }
        return false;
    }

    /**
     * Clears the comments of the document pages.
     *
     * @param pages the list which contains the document page to modify.
     */
    private void clearDocumentComments( List<Page> pages ) {
        for( Page page : pages ) {
            if( page.getPageType() == PageType.Document ) {
                VO vo = page.getUserChoices();
                if( vo instanceof com.inet.adhoc.server.model.DocumentModel ) {
                    ((com.inet.adhoc.server.model.DocumentModel)vo).setComments( null, null );
                } else if( vo instanceof DocumentVO ) {
                    ((DocumentVO)vo).setComment( null );
                }
            }
        }
    }

    /**
     * Adds the pages of the given layout to the list and prepares them.
     * @param newPages the list which receives the pages of the given layout
     * @param reportTypeId the layoutID which indicate which layout will used
     * @throws TransferException if pages not could prepared
     */
    private void addPagesFromLayout(  List<Page> newPages, NumberVO reportTypeId, boolean localhost ) throws TransferException, PageLoadException {
        int layoutID = reportTypeId.getNumber().intValue();
        newPages.addAll( transferContext.getPages( layoutID ) );
        for( Page page : newPages ) {
            pageChangeHandler.preparePage( page, transferContext, localhost );
        }
    }
}
