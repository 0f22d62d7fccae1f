package com.inet.mdns;

import com.inet.logging.LogManager;

import java.io.IOException;

/**
 * Multicast DNS.
 */
public class MulticastDNS extends AbstractMulticastDNS {

    /**
     * Create a new mDNS implementation with all network interfaces.
     *
     * @throws IOException if a failure occur on I/O level
     */
    public MulticastDNS() throws IOException {
        super();
    }

    @Override
    protected void logError(Throwable ex) {
        // All mDNS errors go to the configuration logger at error level.
        LogManager.getConfigLogger().error(ex);
    }
}
