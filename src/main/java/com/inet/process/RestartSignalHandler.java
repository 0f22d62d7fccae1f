package com.inet.process;

import sun.misc.Signal;

/**
 * Handler for the signal TERM in the sub process of the {@link ProcessStarter}: the sub process ends with the restart exit code,
 * so the starter process starts it again.
 */
@SuppressWarnings( "restriction" )
class RestartSignalHandler
{
    private RestartSignalHandler()
    {
    }

    /**
     * Register the handler for the signal TERM.
     *
     * @throws IllegalArgumentException if the signal is not available on this platform
     * @throws IllegalStateException if the restart exit code is not set, this is not a sub process
     */
    static void registerHandler()
    {
        Integer exitCode = Integer.getInteger( ProcessStarter.RESTART_EXITCODE );
        if( exitCode == null )
        {
            throw new IllegalStateException( "Not a sub process, missing " + ProcessStarter.RESTART_EXITCODE );
        }
        int restartExitCode = exitCode.intValue();
        Signal.handle( new Signal( "TERM" ), signal -> {
            System.out.println( "Signal " + signal.getName() + " received, restarting." );
            System.exit( restartExitCode );
        } );
    }
}
