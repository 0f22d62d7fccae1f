/*
 * Command-line entry point for the Configuration Manager. It sets the Apple menu application name,
 * refuses to run on Java below 1.5, turns "^~" in each argument into a space, and then calls main
 * of com.inet.report.StandaloneConfiguration by reflection. Any Throwable escaping these steps is
 * printed, shown in an error dialog, and ends the process with status 1.
 */
package com.inet.report.config.gui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * Class to start the Configuration Manager from command line
 * 
 */
public final class StartCM
{

    /**
     * @param args args from command line
     * @throws Throwable if something went wrong
     */
    public static void main( String[] args ) throws Throwable
    {
        System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Configuration Manager" );

        try
        {
            // check java version
            {
                String version = System.getProperty( "java.version", "0.0" );
                String vendor = System.getProperty( "java.vendor" );

                double vNum = 0;
                try
                {
                    // Cuts the version at its second dot so it parses as a double: "1.6.0_45"
                    // becomes "1.6". With one dot or none the whole string is used, so "17" gives
                    // 17.0. A string that still cannot be parsed leaves vNum at 0, which fails the
                    // check below.
                    int idx = version.indexOf( '.', version.indexOf( '.' ) + 1 );
                    if( idx < 0 )
                    {
                        idx = version.length();
                    }
                    vNum = Double.parseDouble( version.substring( 0, idx ) );
                }
                catch( Exception ex )
                {
                    // ignore this
                }
                final double NEED_VERSION = 1.5;
                if( vNum < NEED_VERSION )
                {
                    // If the dialog cannot be shown, for example when no display is available, the
                    // same message goes to standard output with the stack trace; both paths exit
                    // with status 1.
                    try
                    {
                        JOptionPane.showMessageDialog( null, "You are using " + vendor + " Java " + version + ".\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                                       "The i-net Configuration Manager requires at least Java " + //$NON-NLS-1$
                                                       new Double( NEED_VERSION ) + ".", //$NON-NLS-1$
                                                       "Error: Java 1.5 required", //$NON-NLS-1$
                                                       JOptionPane.ERROR_MESSAGE );
                        System.exit( 1 );
                    }
                    catch( Throwable e )
                    {
                        System.out.println( "You are using " + vendor + " Java " + version + ".\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                            "The i-net Configuration Manager requires at least Java " + //$NON-NLS-1$
                                            new Double( NEED_VERSION ) + "." ); //$NON-NLS-1$
                        e.printStackTrace( System.err );
                        System.exit( 1 );
                    }
                }
            }

            // preprocess spaces
            for( int i = 0; i < args.length; i++ )
            {
                // Each "^~" becomes a single space before the arguments are passed on, so
                // "My^~Config" arrives as "My Config".
                args[i] = args[i].replace( "^~", " " );
            }

            // run java app in standalone mode
            runStandalone( args );

        }
        catch( Throwable t )
        {
            // any uncaught exception
            t.printStackTrace( System.err );
            JOptionPane.showMessageDialog( null, t.toString(), "Error", //$NON-NLS-1$
                                           JOptionPane.ERROR_MESSAGE );
            System.exit( 1 );

        }
    }

    /**
     * Holds the String[] class after its first lookup in runStandalone, so the lookup is done
     * once.
     */
    static Class stringArrayClass;

    private static void runStandalone( String[] args ) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, Throwable, ClassNotFoundException
    {
        // Invokes the static main(String[]) with a null receiver. args is wrapped in an Object[]
        // so invoke passes the array as one argument instead of spreading it. A missing class or
        // method throws, and main's catch reports it.
        Class.forName( "com.inet.report.StandaloneConfiguration" ).getMethod(
                                                                              "main",
                                                                              new Class[] { (stringArrayClass == null ? (stringArrayClass = classForName( "[Ljava.lang.String;" ))
                                                                                      : stringArrayClass) } ).invoke(
                                                                                                                      (Object)null,
                                                                                                                      new Object[] { args } );
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * do not have to declare or catch it.
     */
    static Class classForName( String string )
    {
        try
        {
            return Class.forName( string );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
