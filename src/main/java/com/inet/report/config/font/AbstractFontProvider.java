package com.inet.report.config.font;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract base class of all font providers. It takes care of listeners and
 * provides an implementation of the {@link #isJavaFont(FontFamily)} method.
 *
 * @see FontProvider
 */
public abstract class AbstractFontProvider {

    /**
     * The font name of the default java font
     */
    protected static final String DEFAULT_FONT = "SansSerif";

    /**
     * Listeners are notified in the order they were added. Adding the same listener twice means it
     * is notified twice.
     */
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * All supported java font names
     */
    private static final String[] JAVA_FONT_NAMES = new String[]{ "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };

    /**
     * The supported java fonts as {@link FontFamily} instances
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<FontFamily>() {

        {
            // JAVA_FONT_NAMES must be declared before JAVA_FONTS. Static fields are set in textual
            // order, so otherwise this loop would see null and throw.
            for (String javaFont : JAVA_FONT_NAMES) {
                // The localized and default names are the same here, so the FontFamily constructor
                // stores the localized name as null and both names read as the Java name.
                add(new FontFamily(javaFont, javaFont));
            }
        }
    };

    /**
     * Registers a listener to be informed if the set of available fonts changes.
     *
     * @param listener the listener
     */
    public void addChangeListener( ChangeListener listener ) {
        listeners.add(listener);
    }

    /**
     * Removes the specified listener
     *
     * @param listener The listener to be removed
     */
    public void removeChangeListener( ChangeListener listener ) {
        listeners.remove(listener);
    }

    /**
     * Triggers the font provider to inform all listeners of a change. This method
     * must be called by derived classes each time the available font map changes.
     */
    public void fireChangeEvent() {
        // The event source is the JAVA_FONT_NAMES array, not this provider, so listeners cannot
        // tell which provider fired.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).stateChanged(new ChangeEvent(JAVA_FONT_NAMES));
        }
    }

    /**
     * Checks if the specified font is one of the supported Java fonts.
     *
     * @param fontFamily The font family that should be checked
     * @return <code>true</code>: The given font is one of the supported Java fonts
     */
    public boolean isJavaFont(FontFamily fontFamily) {
        // Uses FontFamily.equals, which ignores case, so a family named "serif" also counts as a
        // Java font.
        return JAVA_FONTS.contains(fontFamily);
    }

    /**
     * Returns a list containing all supported fonts.
     *
     * @return a list of all supported fonts.
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * @param fontFamily the font family
     * @return if a font is embedded
     */
    public abstract boolean isEmbeddedFont( FontFamily fontFamily );

    /**
     * Retrieves the default font for this provider
     *
     * @return the name of the default font
     */
    public abstract String getDefaultFont();

}
