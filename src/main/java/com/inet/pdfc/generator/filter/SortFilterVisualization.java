package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.results.painter.Painter;
import com.inet.plugin.NamedExtension;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.function.Predicate;

/**
 * Represents the information necessary to visualize a filter
 */
@InternalApi
public class SortFilterVisualization implements NamedExtension {

    private String keyPrefix = "pdfc.filter.visualize.";

    private String name;

    private I18nMessages configMessages;

    private I18nMessages languageMessages;

    private ColorSetting highlightSetting;

    private Color defaultColor;

    private Predicate<IProfile> profileVisibility;

    /**
     * Never visible for any profile
     *
     * @param filterKey the key of the filter
     * @param defaultColor the default color for the filter
     * @param filterClass the class of the filter
     */
    public SortFilterVisualization( String filterKey, Color defaultColor, Class<?> filterClass ) {
        // This constructor makes the visualization hidden for every profile.
        this( filterKey, defaultColor, filterClass, profile -> false );
    }

    /**
     * @param filterKey the key of the filter
     * @param defaultColor the default color for the filter
     * @param filterClass the class of the filter
     * @param profileVisibility a test, which returns <code>true</code>, if this should be visible for the filter
     */
    public SortFilterVisualization( String filterKey,
                                    Color defaultColor,
                                    Class<?> filterClass,
                                    Predicate<IProfile> profileVisibility ) {
        this.name = filterKey;
        this.defaultColor = defaultColor;
        this.highlightSetting = new Painter.HighlightColorSetting( this.name );
        this.profileVisibility = profileVisibility;

        configMessages =
                new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.ConfigStructure", filterClass );
        languageMessages =
                new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.LanguageResources", filterClass );
        try {
            configMessages.getBundle();
        } catch( MissingResourceException ex ) {
            configMessages = null;
        }
        try {
            languageMessages.getBundle();
        } catch( MissingResourceException ex ) {
            languageMessages = null;
        }
        if( configMessages == null && languageMessages == null ) {
            PDFCCore.LOGGER_CORE.debug(
                    "No translations found for filter '" + name + "', implementation class " + filterClass.getName() );
        }
    }

    /**
     * Return the key, which can save the color.
     *
     * @return the settings
     */
    public ColorSetting getSettingsKey() {
        return highlightSetting;
    }

    /**
     * The default color for this filter.
     *
     * @return the color
     */
    public Color getDefaultHighlightColor() {
        return defaultColor;
    }

    /**
     * Test if this should be visible for this profile.
     *
     * @param profile the profile
     * @return <code>true</code> if this filter is visible for the given profile
     */
    public boolean isVisible( IProfile profile ) {
        // A null predicate counts as never visible rather than causing an error.
        return profileVisibility != null && profileVisibility.test( profile );
    }

    /**
     * The translated visualization name for this filter.
     *
     * @return the name
     */
    public String getVisualizationName() {
        // Visualization keys use the lowercase filter key, unlike factory keys, which use the name
        // as given.
        return translate( keyPrefix + name.toLowerCase() );
    }

    /**
     * The translation tooltip for this filter.
     *
     * @return the name
     */
    public String getVisualizationDescription() {
        return translate( keyPrefix + name.toLowerCase() + ".tooltip" );
    }

    @Override
    public String getExtensionName() {
        return name;
    }

    private String translate( String key ) {
        // A missing key comes back wrapped in dollar signs. LanguageResources overrides
        // ConfigStructure.
        String translation = "$" + key + "$";
        if( configMessages != null && configMessages.getBundle().containsKey( key ) ) {
            translation = configMessages.getMsg( key );
        }
        if( languageMessages != null && languageMessages.getBundle().containsKey( key ) ) {
            translation = languageMessages.getMsg( key );
        }
        if( translation.contains( "$" ) ) {
            PDFCCore.LOGGER_CORE.debug( "Class " + name + " doesn't found translate for key => " + key );
        }
        return translation;
    }
}
