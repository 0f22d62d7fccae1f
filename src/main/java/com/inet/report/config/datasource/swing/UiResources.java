package com.inet.report.config.datasource.swing;

import com.inet.viewer.JErrorDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Helper class that loads resources from a resource bundle.
 */
public final class UiResources {

    /** The owner of the resources. */
    private static final Class resourceOwner = new UiResources().getClass();
    /** The locale sensitive resource bundle holding the localized resources. */
    private static final ResourceBundle bundle;
    static {
        ResourceBundle  tempBundle;
        try {
            // Looks up "<this package>.DialogResources" for the default locale through this
            // class's loader.
            tempBundle = ResourceBundle.getBundle( resourceOwner.getPackage().getName() + ".DialogResources", Locale.getDefault(), resourceOwner.getClassLoader() );
        } catch (final MissingResourceException mre) {
            // A missing bundle leaves bundle null; getString then falls back to returning the key.
            tempBundle = null;
            mre.printStackTrace();
        }
        bundle = tempBundle;
    }

    /**
     * Returns the resource corresponding to a key.
     * 
     * @param key the resource key
     * 
     * @return the resource for the given key.
     */
    public static String getString( String key ) {
        String result;
        try {
            result = bundle.getString( key );
        } catch( Throwable ex ) {
            // Any failure, including a missing key or a null bundle, shows the key itself instead
            // of throwing.
            result = key;
        }
        return result;
    }

    /**
     * Returns the resource corresponding to a key formated with the given arguments.
     * 
     * @param key the resource key
     * @param arguments the arguments
     * 
     * @return the resource for the given key.
     */
    private static String formatMessage( String key, Object[] arguments ) {
        String resource = getString( key );
        try {
            // For example, a pattern "Password for {0}" with "Sales" gives "Password for Sales".
            // MessageFormat treats apostrophes as quote marks, and a malformed pattern leaves the
            // unformatted text.
            resource = MessageFormat.format( resource, arguments );
        } catch( Exception e ) {
            // ignore
        }
        return resource;
    }

    /**
     * Returns the resource corresponding to a key formated with the given argument.
     * 
     * @param key the resource key
     * @param argument the argument
     * 
     * @return the resource for the given key.
     */
    public static String formatArgument( String key, String argument ) {
        return formatMessage( key, new Object[] {argument} );
    }

    /**
     * Retrieves the named icon from the resource directory.
     * 
     * @param name
     * 
     * @return the named icon or <code>null</code> if the icon could not be loaded.
     */
    public static Icon getIcon( String name ) {
        // Resolved relative to this class's package, under its images folder.
        URL url = resourceOwner.getResource( "images/" + name );
        if( url != null ) {
            return new ImageIcon( url );
        }
        return null;
    }

    public static Frame getParentFrame( Component component ) {
        Window window = SwingUtilities.getWindowAncestor( component );
        if( window instanceof Frame ) {
            return (Frame)window;
        }
        // Walks up the owner chain to the first Frame; returns null if there is none.
        while( window != null && !(window instanceof Frame) ) {
            window = window.getOwner();
        }
        return (Frame)window;
    }

    /**
     * Displays a resource string in a Information Dialog.
     * 
     * @param parent
     * @param msgKey the key to the resource to display
     */
    public static void showInfo( Component parent, String msgKey ) {
        String msg = UiResources.getString( msgKey );
        JOptionPane.showMessageDialog( parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE );
    }

    /**
     * Displays an Error Information Dialog.
     * 
     * @param parent
     * @param t the exception to show
     */
    public static void showError( Component parent, final Throwable t ) {
        // Logs the trace before showing the dialog, so it is recorded even if the dialog fails.
        t.printStackTrace();
        JErrorDialog.showError(parent, t);
    }

}
