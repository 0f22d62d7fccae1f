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
 * Some dialog utils. Mostly for the i18n of the swing dialog.
 */
public class DialogUtils
{
    /** a map with all dialogs for the languages. **/
    private static final Map<String, DialogUtils> LANG_TO_MSG = new HashMap<String, DialogUtils>();

    /** the resource set. **/
    private final ResourceBundle languageResources;

    /**
     * Create a new instance.
     * 
     * @param local the wanted language.
     */
    private DialogUtils( Locale local )
    {
        ResourceBundle res;
        try
        {
            // The bundle is "DialogResources" in this package, loaded through this class's loader.
            res = ResourceBundle.getBundle( getClass().getPackage().getName() + ".DialogResources", local,
                    getClass().getClassLoader() );
        }
        catch( MissingResourceException e )
        {
            // With a null bundle, getMsg still works. The failing lookup is caught and the key is
            // returned as the text.
            res = null;
            BaseUtils.printStackTrace( e );
        }
        languageResources = res;
    }

    /**
     * Get the instance for language.
     * 
     * @param local for language
     * @return the former created or newly created instance.
     */
    public static DialogUtils getInstance( Locale local )
    {
        // The cache is keyed by language only, so all country variants share the first instance
        // created for that language.
        if( LANG_TO_MSG.get( local.getLanguage() ) == null )
        {
            LANG_TO_MSG.put( local.getLanguage(), new DialogUtils( local ) );
        }
        return LANG_TO_MSG.get( local.getLanguage() );
    }

    /**
     * Get a string from resource and apply the plain parameter list.
     * 
     * @param key resource key.
     * @param plains plain parameters.
     * @return the formated message.
     */
    public String getMsg( String key, Object... plains )
    {
        String txt;
        try
        {
            txt = languageResources.getString( key );
        }
        catch( Throwable t )
        {
            // A missing key, or a missing bundle, yields the key itself as the text.
            txt = key;
        }
        try
        {
            // MessageFormat runs even without parameters, so single quotes and braces in resource
            // text follow its quoting rules. On a format error the unformatted text is kept.
            txt = MessageFormat.format( txt, plains );
        }
        catch( Exception e )
        {
            //do nothing
        }
        return txt;
    }

    /**
     * Get a icon.
     * 
     * @param name of the file.
     * @return a icon or null
     */
    public Icon getIcon( String name )
    {
        // The path is relative to this class's package, for example "images/defaultDriver.png".
        URL imageurl = getClass().getResource( "images/" + name );
        return imageurl != null ? new ImageIcon( imageurl ) : null;
    }

    /**
     * Show a info dialog.
     * 
     * @param parent a parent component.
     * @param key for the message.
     * @param plains plain objects for formated message.
     */
    public void showInfo( Component parent, String key, Object... plains )
    {
        JOptionPane.showMessageDialog( parent, getMsg( key, plains ), "Information", JOptionPane.INFORMATION_MESSAGE );
    }

    /**
     * Show a error dialog.
     * 
     * @param parent a parent component.
     * @param e the error.
     */
    public void showError( Component parent, Throwable e )
    {
        // The stack trace is printed before the modal error dialog blocks.
        BaseUtils.printStackTrace( e );
        JErrorDialog.showError( parent, e );
    }

}
