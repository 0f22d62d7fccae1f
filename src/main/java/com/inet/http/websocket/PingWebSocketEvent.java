/*
 * Answers every event named "ping" by sending a "pong" event with no payload back over the same
 * connection.
 */
package com.inet.http.websocket;

import java.io.IOException;

/**
 * Special ping event.
 */
public class PingWebSocketEvent extends WebSocketEvent<Void> {

    @Override
    public void handle(WebSocketEventHandler websocket, WebsocketConnection connection, Void value) throws IOException {
        connection.sendEvent("pong", null);
    }

    @Override
    public String getEventName() {
        return "ping";
    }
}
