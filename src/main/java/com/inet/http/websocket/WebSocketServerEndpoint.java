/*
 * Provides a fixed WebSocket server endpoint configuration: the given path, WebSocketEndpoint as
 * the endpoint class, and no encoders, decoders, subprotocols or extensions, each returned as an
 * immutable empty list. One GetHttpSessionConfigurator is created in the constructor and returned
 * on every getConfigurator call.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Configuration for WebSocketEndpoint. Must be public. But no JavaDoc as everything is documented at WebSocketEndpoint.
 *
 */
@InternalApi
@SuppressWarnings("javadoc")
public class WebSocketServerEndpoint implements javax.websocket.server.ServerEndpointConfig {

    private String path;

    private javax.websocket.server.ServerEndpointConfig.Configurator configurator;

    /**
     * Mutable and returned directly, so entries put by one holder of this configuration are
     * visible to every other holder.
     */
    private Map<String, Object> userProperties = new HashMap<>();

    /**
     * Constructor.
     *
     * @param path the path
     */
    public WebSocketServerEndpoint( String path ) {
        this.path = path;
        configurator = new GetHttpSessionConfigurator();
    }

    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return Collections.emptyList();
    }

    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Class<?> getEndpointClass() {
        return WebSocketEndpoint.class;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public List<String> getSubprotocols() {
        return Collections.emptyList();
    }

    @Override
    public List<Extension> getExtensions() {
        return Collections.emptyList();
    }

    @Override
    public ServerEndpointConfig.Configurator getConfigurator() {
        return configurator;
    }

}
