/*
 * Routes each page lifecycle call to the handler registered for the page's type. When changes are
 * applied and the handler accepts them, it also stores them as the page's user choices. Handlers
 * come from two maps: per-instance handlers for the report, table linking and data view pages,
 * which need the layout cache or the server session, and one static map shared by all dispatchers
 * for the other page types. A page type whose handler is null or absent gets default behavior: its
 * changes are stored directly, and all checks and hooks are skipped.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TransferDispatcher implements TransferHandler {

    /**
     * Shared by every dispatcher; a null value marks a page type without special handling, which
     * getHandler treats the same as an absent type.
     */
    private static final Map<PageType, TransferHandler> defaultHandlers = new HashMap<PageType, TransferHandler>() {{
            // datasource
            put( PageType.Datasource, new DatasourceTransfer() );
            // column
            put( PageType.Column, new ColumnTransfer() );
            // filter
            put( PageType.Filter, null );
            // groups
            put( PageType.Groups, new GroupsTransfer() );
            // summary
            put( PageType.Summary, new SummaryTransfer() );
            // chart
            put( PageType.Chart, null );
            // crosstab
            put( PageType.Crosstab, null );
            // mailing label
            put( PageType.MailingLabel, null );
            // document page
            put( PageType.Document, null );
        }};

    /**
     * Filled in the constructor; entries here take precedence over the static defaults.
     */
    private Map<PageType, TransferHandler> handlers = new HashMap<>();

    public TransferDispatcher( LayoutCache.LayoutSession reportCache, ServerSession server ) {
        this( reportCache, server, false );
    }

    /**
     * The flag is only passed on to the data view handler.
     */
    public TransferDispatcher( LayoutCache.LayoutSession reportCache, ServerSession server, boolean generateCreateDateField ) {
        // report
        handlers.put( PageType.Report, new ReportTransfer( reportCache ) );
        // link tables
        handlers.put( PageType.VisualLinking, new JoinTransfer( server ) );
        // DataView
        handlers.put( PageType.DataView, new DataViewTransfer( server, generateCreateDateField ) );
    }

    public TransferHandler getHandler( PageType type ) {
        // containsKey is used so that an instance entry always wins over the defaults, even if it
        // were mapped to null.
        return handlers.containsKey( type ) ? handlers.get( type ) : defaultHandlers.get( type );
    }

    /** 
     * {@inheritDoc}<br/>
     * Delegates the call to the handler of the page type
     * and assigns the changes input parameter into the form page user choices.
     */
    @Override
    public boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException, WrappedTransferException {
        // A null page is rejected with nullPageRequested before any handler runs.
        if( page == null ) {
            throw new TransferException( context.getUserLocale(), ErrorCodes.nullPageRequested );
        }
        TransferHandler handler = getHandler( page.getPageType() );
        // Only a page with no user choices yet gets a copy; when the page already has choices, the
        // caller's own object is handed on and stored.
        if( page.getUserChoices() == null && changes != null ) {
            // the page gets its own copy of the changes
            changes = changes.copy();
        }
        if( handler == null ) {
            page.setUserChoices( changes );
        } else {
            // The handler runs before the new choices are stored, so it can compare
            // page.getUserChoices() as the old value with changes as the new one, and any edits it
            // makes to changes are stored too. A false result leaves the old choices in place and
            // is returned to the caller.
            if( handler.applyChangesToPage( page, changes, context ) ) {
                page.setUserChoices( changes );
            } else {
                return false;
            }
        }
        return true;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void canAdvanceFromPage( Page page, Locale locale, TransferContext context ) throws TransferException, WrappedTransferException {
        // Page types without a handler always allow advancing.
        if( page == null ) {
            throw new TransferException( locale, ErrorCodes.nullPageRequested );
        }
        TransferHandler handler = getHandler( page.getPageType() );
        if( handler == null ) {
            return;
        }
        handler.canAdvanceFromPage( page, locale, context );
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void canChangeToPage( Page current, Page target, Locale locale ) throws TransferException, WrappedTransferException {
        // Only the current page's handler decides; the target page's type is not consulted.
        if( current == null ) {
            throw new TransferException( locale, ErrorCodes.nullPageRequested );
        }
        TransferHandler handler = getHandler( current.getPageType() );
        if( handler == null ) {
            return;
        }
        handler.canChangeToPage( current, target, locale );
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void initPage( Page page, TransferContext context, boolean initial ) throws TransferException, WrappedTransferException {
        if( page == null ) {
            // A null page here is reported as pageInactive, unlike the nullPageRequested code used
            // by the other checks.
            throw new TransferException( context.getUserLocale(), ErrorCodes.pageInactive );
        }
        TransferHandler handler = getHandler( page.getPageType() );
        if( handler == null ) {
            return;
        }
        handler.initPage( page, context, initial );
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> params, Locale locale ) {
        // finalFilter and prepareChanges ignore a null page silently instead of throwing.
        if( page == null ) {
            return;
        }
        TransferHandler handler = getHandler( page.getPageType() );
        if( handler == null ) {
            return;
        }
        handler.finalFilter( page, params, locale );
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void prepareChanges( Page page, TransferContext context ) {
        if( page == null ) {
            return;
        }
        TransferHandler handler = getHandler( page.getPageType() );
        if( handler == null ) {
            return;
        }
        handler.prepareChanges( page, context );
    }

}
