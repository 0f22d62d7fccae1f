package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.error.ErrorCode;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSessionExpiredResponse;
import com.inet.report.cache.KeyNotFoundException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared helpers for the report-design websocket events: resolving the designer session of an
 * incoming event and reporting expired sessions to the client that still referenced them.
 */
final class FreedesignSessionUtil {

    private FreedesignSessionUtil() {
    }

    /**
     * Resolves the designer session of an incoming event. Returns null if the session cannot be
     * found; the client is then notified that the session expired.
     *
     * @param connection the connection that sent the event
     * @param sessionId  the session id of the event
     * @return the session or null
     */
    static @Nullable ReportDesignerSession getDesignerSession(@Nonnull WebsocketConnection connection,
                                                              @Nonnull String sessionId) {
        try {
            // The manager signals an unknown session with IllegalArgumentException.
            return DesignerSessionManager.getInstance().get(sessionId);
        } catch (IllegalArgumentException e) {
            AdHocServerPlugin.LOGGER.debug(e);
            // The sending connection is told which session is gone, so the caller only needs to
            // return on null.
            sendSessionExpired(connection, sessionId);
            return null;
        }
    }

    /**
     * Runs code that applies a session action and reports an expired session to the client if the
     * session was gone while the action ran. Any other error is rethrown.
     *
     * @param connection the connection that sent the event
     * @param sessionId  the session id of the event
     * @param action     the action applied to the session
     */
    static void runWithSession(@Nonnull WebsocketConnection connection,
                               @Nonnull String sessionId,
                               @Nonnull Runnable action) {
        try {
            action.run();
        } catch (Throwable e) { // NOSONAR
            if (!isSessionExpired(e)) {
                throw ErrorCode.throwAny(e);
            }
            AdHocServerPlugin.LOGGER.debug(e);
            sendSessionExpired(connection, sessionId);
        }
    }

    /**
     * Checks whether the throwable or one of its causes reports an expired session.
     *
     * @param throwable the throwable to check
     * @return true if a session expired
     */
    static boolean isSessionExpired(@Nonnull Throwable throwable) {
        Throwable cause = throwable;
        // The whole cause chain is walked, so a KeyNotFoundException wrapped at any depth counts
        // as an expired session.
        while (cause != null) {
            if (cause instanceof KeyNotFoundException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Tells the client identified by the connection that its designer session is gone.
     *
     * @param connection the connection that sent the event
     * @param sessionId  the closed session id
     */
    private static void sendSessionExpired(@Nonnull WebsocketConnection connection,
                                           @Nonnull String sessionId) {
        // Only the connection that sent the event is notified, not the other clients of the
        // session.
        connection.sendEvent("adhoc.freedesign.sessionexpired",
                new FreedesignSessionExpiredResponse(sessionId));
    }
}
