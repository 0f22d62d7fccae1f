package com.inet.report.config.font;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides access to the fonts database. The database contains all fonts installed on the system and fonts that were
 * added by the user.
 */
public abstract class AbstractFontProvider
{
    /**
     * The names of the fonts available in every java implementation.
     */
    private static final String[] javaFontNames = { "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };

    /**
     * The list of fonts available in every JRE.
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<FontFamily>()
    {
        {
            // the name is used as name and as localized name
            for( String fontName : javaFontNames )
            {
                // Passing the same string twice leaves the family without a localized name, so
                // getLocalizedName returns the plain name.
                add( new FontFamily( fontName, fontName ) );
            }
        }
    };

    protected static final String DEFAULT_FONT = "SansSerif";

    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * List of available fonts in sorted order based on their localized names.
     * 
     * @return a list with instances of FontFamily.
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Get the name of the default font, which is used when no font is set.
     * 
     * @return the name of the default font
     */
    public abstract String getDefaultFont();

    /**
     * Check if the font is embedded.
     * 
     * @param font the font family
     * @return true if the font is embedded
     */
    public abstract boolean isEmbeddedFont( FontFamily font );

    /**
     * Check if the font is a font available on every java vm.
     * 
     * @param font the font family
     * @return true if the font is a java standard font
     */
    public boolean isJavaFont( FontFamily font )
    {
        // This relies on FontFamily.equals, which ignores case but compares both names. So "serif"
        // matches, while a family with a different localized name does not.
        return JAVA_FONTS.contains( font );
    }

    /**
     * Fire a change event that can be used to inform observers that this object has been changed.
     */
    public void fireChangeEvent()
    {
        // The size is read again on every pass, so a listener added during notification is called
        // in the same pass.
        for( int i = 0; i < listeners.size(); i++ )
        {
            // The event source is the static name array, not this provider, so listeners cannot
            // tell from the event which provider fired.
            listeners.get( i ).stateChanged( new ChangeEvent( javaFontNames ) );
        }
    }

    /**
     * Add a change listener to be notified if the font list was changed.
     * 
     * @param changeListener the listener
     */
    public void addChangeListener( ChangeListener changeListener )
    {
        listeners.add( changeListener );
    }

    /**
     * Remove a listener previously added with {@link #addChangeListener(ChangeListener)}.
     * 
     * @param changeListener the listener to remove
     */
    public void removeChangeListener( ChangeListener changeListener )
    {
        listeners.remove( changeListener );
    }

}
