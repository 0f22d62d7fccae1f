package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

/**
 * Listener to get informed when the websocket connection has been opened or closed.
 */
@InternalApi
public interface WebSocketConnectionListener {

    /**
     * Called to inform the listener that the websocket connection has been opened.
     *
     * @param pollingID pollingID of the connection
     */
    void connectionOpened(String pollingID);

    /**
     * Called to inform the listener that the websocket connection has been closed.
     *
     * @param pollingID pollingID of the connection
     */
    void connectionClosed(String pollingID);

}
