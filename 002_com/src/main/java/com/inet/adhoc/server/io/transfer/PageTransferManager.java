/*
 * Routes each page-transfer call to the handler for the page's type. Per-session handlers for the
 * Report, VisualLinking and DataView types, built in the constructor, take precedence over a
 * shared static table for the other types. A type mapped to null, or absent from both maps, has no
 * handler. In that case applyChangesToPage stores the data as the page's user choices, and the
 * other methods return without acting. A null page raises a TransferException in the methods that
 * declare one, and finalFilter and prepareChanges ignore it.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PageTransferManager implements PageTransferHandler {

	/**
	 * Shared by all instances, so these handlers see every session. Filter, Chart, Crosstab and
	 * MailingLabel map to null, which getHandler treats the same as no handler.
	 */
	private static final Map<PageType, PageTransferHandler> defaultHandlers = new HashMap<PageType, PageTransferHandler>() {
		{
			put(PageType.Datasource, new DatasourceTransfer());
			put(PageType.Column, new ColumnTransfer());
			put(PageType.Filter, null);
			put(PageType.Groups, new GroupsPageTransfer());
			put(PageType.Summary, new SummaryPageTransfer());
			put(PageType.Chart, null);
			put(PageType.Crosstab, null);
			put(PageType.MailingLabel, null);
			put(PageType.Document, new DocumentTransfer());
		}
	};
	
	
	/**
	 * Handlers that need the session or the layout cache; getHandler consults this map before
	 * defaultHandlers.
	 */
	private Map<PageType, PageTransferHandler> handlers = new HashMap<PageType, PageTransferHandler>();
	
	public PageTransferManager(SessionLayouts sessionLayouts, final ISessionData session) {
        this( sessionLayouts, session, false );
    }

    public PageTransferManager( SessionLayouts sessionLayouts, final ISessionData session, boolean dataViewMode ) {
        handlers.put( PageType.Report, new ReportTypesPageTransfer( sessionLayouts ) );
		handlers.put( PageType.VisualLinking, new VisualLinkingPageTransfer(session) );
		handlers.put( PageType.DataView, new DataViewTransfer( session, dataViewMode ) );
	}

	public PageTransferHandler getHandler(final PageType type) {
		// containsKey is used rather than a null check on get, so any key present here hides the
		// default even if its value is null. For example, Groups is not in this map, so the static
		// GroupsPageTransfer is returned.
		return handlers.containsKey(type) ? handlers.get(type) : defaultHandlers.get(type);
	}

    @Override
    public boolean applyChangesToPage( Page page, VO data, TransferContext context ) throws TransferException, PageLoadException {
		if( page == null) throw new TransferException( context.getUserLocale(), ErrorCodes.nullPageRequested);

		PageTransferHandler handler = getHandler(page.getPageType());

        // When the page has no choices yet, the incoming data is copied so the page does not hold
        // the caller's object. Once choices exist, the data is passed on unchanged.
        if( page.getUserChoices() == null && data != null ) {
            data = data.copy();
		}

		if( handler == null ) {
			page.setUserChoices( data );
			return true;
		} else {
            // The handler runs before setUserChoices, so it can compare the page's old choices
            // with the new data, as VisualLinkingPageTransfer does. A false result leaves the old
            // choices in place.
            if( handler.applyChangesToPage( page, data, context ) ) {
                page.setUserChoices( data );
				return true;
			}
		}
		return false;
    }

	@Override
	public void canAdvanceFromPage(Page page, Locale locale, TransferContext context) throws TransferException, PageLoadException {
		if( page == null) throw new TransferException(locale, ErrorCodes.nullPageRequested);

		PageTransferHandler handler = getHandler(page.getPageType());
		if( handler == null ) {
			return;
		} else {
			handler.canAdvanceFromPage( page, locale, context );
		}
	}

	@Override
	public void canChangeToPage(Page page,Page destinationPage, Locale locale) throws TransferException, PageLoadException {
		if( page == null) throw new TransferException(locale, ErrorCodes.nullPageRequested);
		PageTransferHandler handler = getHandler(page.getPageType());
		if( handler == null ) {
			return;
		} else {
			handler.canChangeToPage( page, destinationPage, locale );
		}
	}

	@Override
	public void initPage(Page page, TransferContext context, boolean invalidate) throws TransferException, PageLoadException {
		// Here a null page is reported as pageInactive, while the other checks use
		// nullPageRequested.
		if( page == null) throw new TransferException(context.getUserLocale(), ErrorCodes.pageInactive);
		PageTransferHandler handler = getHandler(page.getPageType());
		if( handler == null ) {
			return;
		} else {
			handler.initPage( page, context, invalidate );
		}

	}

	@Override
	public void finalFilter(Page page, Map<String, XMLSerializable> customParameter, Locale locale) {
		if( page == null) return;
		PageTransferHandler handler = getHandler(page.getPageType());
		if( handler == null ) return;
		handler.finalFilter(page,customParameter,locale);
	}

	@Override
	public void prepareChanges(Page page, TransferContext context) {
		if( page == null) return;
		PageTransferHandler handler = getHandler(page.getPageType());
		if( handler == null ) return;
		 handler.prepareChanges( page, context );
	}

    @Override
    public void preparePage( Page page, TransferContext context, boolean invalidate ) throws TransferException, PageLoadException {
        if( page == null ) {
            throw new TransferException( context.getUserLocale(), ErrorCodes.pageInactive );
        }
        PageTransferHandler handler = getHandler( page.getPageType() );
        if( handler == null ) {
            return;
        } else {
            handler.preparePage( page, context, invalidate );
        }
    }
}
