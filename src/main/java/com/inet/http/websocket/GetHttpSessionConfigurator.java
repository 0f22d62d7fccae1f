/*
 * Customises the websocket handshake: it stores the HTTP session, the client locale and the
 * timezone in the endpoint's user properties, where WebSocketEndpoint reads them back for each
 * message. It also decides origin checks through an optional plugin, creates endpoints by
 * reflection and negotiates neither extensions nor a subprotocol.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.http.OriginChecker;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;
import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Default {@link ServerEndpointConfig.Configurator} to initialise the userProperties variable "HttpSession".
 */
@InternalApi
public class GetHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    private OriginChecker originChecker;
    private boolean originCheckerResolved;

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        super.modifyHandshake(sec, request, response);
        HttpSession httpSession = (HttpSession)request.getHttpSession();
        Map<String, Object> userProperties = sec.getUserProperties();
        // Stored under the class name as key; WebSocketEndpoint looks it up with the same key.
        userProperties.put(HttpSession.class.getName(), httpSession);

        Locale locale = (Locale)httpSession.getAttribute(Locale.class.getName());
        if (locale == null) {
            // Falls back to the JVM default when the session holds no locale; the value is also
            // set on the handshake thread.
            locale = Locale.getDefault();
        }
        userProperties.put(Locale.class.getName(), locale);
        ClientLocale.setThreadLocale(locale);

        TimeZone timezone = (TimeZone)httpSession.getAttribute(TimeZone.class.getName());
        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }
        userProperties.put(TimeZone.class.getName(), timezone);
        ClientTimezone.setTimeZone(timezone);
    }

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        OriginChecker checker = originChecker;
        if (checker != null) {
            return checker.checkOrigin(originHeaderValue);
        }
        if (originCheckerResolved) {
            return super.checkOrigin(originHeaderValue);
        }
        // The plugin lookup runs only on the first call. The flag is then set, and the recursive
        // call either delegates to the found checker or, if none is registered, uses the
        // container's default check. For example, with no plugin, call one resolves null and
        // recurses into super.checkOrigin.
        originChecker = ServerPluginManager.getInstance().getOptionalInstance(OriginChecker.class);
        originCheckerResolved = true;
        return checkOrigin(originHeaderValue);
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            // Needs a public no-argument constructor; an IllegalAccessException is rethrown as
            // InstantiationException, keeping the original as cause.
            return clazz.newInstance();
        } catch (IllegalAccessException e) {
            InstantiationException exception = new InstantiationException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        return Collections.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        // An empty string tells the container that no subprotocol was chosen, whatever the client
        // requested.
        return "";
    }

}
