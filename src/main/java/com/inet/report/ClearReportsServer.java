/*
 * Starts the report server: it works out a configuration scope, tries to launch through
 * ProcessStarter, and falls back to running ReportServerLauncher directly.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.process.ProcessStarter;

/**
 * Launch class for the ClearReportsServer.
 */
@InternalApi
public class ClearReportsServer
{

    /**
     * entryPoint.
     * 
     * @param args arguments
     */
    public static void main( String[] args )
    {
        // The system property wins; without it, the scope is the default config scope's name
        // followed by "/Default".
        String scope = System.getProperty( "clearreports.config" );
        if( scope == null ) {
            scope = ConfigurationManager.getScopeName( ConfigurationUtils.getDefaultConfigScope( "Default" ) ) + "/"
                    + "Default";
        }
        // When ProcessStarter.start returns false, the launcher runs in this process with the same
        // arguments.
        if( !ProcessStarter.start( ClearReportsServer.class, args, scope, "reporting" ) ) {
            ReportServerLauncher.main( args );
        }
    }
}
