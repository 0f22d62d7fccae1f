package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Handle of a web socket event.
 *
 * @param <INPUT> the type with which the event is handled.
 */
@InternalApi
public abstract class WebSocketEvent<INPUT> {

    private final Type payloadType;

    /**
     * Create a new instance.
     */
    public WebSocketEvent() {
        // Stops at the first parameterized superclass. For PingWebSocketEvent, which extends
        // WebSocketEvent<Void>, that gives Void. A subclass with no parameterized superclass
        // reaches Object, and construction then fails with an exception.
        Type superType = getClass();
        // walk up the class hierarchy until the generic super class with the payload type is found
        do {
            superType = ((Class<?>)superType).getGenericSuperclass();
        } while (!(superType instanceof ParameterizedType));
        // Index 0 is the first type argument of the first parameterized superclass found. For a
        // generic intermediate class, this is its argument, not necessarily INPUT.
        this.payloadType = ((ParameterizedType)superType).getActualTypeArguments()[0];
    }

    /**
     * Get the data type of this event.
     *
     * @return the type if the data
     */
    Type getPayloadType() {
        return payloadType;
    }

    /**
     * Handle the event.
     *
     * @param websocket the handler on which the event was received
     * @param connection the socket connection used for the event
     * @param value the value with which this event has been received
     * @throws IOException on any error
     */
    public abstract void handle(WebSocketEventHandler websocket, WebsocketConnection connection, INPUT value) throws IOException;

    /**
     * Get the name of the event.
     *
     * @return the name of this event
     */
    public abstract String getEventName();

    /**
     * Get the payload of the event.
     *
     * @param event the payload object given from the websocket implementation
     * @return the object
     */
    @SuppressWarnings("unchecked")
    public INPUT getPayload(Object event) {
        // Unchecked cast: a mismatched payload only fails where the value is used.
        return (INPUT)event;
    }

}
