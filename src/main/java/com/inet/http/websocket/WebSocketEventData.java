/*
 * Carries one named event and its payload as JSON data, and the private no-argument constructor
 * lets a deserializer create an empty instance before filling the fields. getDeclaredFields looks
 * up event and data by name and returns them in that order. If a lookup fails, the error is logged
 * and the array holds only the fields found before the failure.
 */
package com.inet.http.websocket;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.ArrayList;

@JsonData
public class WebSocketEventData {

    private String event;

    private Object data;

    @SuppressWarnings("unused")
    private WebSocketEventData() {
        // for deserializing
    }

    public WebSocketEventData( String event, Object data ) {
        this.event = event;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public String getEvent() {
        return event;
    }

    public static Field[] getDeclaredFields() {
        ArrayList<Field> fields = new ArrayList<>();
        try {
            fields.add( WebSocketEventData.class.getDeclaredField( "event" ) );
            fields.add( WebSocketEventData.class.getDeclaredField( "data" ) );
        } catch( NoSuchFieldException e ) {
            WebSocketServlet.LOGGER.error( e );
        } catch( SecurityException e ) {
            WebSocketServlet.LOGGER.error( e );
        }
        return fields.toArray( new Field[fields.size()] );
    }

}
