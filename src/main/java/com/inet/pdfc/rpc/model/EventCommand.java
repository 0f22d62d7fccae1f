package com.inet.pdfc.rpc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.ComparatorProperties;

import java.io.InputStream;
import java.util.Properties;

/**
 * A token identifying a command to send or receive from a WebSocket.
 */
@JsonData
@InternalApi
public enum EventCommand {
    /** Unknown event error. */
    UNKNOWN(Object.class),
    /** Receive expected document from WebSocket. Data will be a String denoting the file name. */
    PDF_EXPECTED(String.class),
    /** Receive actual document from WebSocket. Data will be a String denoting the file name. */
    PDF_ACTUAL(String.class),
    /** Sends the first document data. */
    PDF_EXPECTED_DATA( InputStream.class ),
    /** Sends the second document data. */
    PDF_ACTUAL_DATA( InputStream.class ),
    /** Receive the result verbosity from WebSocket. Data will be of {@link ResultVerbosity} type. */
    RESULT_VERBOSITY(ResultVerbosity.class),
    /** Sends an image with data to the WebSocket client. */
    IMAGE( String.class ),
    /** Sends an chunk with data to the WebSocket client. */
    CHUNK( String.class ),
    /** Sends a result to the WebSocket client. Data will be an Integer. */
    SEND_RESULT(Integer.class),
    /** Sends an error message to the WebSocket client. Data will be the message string. */
    error(String.class),
    /** Requests the client to login once again. */
    LOGIN_REQUIRED(String.class),
    /** Handshake acknowledge so the WebSocket client can send data. */
    HANDSHAKE(String.class),
    /** Last message sent. Client will disconnect then. */
    QUIT(String.class),
    /** Cancels the current process. */
    CANCEL(Void.class),
    /** Custom comparison configuration properties. */
    COMPARE_CONFIG(Properties.class),
    /** Set custom profile name. */
    COMPARE_CONFIGURATION_NAME(String.class),
    /** Set custom comparator properties. */
    COMPARE_PROPERTIES(ComparatorProperties.class),
    /**
     * The semicolon on its own line lets new constants be appended without editing the previous
     * line.
     */
    ;

    /**
     * Drives JSON deserialization: JSONEvent reads the "data" field as this type.
     */
    private Class<?> payloadClass;

    private EventCommand( Class<?> payloadClass ) {
        this.payloadClass = payloadClass;
    }

    /**
     * Get the type of the data object for this event.
     *
     * @return a class of the payload object
     */
    public Class<?> getPayloadType() {
        return this.payloadClass;
    }
}
