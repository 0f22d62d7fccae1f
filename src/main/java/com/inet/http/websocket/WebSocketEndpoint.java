/*
 * Manages websocket sessions for the event handler: on open it registers a WebsocketConnection
 * under a polling ID, logs the opening and installs a text and a binary message handler. Each
 * message then rebuilds the per-thread context from the session before the event handler
 * dispatches it. On close the connection is unregistered, but only if it still belongs to the
 * closing session. The static helpers derive the polling ID, locale and timezone from the
 * websocket session and from the HttpSession stored in its user properties during the handshake.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.SessionLocalScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Endpoint for various web socket communications. Register all the message handler as required for the websocket
 * handling.
 */
@SuppressWarnings({
        "javadoc", "squid:S1118"
})
@InternalApi
public class WebSocketEndpoint extends Endpoint {

    /**
     * Get the polling id. The id of the HttpSession is only the default ID of the {@link WebsocketConnection}. The ID can be changed
     * in the query parameter.
     *
     * @param session the session to get the id from
     * @return the polling id, an empty string if the session is null
     */
    public static String getPollingIDFromSession(Session session) {
        if (session == null) {
            return "";
        }
        // the default ID is the query string or, if there is none, the session id
        String id = session.getQueryString();
        if (id == null) {
            id = session.getId();
        }
        Map<String, List<String>> params = session.getRequestParameterMap();
        if (params == null) {
            return id;
        }
        List<String> pollingIDs = params.get("id");
        if (pollingIDs == null || pollingIDs.isEmpty()) {
            return id;
        }
        // Several id parameters are allowed and the first non-empty one wins, so "id=&id=7" yields
        // "7"; if all are null or empty, the default id is returned.
        for (String pollingID : pollingIDs) {
            // use the polling ID from the query string
            if (pollingID != null && !pollingID.isEmpty()) {
                return pollingID;
            }
        }

        return id;
    }

    /**
     * Get the locale from the "currentlocale" query parameter or from the HttpSession.
     *
     * @param session the session to get the locale from
     * @return the locale, otherwise the locale of the current thread.
     */
    public static Locale getLocaleFromSession(Session session) {
        if (session == null) {
            return ClientLocale.getThreadLocale();
        }
        Map<String, List<String>> params = session.getRequestParameterMap();
        if (params != null) {
            // The currentlocale parameter takes precedence over the locale stored in the
            // HttpSession; only its first non-empty value is parsed.
            List<String> currentLocales = params.get("currentlocale");
            if (currentLocales != null) {
                for (String lang : currentLocales) {
                    if (!StringFunctions.isEmpty(lang)) {
                        return LocaleUtils.valueOf(lang);
                    }
                }
            }
        }
        HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
        if (httpSession != null) {
            // getAttribute throws IllegalStateException on an invalidated HttpSession; that case
            // is logged at debug level and falls through to the thread locale.
            try {
                Locale locale = (Locale)httpSession.getAttribute(Locale.class.getName());
                if (locale != null) {
                    return locale;
                }
            } catch (IllegalStateException ex) {
                // this happens if the HttpSession is already terminated
                WebSocketServlet.LOGGER.debug(ex);
            }
        }
        return ClientLocale.getThreadLocale();
    }

    /**
     * Get the timezone from the HttpSession.
     *
     * @param session the session to get the HttpSession from
     * @return the timezone, otherwise the timezone of the current client.
     */
    public static TimeZone getTimeZoneFromSession(Session session) {
        if (session == null) {
            return ClientTimezone.getTimeZone();
        }
        // Unlike the locale, the timezone has no query parameter and comes only from the
        // HttpSession or the current client timezone.
        HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
        if (httpSession != null) {
            try {
                TimeZone timeZone = (TimeZone)httpSession.getAttribute(TimeZone.class.getName());
                if (timeZone != null) {
                    return timeZone;
                }
            } catch (IllegalStateException ex) {
                // this happens if the HttpSession is already terminated
                WebSocketServlet.LOGGER.debug(ex);
            }
        }
        return ClientTimezone.getTimeZone();
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
        final String id = getPollingIDFromSession(session);
        WebsocketConnection connection = eventHandler.getConnection(id);
        // The session comparison stops a close from removing a connection that another session has
        // since registered under the same polling ID.
        if (connection != null && session != null && session.equals(connection.getSession())) {
            if (WebSocketServlet.LOGGER.isInfo()) {
                URI uri = session.getRequestURI();
                HttpSession httpSession = connection.getActiveHttpSession();
                // Access-log style line: remote address, WSCLOSE with path and protocol, the close
                // code, -1, the polling ID and the user agent; the attributes read as null when no
                // active HttpSession exists.
                WebSocketServlet.LOGGER.info((httpSession == null ? null : httpSession.getAttribute("RemoteAddr")) + " \"WSCLOSE " + uri.getPath() + " "
                        + uri.getScheme().toUpperCase() + '/' + session.getProtocolVersion() + '"' + ' '
                        + closeReason.getCloseCode().getCode() + " -1" + " \""
                        + connection.getPollingID() + "\" \"" + (httpSession == null ? null : httpSession.getAttribute("user-agent")) + "\"");
            }
            eventHandler.connectionClosed(id, connection);
        }
    }

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        final WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
        String id = getPollingIDFromSession(session);
        final WebsocketConnection connection = new WebsocketConnection(session, id);
        eventHandler.connectionOpened(id, connection);
        session.addMessageHandler(new MessageHandler.Whole<String>() {

            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }

            public void handleMessage(String data) {
                // Each message runs inside its own SessionLocalScope, which try-with-resources
                // closes when handling ends, even on an exception.
                try (SessionLocalScope scope = SessionLocalScope.create()) {
                    HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
                    try {
                        // Called only as a probe: an invalidated HttpSession throws
                        // IllegalStateException here, and the websocket is then closed with
                        // UNEXPECTED_CONDITION without handling the message. An IOException from
                        // close is wrapped and reaches the outer catch, which logs and rethrows
                        // it.
                        httpSession.getCreationTime();
                    } catch (IllegalStateException e) {
                        try {
                            // the session has expired
                            session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Session expired"));
                            return;
                        } catch (IOException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                    // Context for the event: the websocket session, locale, timezone and user
                    // account are set on the current thread before dispatch, with locale and
                    // timezone taken from the static helpers above.
                    SessionStore.setWebSocketSession(session);
                    ClientLocale.setThreadLocale(getLocaleFromSession(session));
                    ClientTimezone.setTimeZone(getTimeZoneFromSession(session));
                    LoginManager.initUserAccount(httpSession);
                    String id = getPollingIDFromSession(session);
                    // The connection is looked up again by polling ID for each message instead of
                    // using the instance created in onOpen, so a message for an ID with no
                    // registered connection is dropped.
                    WebsocketConnection connection = eventHandler.getConnection(id);
                    if (connection != null) {
                        try {
                            eventHandler.handleEvent(new FastStringReader(data), connection);
                        } catch (Throwable e) {
                            WebSocketServlet.LOGGER.error(e);
                            connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(e));
                        }
                    }
                } catch (RuntimeException | Error e) {
                    WebSocketServlet.LOGGER.error(e);
                    throw e;
                }
            }
        });
        // Binary messages follow the same steps as text messages, except the stream goes straight
        // to the event handler without a reader.
        session.addMessageHandler(new MessageHandler.Whole<InputStream>() {

            @Override
            public void onMessage(InputStream message) {
                handleMessage(message);
            }

            public void handleMessage(InputStream data) {
                try (SessionLocalScope scope = SessionLocalScope.create()) {
                    HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
                    try {
                        httpSession.getCreationTime();
                    } catch (IllegalStateException e) {
                        try {
                            // the session has expired
                            session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Session expired"));
                            return;
                        } catch (IOException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                    SessionStore.setWebSocketSession(session);
                    ClientLocale.setThreadLocale(getLocaleFromSession(session));
                    ClientTimezone.setTimeZone(getTimeZoneFromSession(session));
                    LoginManager.initUserAccount(httpSession);
                    String id = getPollingIDFromSession(session);
                    WebsocketConnection connection = eventHandler.getConnection(id);
                    if (connection != null) {
                        try {
                            eventHandler.handleEvent(data, connection);
                        } catch (Throwable e) {
                            WebSocketServlet.LOGGER.error(e);
                            connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(e));
                        }
                    }
                } catch (RuntimeException | Error e) {
                    WebSocketServlet.LOGGER.error(e);
                    throw e;
                }
            }
        });
        // Logs WSOPEN in the same format as WSCLOSE, with -1 in place of the close code.
        if (WebSocketServlet.LOGGER.isInfo()) {
            URI uri = connection.getSession().getRequestURI();
            HttpSession httpSession = connection.getActiveHttpSession();
            WebSocketServlet.LOGGER.info((httpSession == null ? null : httpSession.getAttribute("RemoteAddr")) + " \"WSOPEN " + uri.getPath() + " "
                    + uri.getScheme().toUpperCase() + '/' + connection.getSession().getProtocolVersion() + '"' + " -1"
                    + " -1" + " \""
                    + connection.getPollingID() + "\" \"" + (httpSession == null ? null : httpSession.getAttribute("user-agent")) + "\"");
        }
        // Binary messages may be at most 1024 * 1024 = 1,048,576 bytes.
        session.setMaxBinaryMessageBufferSize(1024 * 1024);
        // Closes the session after 5 * 60 * 1000 = 300,000 ms, that is five minutes, without
        // traffic.
        session.setMaxIdleTimeout(5 * 60 * 1000);
    }
}
