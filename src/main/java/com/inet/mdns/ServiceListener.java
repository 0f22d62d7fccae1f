package com.inet.mdns;

/**
 * Information about a service.
 */
public interface ServiceListener {

    /**
     * Called if a service information is received.
     *
     * @param name the full name
     * @param hostname the host name
     * @param port the port
     */
    void onServiceReceived(String name, String hostname, int port);

    /**
     * Called if a text information is received.
     *
     * @param name the full name
     * @param text the text
     */
    void onTextReceived(String name, String text);

}
