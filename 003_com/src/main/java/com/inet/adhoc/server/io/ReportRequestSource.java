package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.MissingInitException;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.intf.AccessRule;
import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.server.io.transfer.PageUpdaterPersistent;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferDispatcher;
import com.inet.adhoc.server.visualdb.VLCommandFactory;
import com.inet.adhoc.server.visualdb.VisualLinkingHandler;
import com.inet.report.BaseUtils;
import com.inet.viewer.RenderData;

import java.util.Locale;

/**
 * Creates the request handlers for the ad hoc commands.
 */
public class ReportRequestSource implements HandlerFactory {

    /** The transfer dispatcher shared by writable sessions. */
    private TransferDispatcher persistentTransfer;

    private RenderDataMethodHandler previewHandler;

    private LayoutCache.LayoutSession cache;

    private final AccessRule cacheInterface;

    /**
     * Constructor.
     *
     * @param viewer The viewer requests calls are dispatched to.
     * @param cache the cache to use
     * @param cacheInterface check the rights for the request handling
     */
    public ReportRequestSource(RenderData viewer, LayoutCache.LayoutSession cache, AccessRule cacheInterface) {
        this.cache = cache;
        this.cacheInterface = cacheInterface;
        previewHandler = new RenderDataMethodHandler(viewer);
    }

    /**
     * Get the transfer dispatcher for the session. Writable sessions share one instance, read-only sessions get a new
     * one each time.
     *
     * @param session the session for which the transfer dispatcher is requested
     * @return the transfer dispatcher
     */
    public TransferDispatcher getPersistentTransfer(ServerSession session) {
        if (!session.isReadOnly()) {
            if (persistentTransfer == null) {
                persistentTransfer = new TransferDispatcher(cache, session);
            }
            return persistentTransfer;
        }
        return new TransferDispatcher(cache, session);
    }

    /**
     * Creates a new page updater for the session.
     *
     * @param session the session for which the page updater is requested
     * @return the page updater, or null if the session is null
     */
    public TransferContext getPageUpdater(ServerSession session) {
        if (session == null) {
            return null;
        }
        return new PageUpdaterPersistent(session, cache);
    }

    @Override
    public RequestHandler2 createHandler(ServerSession server, AHCommand command, IEngineCreator engine) {

        // check that the concrete session has been initialized
        if (!server.getCustomData().containsKey("init.done") && command.requiresInit()) {
            return new RequestHandler2() {
                public IResponse handleRequest(IRequest req) throws ResponseException {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Received AdHoc Request for unknown session: Command=" + req.getCommand()
                                + ", Page="
                                + (req.getCurrentPage() != null ? req.getCurrentPage().getPageType().name() : "none"));
                    }
                    return new ErrorResponse(req, new MissingInitException());
                }
            };
        }

        // check if adhoc is available
        if (command != AHCommand.VLRequest && cache == null) {
            Locale defaultLocale = server.getUserLocale();
            return new RequestHandler2() {
                public IResponse handleRequest(IRequest req) throws ResponseException {
                    return new ErrorResponse(req, null, ErrorCodes.adhocInactive, defaultLocale);
                }
            };
        }
        switch (command) {
            case Init:
                return new InitRequestHandler(server, cache);
            case Preview:
                previewHandler.setLocale(server.getUserLocale());
                return previewHandler;
            case CreateEngine:
                return new EngineDataHandler(engine);
            case ReportInfo:
                return new ReportInfoHandler(server, cache);
            case DataUpload:
                return new CsvUploadRequestHandler(cache, server, getPersistentTransfer(server), getPageUpdater(server));
            case GetAvailablePages:
                // work on a copy of the session
                server = server.copy();
                return new PageChangeRequestHandler(server, getPersistentTransfer(server), getPageUpdater(server));
            case UpdatePage:
                return new PageRequestHandler(server, getPageUpdater(server), getPersistentTransfer(server));
            case GetPage:
                return new PageChangeRequestHandler(server, getPersistentTransfer(server), getPageUpdater(server));
            case GetUpdatedDatasources:
                return new UpdatedDatasourcesHandler(server);
            case GetTableSourceDetails:
                return new TableSourceDetailsHandler(server);
            case SetPassword:
                return new PasswordHandler(server);
            case StoreSettings:
                return new SaveKeyStoreHandler(cache, server);
            case RemoveSettings:
                return new RemoveSessionHandler(cache, server);
            case LoadDump:
                return new DumpLoadHandler(server, cache, getPageUpdater(server));
            case VLRequest:
                return new VisualLinkingHandler(server, new VLCommandFactory(server),
                        cacheInterface != null ? cacheInterface.hasAccess() : true);
            default:
                throw new IllegalStateException("unknown AHCommand " + command.name());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setCache(LayoutCache.LayoutSession layoutSession) {
        this.cache = layoutSession;
    }

}
