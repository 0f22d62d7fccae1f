/*
 * Maps each AdHoc command to the request handler that serves it, handing over the session, the
 * layout cache and the transfer helpers that handler needs. Before dispatching, createHandler
 * returns a fixed error handler in two cases: the session is not initialised for a command that
 * requires it, or no layout cache is set for anything but a visual link request. The factory keeps
 * state across calls: one page transfer manager shared by non-copy sessions, and one preview
 * handler whose locale is reset on each Preview request.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.MissingInitException;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.server.io.transfer.PageTransferManager;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.PageUpdaterPersistent;
import com.inet.adhoc.server.visualdb.DataSourceVLCommandFactory;
import com.inet.adhoc.server.visualdb.VisualLinkHandler;
import com.inet.report.BaseUtils;
import com.inet.viewer.RenderData;

import java.util.Locale;

/**
 * Creates the request handlers for the AdHoc commands.
 */
public class HandlerFactory2 implements HandlerFactory {

    /**
     * Created lazily by getPageTransfer from the first non-copy session it sees, then reused for
     * every later non-copy session of this factory.
     */
    private PageTransferManager pageTransfer;

    /**
     * May be null; while it is, createHandler answers every command except VLRequest with the
     * adhoc-inactive error.
     */
    private SessionLayouts layoutCache;

    /**
     * When null, visual link handlers are allowed to use data sources.
     */
    private final IPermission permission;

    /**
     * One instance serves all Preview commands, so its user locale is whatever the most recent
     * Preview request set.
     */
    private RenderDataHandler previewHandler;

    /**
     * creates a new handler factory
     * @param renderData the render data
     * @param layoutCache the layout cache
     * @param permission the permissions or null
     */
    public HandlerFactory2( RenderData renderData , SessionLayouts layoutCache, IPermission permission )
    {
        this.layoutCache = layoutCache;
        this.permission = permission;
        this.previewHandler = new RenderDataHandler( renderData );
    }

    /**
     * Returns the page transfer for the session; it is shared unless the session is a copy.
     * @param session the session data
     * @return the page transfer
     */
    public PageTransferManager getPageTransfer(ISessionData session) {
        if(!session.isCopy()) {
            if (pageTransfer == null) {
                pageTransfer = new PageTransferManager(layoutCache, session);
            }
            return pageTransfer;
        } else {
            return new PageTransferManager(layoutCache, session);
        }
    }

    /**
     * Builds a new updater on every call, so each handler that asks for one gets its own; a null
     * session yields null.
     */
    public TransferContext getPageUpdater(ISessionData session) {
        if(session == null) {
            return null;
        }
        return new PageUpdaterPersistent( session, layoutCache);
    }

    /**
     * The checks run in a fixed order: the init check comes first, so an uninitialised session
     * gets a missing-init error even when no layout cache is set. The session must not be null,
     * because its custom data is read before anything else.
     */
    @Override
    public RequestHandler createHandler( final ISessionData session, AHCommand command, IEngineCreator engineCreator, boolean newInstanceRequested ) {
        if( !session.getCustomData().containsKey( "init.done" ) && command.requiresInit() ) { //$NON-NLS-1$
            return new RequestHandler() {
                @Override
                public IResponse handleRequest( IRequest request ) throws ResponseException {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Received AdHoc Request for unknown session: Command=" //$NON-NLS-1$
                                + request.getCommand() + ", Page=" + (request.getCurrentPage() != null ? request.getCurrentPage().getPageType().name() : "none") ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return new ErrorResponse( request, new MissingInitException() );
                }
            };
        }

        if( layoutCache == null && command != AHCommand.VLRequest ) {
            // The locale is read here, when the handler is created, not when the request later
            // arrives.
            final Locale locale = session.getUserLocale();
            return new RequestHandler() {
                @Override
                public IResponse handleRequest( IRequest request ) throws ResponseException {
                    return new ErrorResponse( request, null, ErrorCodes.adhocInactive, locale );
                }
            };
        }

        switch( command ) {
            case Init:
                return new InitHandler( session, layoutCache, newInstanceRequested );
            case GetPage:
                return new GetPageHandler( session, getPageTransfer(session), getPageUpdater(session));
            case GetTableSourceDetails:
                return new TableSourceDetailsHandler( session );
            case GetUpdatedDatasources:
                return new UpdatedDatasourcesHandler( session );
            case StoreSettings:
                return new StoreSettingsHandler( layoutCache, session );
            case RemoveSettings:
                return new RemoveSettingsHandler( layoutCache, session );
            case DataUpload:
                return new DataUploadHandler( layoutCache, session,  getPageTransfer(session), getPageUpdater(session) );
            case SetPassword:
                return new PasswordHandler( session );
            case UpdatePage:
                return new UpdatePageHandler( session, getPageUpdater(session), getPageTransfer(session) );
            case GetAvailablePages:
                RequestHandler result = null;
                ISessionData copiedSession = session;
                // The handler works on a copy of the session, so the page transfer it gets comes
                // from the copy branch of getPageTransfer whenever that copy reports isCopy.
                if (command == AHCommand.GetAvailablePages) {
                    copiedSession = session.createCopy();
                }
                result = new GetPageHandler(copiedSession, getPageTransfer(copiedSession),getPageUpdater(copiedSession));
                return result;
            case Preview:
                // The shared handler is changed before it is returned, so the locale has to be set
                // again for each request.
                previewHandler.setUserLocale(session.getUserLocale());
                return previewHandler;
            case ReportInfo:
                return new ReportInfoHandler(session, layoutCache);
            case CreateEngine:
                return new CreateEngineHandler( engineCreator );
            case VLRequest:
                // Data sources are allowed unless a permission object exists and denies them.
                return new VisualLinkHandler( session, new DataSourceVLCommandFactory( session ),
                        permission != null ? permission.allowedToUseDatasources() : true );
            case LoadDump:
                return new LoadDumpHandler( session, layoutCache, getPageUpdater(session) );
            case Ping:
                return new RequestHandler() {
                    @Override
                    public IResponse handleRequest( IRequest request ) throws ResponseException {
                        return new Response();
                    }
                };
            default:
                throw new IllegalStateException( "unknown AHCommand " + command.name() ); //$NON-NLS-1$
        }
    }

    /**
     * @param layoutCache the layoutCache to set
     */
    @Override
    public void setLayoutCache( SessionLayouts layoutCache ) {
        // Only handlers created after this call see the new cache; handlers created earlier keep
        // the one they were given. Passing null switches createHandler to the inactive error path.
        this.layoutCache = layoutCache;
    }
}
