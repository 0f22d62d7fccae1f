package com.inet.report.config.datasource.swing;

import com.inet.report.BaseUtils;
import com.inet.viewer.JErrorDialog;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Access to localized resources
 *
 */
public class DialogUtils
{

    /**
     * The cache is keyed by language only. Locales such as de_DE and de_AT share one instance,
     * which uses the bundle of whichever locale was requested first.
     */
    private static final Map<String, DialogUtils> instances = new HashMap<String, DialogUtils>();

    private final ResourceBundle bundle;

    /**
     * constructor
     * 
     * @param locale the locale of the resource bundle
     */
    private DialogUtils( Locale locale )
    {
        ResourceBundle rb;
        try
        {
            // Loads "<this package>.DialogResources" through this class's loader.
            rb = ResourceBundle.getBundle( getClass().getPackage().getName() + ".DialogResources", locale, getClass().getClassLoader() );
        }
        catch( MissingResourceException e )
        {
            // A missing bundle leaves bundle null, and getMsg then falls back to the message ID.
            rb = null;
            BaseUtils.printStackTrace( e );
        }
        this.bundle = rb;

    }

    /**
     * Gets an instance for a specific locale
     * 
     * @param locale the local
     * @return the DialogUtils
     */
    public static DialogUtils getInstance( Locale locale )
    {
        if( instances.get( locale.getLanguage() ) == null )
        {
            instances.put( locale.getLanguage(), new DialogUtils( locale ) );
        }
        return instances.get( locale.getLanguage() );
    }

    /**
     * Return the resource string of an ID with optional parameters
     * 
     * @param msgID the ID of the string
     * @param msgParameter the parameters
     * @return the string
     */
    public String getMsg( String msgID, Object... msgParameter )
    {
        String str;
        try
        {
            // Any failure, including a null bundle or an unknown key, uses the ID as the text, so
            // a missing resource shows e.g. "dscd.title" instead of throwing.
            str = this.bundle.getString( msgID );
        }
        catch( Throwable e )
        {
            str = msgID;
        }
        try
        {
            // "Connect to {0}" with "db1" gives "Connect to db1". MessageFormat also treats quotes
            // specially even without parameters. If the pattern cannot be parsed, the unformatted
            // text is kept.
            str = MessageFormat.format( str, msgParameter );
        }
        catch( Exception e )
        {
        }
        return str;
    }

    /**
     * Gets an icon
     * 
     * @param image the path and name to the image
     * @return the icon
     */
    public Icon getIcon( String image )
    {
        // The path is relative to this class's package.
        URL resource = getClass().getResource( "images/" + image );
        if( resource == null )
        {
            return null;
        }
        return new ImageIcon( resource );
    }

    /**
     * Show an info dialog
     * 
     * @param parent the parent component
     * @param msgID the resource string
     * @param msgParameter the parameters
     */
    public void showInfo( Component parent, String msgID, Object... msgParameter )
    {
        JOptionPane.showMessageDialog( parent, getMsg( msgID, msgParameter ), "Information", JOptionPane.INFORMATION_MESSAGE ); //$NON-NLS-1$
    }

    /**
     * Show an error dialog
     * 
     * @param parent the parent component
     * @param th the thrown exception
     */
    public void showError( Component parent, Throwable th )
    {
        BaseUtils.printStackTrace( th );
        JErrorDialog.showError( parent, th );
    }
}
