package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A object for transferral of JSON event data between client and server.
 */
@JsonData
public class JSONEvent {

    /**
     * Wire form of the command; the enum itself is transient and rebuilt from this name on demand.
     */
    private String event;

    private transient EventCommand command;

    private Object data;

    /**
     * Resolves the type of "data" from the already-read "event" field, so "event" must precede
     * "data" in incoming JSON.
     */
    private static final JsonTypeResolver TYPE_RESOLVER = new JsonTypeResolver() {

        @Override
        protected Type getGenericType( Object jsonObject, Field field ) {
            if( field.getDeclaringClass() == JSONEvent.class && field.getName().equals( "data" ) ) {
                JSONEvent jsonEvent = (JSONEvent)jsonObject;
                // Without "event" the payload type is unknown and parsing fails with a
                // RuntimeException.
                if( jsonEvent.event != null ) {
                    return jsonEvent.getCommand().getPayloadType();
                }
                throw new RuntimeException( "The type of received event can not be resolved. The field 'event' is missing in the JSON data." );
            }
            return super.getGenericType( jsonObject, field );
        }

    };

    /**
     * Needed for JSON.
     */
    private JSONEvent() {
    }

    /**
     * Generic constructor.
     *
     * @param command for this event
     * @param data field designating the content of the json
     */
    public JSONEvent( @Nonnull EventCommand command, @Nullable Object data ) {
        // Both fields are set so the event serializes by name and needs no lookup afterwards.
        this.command = command;
        event = command.name();
        this.data = data;
    }

    /**
     * Turn a JSON message into a JSONEvent object.
     *
     * @param json message to create the object from
     * @return the event parsed from the message
     */
    public static JSONEvent fromJSON( String json ) throws IOException {
        // Parsing goes through TYPE_RESOLVER so "data" arrives typed as the command's payload
        // class.
        return (JSONEvent)new Json().fromJson( new EncodedReader( new FastStringReader( json ) ), JSONEvent.class, TYPE_RESOLVER );
    }

    /**
     * Turns the data of a JSON message into a string and returns it.
     *
     * @param command of the event
     * @param data payload
     * @return the JSON string of the created {@link JSONEvent}
     */
    public static String toJSON( @Nonnull EventCommand command, @Nullable Object data ) {
        return new JSONEvent( command, data ).getJSON();
    }

    /**
     * Get the command.
     *
     * @return command for this event
     */
    @Nonnull
    public EventCommand getCommand() {
        // Lazily maps the name after parsing; an unknown or missing name becomes UNKNOWN instead
        // of throwing.
        if( command == null ) {
            try {
                command = EventCommand.valueOf( event );
            } catch( Exception e ) {
                command = EventCommand.UNKNOWN;
            }
        }
        return command;
    }

    /**
     * Get the data payload of the JSON Object.
     *
     * @return data payload
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getPayload() {
        // Unchecked cast; the caller must request the type matching getCommand().getPayloadType().
        return (T)data;
    }

    /**
     * Get this instance JSON representation as {@link String}.
     *
     * @return the JSON object
     */
    @Nonnull
    public String getJSON() {
        return new Json().toJson( this );
    }

}
