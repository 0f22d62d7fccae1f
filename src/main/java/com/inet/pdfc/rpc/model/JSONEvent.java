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
 * This object is used to extract or create RPC events from or to JSON. It uses
 * the enum EventCommand to identify the type of event and uses the data object
 * to represent the data of the event.<br>
 *
 * The payload type used for deserialization is defined by the command of the event.
 */
@JsonData
public class JSONEvent {

    /**
     * Resolves the declared type of the "data" field per instance, so the payload is deserialized
     * into the class its command names instead of a generic map.
     */
    private static final JsonTypeResolver TYPE_RESOLVER = new JsonTypeResolver() {

        @Override
        protected Type getGenericType( Object object, Field field )
        {
            // Only the "data" field of this class is special; every other field falls through to
            // the default resolution below.
            if( field.getDeclaringClass() == JSONEvent.class && field.getName().equals( "data" ) ) {
                JSONEvent data = (JSONEvent)object;
                // This relies on "event" already being set when "data" is read, so "event" has to
                // come before "data" in the JSON text; otherwise parsing fails here.
                if( data.event != null ) {
                    return data.getCommand().getPayloadType();
                }
                throw new RuntimeException(
                        "The type of received event can not be resolved. The field 'event' is missing in the JSON data." );
            }
            return super.getGenericType( object, field );
        }

    };

    /**
     * The name of the event command
     */
    private String    event;

    /**
     * The command, resolved lazily from the event name
     */
    private transient EventCommand command;

    /**
     * The data
     */
    private Object    data;

    /**
     * Used only by the JSON reader, which fills the fields afterwards; command stays null until
     * getCommand() resolves it.
     */
    private JSONEvent() {
    }

    /**
     * Create an event for the given command.
     * 
     * @param command the event command
     * @param data the payload
     */
    public JSONEvent( @Nonnull EventCommand command, @Nullable Object data ) {
        this.command = command;
        this.event = command.name();
        this.data = data;
    }

    /**
     * Create a {@link JSONEvent} from a string in JSON format.
     * 
     * @param json
     * @return the event
     * @throws IOException if the JSON string is malformed
     */
    public static JSONEvent fromJSON( String json ) throws IOException
    {
        // A new Json instance per call, with the custom resolver so the payload type follows the
        // event command.
        return new Json().fromJson( new EncodedReader( new FastStringReader( json ) ), JSONEvent.class, TYPE_RESOLVER );
    }

    /**
     * Create a JSON string from a {@link JSONEvent}
     * 
     * @param command
     * @param data event data
     * @return the JSON string
     */
    public static String toJSON(@Nonnull EventCommand command, @Nullable Object data ) {
        return new JSONEvent( command, data ).getJSON();
    }

    /**
     * Get the event command.
     * 
     * @return the command
     */
    @Nonnull
    public EventCommand getCommand() {
        // Lazy, because after deserialization only the event name is set and the transient command
        // field is not restored.
        if( command == null ) {
            try {
                command = EventCommand.valueOf( event );
            } catch( Exception e ) {
                // Names that are null or not enum constants map to UNKNOWN, so this getter never
                // returns null and never throws.
                command = EventCommand.UNKNOWN;
            }
        }
        return command;
    }

    /**
     * Get the payload of the event
     * 
     * @return the payload or null if none is set.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getPayload() {
        // Unchecked cast: a caller asking for the wrong type gets a ClassCastException at its own
        // assignment, not here.
        return (T)data;
    }

    /**
     * Get the JSON representation of the {@link JSONEvent}
     * 
     * @return the JSON string
     */
    @Nonnull
    public String getJSON() {
        // Only the non-transient fields "event" and "data" are written.
        return new Json().toJson( this );
    }
}
