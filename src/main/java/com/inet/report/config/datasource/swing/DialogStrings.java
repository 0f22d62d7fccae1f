package com.inet.report.config.datasource.swing;

import com.inet.report.BaseUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *  Helper class to get already properly converted strings for the current locale.
 */
public class DialogStrings
{
    /**
     * Unsynchronized map: the cache is meant for use from the Swing thread; the key is only the
     * language, so locales differing by country share one instance.
     */
    private static final Map<String, DialogStrings> instances = new HashMap<>();

    private final ResourceBundle bundle;

    private DialogStrings(Locale locale)
    {
        ResourceBundle bundle1;
        try
        {
            bundle1 = ResourceBundle.getBundle( getClass().getPackage().getName() + ".DialogResources", locale,
                                               getClass().getClassLoader() );
        }
        catch( MissingResourceException mre )
        {
            // A missing bundle leaves bundle null; getString then falls back to returning the key.
            bundle1 = null;
            BaseUtils.printStackTrace( mre );
        }
        bundle = bundle1;
    }

    /**
     * Return the dialog strings for the given locale.
     * Instances are cached per language.
     *
     * @param locale The locale. Must not be <code>null</code>.
     * @return a string provider.
     */
    public static DialogStrings forLocale(Locale locale)
    {
        if( instances.get( locale.getLanguage() ) == null )
        {
            instances.put( locale.getLanguage(), new DialogStrings( locale ) );
        }
        return instances.get( locale.getLanguage() );
    }

    /**
     * Return the properly formatted string for the current key and formatted for the given properties.
     *
     * @param key the key as used in DialogResources and the strings files
     * @param arguments String is formatted using MessageFormat (e.g. {0}, {1} will be replaced with properies)
     * @return the string if it exists for the key, otherwise the key itself
     */
    public String getString(String key, Object... arguments)
    {
        String result;
        try
        {
            // Catching Throwable also covers a null bundle and missing keys.
            result = bundle.getString( key );
        }
        catch( Throwable thr )
        {
            result = key;
        }
        try
        {
            // The key fallback also goes through MessageFormat, so a quote or brace in it can
            // change the text; on a format error the unformatted string is returned.
            result = MessageFormat.format( result, arguments );
        }
        catch( Exception e )
        {
            // error in result string format
        }
        return result;
    }

    /**
     * Return the icon that belongs to the given path.
     *
     * @param resourcePath the path of the icon, relative to the "images" folder beside this class
     * @return the icon if it exists, otherwise <code>null</code>
     */
    public Icon getIcon(String resourcePath)
    {
        URL url = getClass().getResource( "images/" + resourcePath );
        return url != null ? new ImageIcon( url ) : null;
    }
}
