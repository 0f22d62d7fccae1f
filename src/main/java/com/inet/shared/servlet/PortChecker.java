package com.inet.shared.servlet;

import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.net.ServerSocket;

import javax.annotation.SuppressFBWarnings;

/**
 * A manager to assist with checking whether a port is already being used,
 * and to provide a method to check whether the input is a valid port.
 */
public class PortChecker
{
    public static final String SERVER_PORTS = "ServerPorts";
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;

    /**
     * Checks whether a port is available.
     *
     * @param port the port
     * @return true if the port is free to use, false otherwise.
     */
    @SuppressFBWarnings( value = { "UNENCRYPTED_SERVER_SOCKET" }, justification = "No data transfer" )
    public boolean isAvailable( int port )
    {
        try ( ServerSocket ignore = new ServerSocket( port ) )
        {
            // If the ServerSocket constructor didn't throw, set the reuse address as
            // true so that the port can be used again.
            ignore.setReuseAddress( true );
            return true;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    /**
     * Checks whether the given port is the same port that the server is
     * currently running on.
     * 
     * @param port the port to check for
     * @return True if the port matches at least one of the server ports, false if not
     */
    public boolean isSameAsPortThatServerIsListeningOn( int port )
    {
        String serverPortsString = ServerPluginManager.getInstance().getStartProperties().getProperty( SERVER_PORTS );
        if( serverPortsString == null )
        {
            return false;
        }
        
        String[] serverPorts = serverPortsString.split( "," );
        for( String serverPort : serverPorts ) 
        {
            try 
            {
                if ( Integer.parseInt( serverPort ) == port )
                {
                    return true;
                }
            } 
            catch ( NumberFormatException e)
            {
                continue;
            } 
        }
        return false;
    }
    
    /**
     * Checks whether the provided port is a valid port number in string form.
     * @param intValue the port number to check
     * @return true if the port number is a valid port, false if it's not a valid number
     */
    public boolean isValidPort( String intValue )
    {
        try
        {
            int port = Integer.parseInt( intValue );
            return port >= MIN_PORT && port <= MAX_PORT;
        }
        catch ( NumberFormatException e )
        {
            return false;
        }
    }
}
