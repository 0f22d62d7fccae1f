package com.inet.font;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for all {@link AbstractFontProvider} implementations.
 */
@InternalApi
public abstract class AbstractFontProvider
{
    /**
     * The name of the default font to be used if nothing is specified.
     */
    protected static final String DEFAULT_FONT = "SansSerif";

    /**
     * Listeners are called in registration order; the list is not synchronized, so adding or
     * removing while an event is being fired is not guarded here.
     */
    private List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * The logical font names every Java runtime provides; each becomes a FontFamily whose
     * localized and default names are equal.
     */
    private static final String[] builtinFontNames = new String[]{"Serif", "SansSerif", "Monospaced",
                                                                  "Dialog", "DialogInput"};

    /**
     * The logical fonts built into Java.
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<FontFamily>()
                                                       {
                                                           {
                                                               // Because localized and default names are equal,
                                                               // each FontFamily stores a null localized name and
                                                               // reports the default name from getLocalizedName().
                                                               for (String f : builtinFontNames)
                                                               {
                                                                   add(new FontFamily(f, f));
                                                               }
                                                           }
                                                       };

    /**
     * Get a list of all fonts that are currently is use or can be used.
     *
     * @return list of fonts
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Get the font name that is used to render by default.
     *
     * @return default font name
     */
    public abstract String getDefaultFont();

    /**
     * Check if the font is a font pool managed font.
     *
     * @param fontFamily the family
     * @return true if it is managed by the font pool
     */
    public abstract boolean isEmbeddedFont(FontFamily fontFamily);

    /**
     * Check if the font is one of the build in java fonts.
     *
     * @param fontFamily the family
     * @return true if one of the build in java fonts
     */
    public boolean isJavaFont(FontFamily fontFamily)
    {
        // Matches through FontFamily.equals, which compares both names ignoring case, so "serif"
        // also counts as a Java font.
        return JAVA_FONTS.contains(fontFamily);
    }


    /**
     * Invoke this method if you changed the fonts managed by this instance.
     */
    public void fireChangeEvent()
    {
        // An index loop is used, so a listener added during notification is called in this same
        // pass, and a removal can shift the indexes and skip a listener.
        for (int i = 0; i < changeListeners.size(); i++)
        {
            // The event source is the static array of built-in names, not this provider, so
            // listeners cannot tell which provider fired.
            changeListeners.get(i).stateChanged(new ChangeEvent(builtinFontNames));
        }
    }


    /**
     * Add change listener for this provider.
     * <p>
     * The listener is called if the font list is changed.
     *
     * @param listener to call
     */
    public void addChangeListener(ChangeListener listener)
    {
        // Duplicates are not rejected; a listener added twice is notified twice.
        changeListeners.add(listener);
    }


    /**
     * Remove a listener for font list changes.
     *
     * @param listener to remove
     */
    public void removeChangeListener(ChangeListener listener)
    {
        // Only the first matching entry is removed.
        changeListeners.remove(listener);
    }
}
