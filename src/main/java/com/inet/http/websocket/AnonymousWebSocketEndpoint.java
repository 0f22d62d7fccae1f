/*
 * Opens the connection through the inherited endpoint logic, but hands it a ServerEndpointConfig
 * view of the container's config in which only the path differs; every other getter forwards to
 * the original on each call.
 */
package com.inet.http.websocket;

import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

/**
 * An endpoint without parameter in the url.
 */
public class AnonymousWebSocketEndpoint extends WebSocketEndpoint {

    @Override
    public void onOpen(final Session session, final EndpointConfig config) {
        // User properties are the same map as the original's, so entries written during the
        // handshake stay visible to the inherited logic.
        super.onOpen(session, new ServerEndpointConfig() {

            @Override
            public Map<String, Object> getUserProperties() {
                return config.getUserProperties();
            }

            @Override
            public List<Class<? extends Encoder>> getEncoders() {
                return config.getEncoders();
            }

            @Override
            public List<Class<? extends Decoder>> getDecoders() {
                return config.getDecoders();
            }

            @Override
            public List<String> getSubprotocols() {
                // These casts require the container's config to be a ServerEndpointConfig;
                // otherwise each such getter throws ClassCastException.
                return ((ServerEndpointConfig)config).getSubprotocols();
            }

            @Override
            public String getPath() {
                // Drops the first seven characters of the original path; a path shorter than that
                // makes substring throw.
                return ((ServerEndpointConfig)config).getPath().substring(7);
            }

            @Override
            public List<Extension> getExtensions() {
                return ((ServerEndpointConfig)config).getExtensions();
            }

            @Override
            public Class<?> getEndpointClass() {
                return ((ServerEndpointConfig)config).getEndpointClass();
            }

            @Override
            public Configurator getConfigurator() {
                return ((ServerEndpointConfig)config).getConfigurator();
            }
        });
    }

}
