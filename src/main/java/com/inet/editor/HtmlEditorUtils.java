package com.inet.editor;

import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Texts and icons of the editor.
 */
public class HtmlEditorUtils {

    /**
     * The bundle with the texts of the editor, in the language of the default locale.
     */
    private static final String BUNDLE = "com.inet.editor.i18n.LanguageResources";

    /**
     * No instances.
     */
    private HtmlEditorUtils() {
        // only helpers
    }

    /**
     * Get a text of the editor in the language of the default locale.
     * @param key the key, e.g. "HyperlinkInputDialog.Title"
     * @return the text, or the key if the bundle has no text for it
     */
    public static String getTranslation( String key ) {
        try {
            return ResourceBundle.getBundle( BUNDLE, Locale.getDefault() ).getString( key );
        } catch( MissingResourceException ex ) {
            return key;
        }
    }

    /**
     * Get an icon of the editor.
     * @param name the file name in the images folder of the editor, e.g. "format_plain.png"
     * @return the icon or null if there is no such image
     */
    public static ImageIcon getResourceImage( String name ) {
        URL url = HtmlEditorUtils.class.getResource( "images/" + name );
        return url == null ? null : new ImageIcon( url );
    }
}
