package com.inet.config.recovery;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;

/**
 * Command line tool to recover from a broken configuration. It selects an alternative configuration that is used
 * instead of the current one, so that the server can start again and the broken configuration can be fixed.
 * Applications can add their own options by overriding {@link #consumeArgs(String[], int)}.
 */
@InternalApi
public class RecoveryConfiguration
{

    /**
     * Process all command line arguments. The help is printed if no argument is given.
     *
     * @param args the command line arguments
     * @throws Exception if an option fails
     */
    public void mainLoop( String[] args ) throws Exception
    {
        if( args == null || args.length == 0 )
        {
            printHelp();
            return;
        }
        int i = 0;
        while( i < args.length )
        {
            i = consumeArgs( args, i );
        }
    }

    /**
     * Process the option at the given index and its parameters.
     *
     * @param argv all command line arguments
     * @param index the index of the option
     * @return the index of the next option
     * @throws Exception if the option fails
     */
    protected int consumeArgs( String[] argv, int index ) throws Exception
    {
        int i = index;
        String option = argv[i++].toLowerCase();
        switch( option )
        {
            case "-config":
                if( i < argv.length )
                {
                    String fullName = argv[i++];
                    if( ConfigurationManager.getInstance().get( fullName ) == null )
                    {
                        System.err.println( "The configuration \"" + fullName + "\" does not exist." );
                    }
                    else
                    {
                        ConfigurationManager.setRecoveryConfiguration( fullName );
                        System.out.println( "The configuration \"" + fullName + "\" is used for recovery." );
                    }
                }
                else
                {
                    System.err.println( "Usage: -config <scope>/<name>" );
                }
                break;
            default:
                System.err.println( "Unknown option: " + argv[index] );
                printHelp();
        }
        return i;
    }

    /**
     * Print the options of the tool.
     */
    protected void printHelp()
    {
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-config <scope>/<name>           | Uses the given configuration instead of" );
        System.out.println( "                                 | the current one, e.g. System/Default.  " );
        System.out.println( "--------------------------------------------------------------------------" );
    }
}
