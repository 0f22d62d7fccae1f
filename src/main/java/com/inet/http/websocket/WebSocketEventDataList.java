/*
 * Wraps a list of events in one JSON object, as written to polling clients; getEvents returns the
 * stored list itself, so changes to it are seen by every holder.
 */
package com.inet.http.websocket;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

@JsonData
public class WebSocketEventDataList {

    private ArrayList<WebSocketEventData> events;

    @SuppressWarnings("unused")
    private WebSocketEventDataList() {
        // for deserializing
    }

    public WebSocketEventDataList( ArrayList<WebSocketEventData> events ) {
        this.events = events;
    }

    /**
     * @return the events
     */
    public ArrayList<WebSocketEventData> getEvents() {
        return events;
    }

}
