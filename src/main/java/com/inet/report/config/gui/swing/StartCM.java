package com.inet.report.config.gui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * Starts the Configuration Manager.
 * 
 * However, the first step is to ask if the used java vm can be used. If not a
 * nice dialog with the requirements is shown.
 * 
 */
public final class StartCM {
    /**
     * The minimum Java version required by the ConfigurationManager.
     */
    final static double REQUIRED_VERSION = 1.5;

    /**
     * The program start. It replaces "^~" with a blank in every command line
     * parameter.
     * 
     * @param args the command line parameters
     * @throws Throwable if anything happens
     */
    public static void main( String[] args ) throws Throwable {
        // Mac OS X specific
        System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Configuration Manager" ); //NOI18N
        try {
            // A missing property falls back to "0.0", which parses to 0 and fails the version
            // check.
            String version = System.getProperty( "java.version", "0.0" ); //NOI18N
            String vendor = System.getProperty( "java.vendor" ); //NOI18N
            double v;
            try {
                // Keeps the text up to the second dot, so "1.5.0_22" gives 1.5 and "17.0.2" gives
                // 17.0; with no dot, as in "21", the whole string is parsed, giving 21.0.
                int index = version.indexOf( '.', version.indexOf( '.' ) + 1 );
                if( index < 0 ) {
                    index = version.length();
                }
                v = Double.parseDouble( version.substring( 0, index ) );
            } catch( Exception e ) {
                // Java with invalid version number? Don't even try, just say
                // that it will not work
                v = 0;
            }
            if( v < REQUIRED_VERSION ) {
                try {
                    JOptionPane.showMessageDialog( null, new StringBuffer().append( "You are using " ).append( vendor ).append( " Java " ).append( version ).append( ".\n" ).append( "The Example Configuration Manager requires at least Java " ).append( REQUIRED_VERSION ).append( "." ).toString(), "Error: Java 1.5 required", JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$ //NOI18N
                    // If the dialog cannot be shown, the catch below prints the same message to
                    // the console and still exits with status 1.
                    System.exit( 1 );
                } catch( Throwable e ) {
                    // No dialog could be shown, so print the problem to the
                    // console instead
                    System.out.println( new StringBuffer().append( "You are using " ).append( vendor ).append( " Java " ).append( version ).append( ".\n" ).append( "The Example Configuration Manager requires at least Java " ).append( REQUIRED_VERSION ).append( "." ).toString() );
                    e.printStackTrace( System.err );
                    System.exit( 1 );
                }
            }
            for( int i = 0; i < args.length; i++ ) {
                // Every "^~" becomes a blank before the arguments are passed on, so a parameter
                // can carry a blank without being split.
                args[i] = args[i].replace( "^~", " " ); //NOI18N
            }
            startConfigurationManager( args );
        } catch( Throwable t ) {
            t.printStackTrace( System.err );
            JOptionPane.showMessageDialog( null, t.toString(), "Error", JOptionPane.ERROR_MESSAGE ); //NOI18N
            System.exit( 1 );
        }
    }

    /**
     * Starts the ConfigurationManager without explicit reference but dynamic
     * binding for loading only at runtime the missing classes.
     * 
     * @param args the command line parameters.
     * @throws IllegalAccessException if the main method is not accessible
     * @throws InvocationTargetException if the main method throws an exception
     * @throws NoSuchMethodException if the main method is not found
     * @throws Throwable if another problem occurs
     * @throws ClassNotFoundException if a class is missing
     */
    private static void startConfigurationManager( String[] args ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, Throwable, ClassNotFoundException {
        // Reflection means StandaloneConfiguration is only resolved here, after the version check.
        // The String[] class is looked up once and cached. The receiver is null because main is
        // static.
        Class.forName( "com.inet.report.StandaloneConfiguration" ).getMethod( "main", new Class[]{ cachedStringArrayClass == null ? ( cachedStringArrayClass = classForName( "[Ljava.lang.String;" ) ) : cachedStringArrayClass } ).invoke( null, new Object[]{ args } );
    }

    /**
     * Loads the class with the given name.
     * 
     * @param className the name of a class
     * @return the class
     * @throws NoClassDefFoundError if the class could not be found
     */
    static Class classForName( String className ) {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException ex ) {
            // Rethrown as an Error so callers need not declare ClassNotFoundException.
            Error cn = new NoClassDefFoundError( ex.getMessage() );
            throw cn;
        }
    }

    /**
     * Cached class object of String[].
     */
    static Class cachedStringArrayClass;

}
