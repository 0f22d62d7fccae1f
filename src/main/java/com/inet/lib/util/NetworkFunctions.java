package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

/**
 * Small helper for network without external dependencies
 */
public class NetworkFunctions {

    /**
     * Get local host name without throwing ugly exceptions.
     *
     * @return name if it is available or "localhost"
     */
    public static String getLocalHostName() {
        try {
            // Resolution can fail when the host's own name has no address mapping; the exception
            // message often still carries the name.
            return InetAddress.getLocalHost().getHostName();
        } catch( UnknownHostException ex ) {
            ex.printStackTrace( System.err );
            return getLocalHostNameFromMessage( ex );
        }
    }

    /**
     * Try to deduce the host name from an exception.
     * <br>
     * In case of a general error of processing the problem can still be, that name resolution failed and therefore
     * processing is not possible, but we throw a general error. Therefore we first try to extract the name from
     * the exception. And if it fails we use default "localhost".
     *
     * @param ex the exception that was thrown
     * @return the localhost name or a default name.
     */
    private static String getLocalHostNameFromMessage( @Nonnull UnknownHostException ex ) {
        String msg = ex.getMessage();
        if( msg != null ) {
            int idx;
            if( ( idx = msg.indexOf( ':' ) ) > 0 ) {
                // A message like "myhost: Name or service not known" gives "myhost"; an index of 0
                // is not cut, so a leading colon keeps the whole text.
                msg = msg.substring( 0, idx );
            }
            // A remaining space means the text is prose rather than a host name, so the default is
            // used.
            if( !StringFunctions.isEmpty( msg ) && msg.indexOf( ' ' ) < 0 ) {
                return msg;
            }
        }
        // Also reached when the message is null or empty.
        return "localhost";
    }

}
