package com.inet.font;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class of the providers for the available fonts.
 */
@InternalApi
public abstract class AbstractFontProvider
{

    /**
     * Name of the default font.
     */
    protected static final String DEFAULT_FONT = "SansSerif";

    /**
     * Listeners are called in the order they were added. The same listener added twice is called
     * twice.
     */
    private List<ChangeListener>  listeners = new ArrayList<ChangeListener>();

    private final static String[] JAVA_FONT_NAMES = { //
            Font.SERIF, //
            Font.SANS_SERIF, //
            Font.MONOSPACED, //
            Font.DIALOG, //
            Font.DIALOG_INPUT //
    };

    /**
     * A list of all java build in FontFamilies.
     */
    protected static final List<FontFamily>   JAVA_FONTS        = new ArrayList<FontFamily>()
                                                                {{
                                                                    // Each built-in logical name is used as both the
                                                                    // localized and the default name. The constructor
                                                                    // then clears the localized name, so each entry
                                                                    // compares equal to any family of that name.
                                                                    for( String s : JAVA_FONT_NAMES )
                                                                    {
                                                                        add( new FontFamily( s, s ) );
                                                                    }
                                                                }};

    /**
     * Get all available fonts.
     * 
     * @return all available fonts.
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Return the name of the default font.
     * 
     * @return the default font
     */
    public abstract String getDefaultFont();

    /**
     * Check if a font family is embedded into the renderer.
     * 
     * @param fontFamily checked font.
     * @return true if this font is embedded into the renderer, false if not.
     */
    public abstract boolean isEmbeddedFont( FontFamily fontFamily );

    /**
     * Check the font is a build in java font.
     * 
     * @param fontFamily checked font
     * @return true if this is a java font.
     */
    public boolean isJavaFont( FontFamily fontFamily )
    {
        // The lookup uses FontFamily.equals, which ignores case on both names. A family named
        // "serif" therefore counts as a Java font.
        return JAVA_FONTS.contains( fontFamily );
    }

    /**
     * Notify all change listeners that a font has changed.
     */
    public void fireChangeEvent()
    {
        // The loop uses an index and reads size() on every pass. A listener that adds another
        // listener during the callback has the new one called in the same round.
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).stateChanged( new ChangeEvent( JAVA_FONT_NAMES ) );
        }
    }

    /**
     * Add a listener that should be informed on font changes.
     * 
     * @param listener the informed listener
     */
    public void addChangeListener( ChangeListener listener )
    {
        // No duplicate or null check is made here. A null listener only fails later, when an event
        // is fired.
        listeners.add( listener );
    }

    /**
     * Remove a listener that should be informed on font changes.
     * 
     * @param listener the no more informed listener
     */
    public void removeChangeListener( ChangeListener listener )
    {
        // Only the first matching entry is removed. A listener added twice stays registered once.
        listeners.remove( listener );
    }

}
