package com.inet.report.config.font;

import com.inet.config.ConfigurationChangeListener;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * Access to all available fonts. It is depending on the configuration.
 */
public interface IFontProvider extends ConfigurationChangeListener {


    /**
     * Gets all available fonts. The call can be expensive the first time, but then the value is cached.
     * To check if a font is a java system font use isJavaFont(FontFamily).
     * 
     * @return all available fonts
     */
    List<FontFamily> getAvailableFonts();

    /**
     * Checks if a font is embedded
     * 
     * @param fontFamily the font
     * @return true if the name is an embedded font
     */
    boolean isEmbeddedFont( FontFamily fontFamily );

    /**
     * Gets the name of the default font.
     * 
     * @return the default font
     */
    String getDefaultFont();

    /**
     * Add a change listener to the font provider
     */
    void addChangeListener( ChangeListener listner );

    /**
     * Remove a change listener from the font provider
     */
    void removeChangeListener( ChangeListener listner );

    /**
     * Returns true if the font is a system java font
     * 
     * @param name
     *            font to check
     */
    boolean isJavaFont( FontFamily name );
}
