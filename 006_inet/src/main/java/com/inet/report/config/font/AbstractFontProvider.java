package com.inet.report.config.font;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An Abstract implementation of the font provider.
 */
public abstract class AbstractFontProvider
{
    /**
     * The name of the default font.
     */
    protected static final String DEFAULT_FONT = "SansSerif";

    /**
     * A list of all change listeners.
     */
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /**
     * A list of java font family names.
     */
    private static final String[] JAVA_FONT_NAMES = { "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };

    /**
     * A list of java font families.
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<FontFamily>()
    {
        {
            // Each Java family is created with identical name and localized name, so the
            // FontFamily constructor stores no localized name for it.
            for( String familyName : JAVA_FONT_NAMES )
            {
                add( new FontFamily( familyName, familyName ) );
            }
        }
    };

    /**
     * Return a list of all available fonts.
     * 
     * @return a list of fonts. The elements in the list are {@link FontFamily}s.
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Returns the name of the default font. The default font has to be registered within this font provider.
     * 
     * @return the name of the default font.
     */
    public abstract String getDefaultFont();

    /**
     * Check if the {@link FontFamily} defines a fontfile like ttf.
     * 
     * @param fontFamily
     * @return true if we found a fontfile definition
     */
    public abstract boolean isEmbeddedFont( final FontFamily fontFamily );

    /**
     * Check if the FontFamily is a java font
     * 
     * @param font
     * @return true if the font is only a default java font
     */
    public boolean isJavaFont( final FontFamily font )
    {
        // Matching uses FontFamily.equals, which ignores case, so a family named "serif" also
        // counts as a Java font.
        return JAVA_FONTS.contains( font );
    }

    /**
     * Active all {@link ChangeListener}.
     */
    public void fireChangeEvent()
    {
        // An index loop over the live list; a listener that adds a listener during notification is
        // also called in this pass.
        for( int i = 0; i < changeListeners.size(); i++ )
        {
            // The event source is the shared array of Java family names, not this provider, so
            // listeners cannot tell which provider fired.
            changeListeners.get( i ).stateChanged( new ChangeEvent( JAVA_FONT_NAMES ) );
        }
    }

    /**
     * Add a {@link ChangeListener}.
     * 
     * @param listener
     */
    public void addChangeListener( final ChangeListener listener )
    {
        changeListeners.add( listener );
    }

    /**
     * Remove a {@link ChangeListener}.
     * 
     * @param listener
     */
    public void removeChangeListener( final ChangeListener listener )
    {
        changeListeners.remove( listener );
    }
}
