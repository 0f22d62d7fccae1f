package com.inet.pdfc.remote.client;

import com.inet.mdns.AbstractMulticastDNS;
import com.inet.mdns.ServiceListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client for the PDF Compare service with mDNS support.
 */
public class ServiceDiscovery
{
    private long timeout = 1000;

    /**
     * Set the time in ms for the listening of mDNS services.
     *
     * @param timeout time in ms
     */
    public void setTimeout( long timeout )
    {
        this.timeout = timeout;
    }

    /**
     * Find a PDFC service in the network.
     *
     * @return the URI to the service or null if none can be found
     * @throws IOException if an error occurs
     */
    public String getAnyServiceLocation() throws IOException
    {
        Map<String, String> services = listPDFCServices( true );
        // With useFirst the wait ends at the first answer, but the map is a snapshot, so more than
        // one entry may be present; the first inserted is returned.
        return services.values().stream().findFirst().orElse( null );
    }

    /**
     * Get all available PDFC services.
     *
     * @return the mapping of service name and URI
     * @throws IOException if an error occurs
     */
    public Map<String, String> getAllServiceLocations() throws IOException
    {
        return listPDFCServices( false );
    }

    private Map<String, String> listPDFCServices( boolean useFirst ) throws IOException
    {
        Object msgSync = new Object();
        Map<String, String> serviceMap = new LinkedHashMap<>();
        try (AbstractMulticastDNS multicastDNS = new AbstractMulticastDNS()
        {
            @Override
            protected void logError( Throwable ex )
            {
                RPCClient.getLogger().error( ex );
            }
        };)
        {
            ServiceListener listener = new ServiceListener()
            {

                @Override
                public void onTextReceived( String name, String text )
                {
                    synchronized( msgSync )
                    {
                        serviceMap.put( name, text );
                        if( useFirst )
                        {
                            // Wakes the waiting caller early; without useFirst, it waits the full
                            // timeout.
                            msgSync.notifyAll();
                        }
                    }
                }

                @Override
                public void onServiceReceived( String name, String hostname, int port )
                {
                    // not used
                }
            };
            multicastDNS.queryService( "_pdfcrpc._tcp", listener );
            synchronized( msgSync )
            {
                try
                {
                    // Waiting releases msgSync, so listener callbacks can add entries; a spurious
                    // wakeup or an interrupt simply ends the wait early.
                    msgSync.wait( timeout );
                }
                catch( InterruptedException e )
                {
                    // go ahead
                }
                // The map is copied while the lock is held, since callbacks may still run until
                // the mDNS instance is closed.
                return new LinkedHashMap<>( serviceMap );
            }
        }
    }

}
