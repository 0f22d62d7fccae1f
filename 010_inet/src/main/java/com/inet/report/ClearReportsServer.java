/*
 * Passes the command-line arguments to ProcessStarter, and runs Listener.main with the same
 * arguments only when that call returns false.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.process.ProcessStarter;

@InternalApi
public class ClearReportsServer {

    public static void main( String[] args ) {
        if( !ProcessStarter.start( ClearReportsServer.class, args ) ) {
            Listener.main( args );
        }
    }
}
