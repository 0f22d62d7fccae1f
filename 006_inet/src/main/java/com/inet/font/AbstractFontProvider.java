package com.inet.font;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A font configuration adapter that can deliver information about the available fonts.
 */
@InternalApi
public abstract class AbstractFontProvider {

    /**
     * Default font name.
     */
    protected static final String DEFAULT_FONT = "SansSerif";

    /**
     * Listeners are notified in registration order; the list is not synchronized, so adding or
     * removing during a notification pass is not guarded here.
     */
    private List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * The order here fixes the order of JAVA_FONTS; each logical name serves as both the localized
     * and the default name.
     */
    private static final String[] javaFontNames = {"Serif", DEFAULT_FONT, "Monospaced", "Dialog", "DialogInput"};

    /**
     * The Java logical fonts.
     */
    protected static final List<FontFamily> JAVA_FONTS = new ArrayList<FontFamily>() {

        {
            for (String name : javaFontNames) {
                // Passing the same name twice makes the FontFamily constructor drop the localized
                // name, so getLocalizedName falls back to the default name.
                add(new FontFamily(name, name));
            }
        }
    };

    /**
     * Returns a list of all available fonts. This list contains the families of the fonts.
     *
     * @return a list with {@link FontFamily}
     */
    public abstract List<FontFamily> getAvailableFonts();

    /**
     * Returns the English name of the default font.
     *
     * @return the name of the default font
     */
    public abstract String getDefaultFont();

    /**
     * Returns true if the font is embedded.
     *
     * @return true if the font is embedded
     */
   public abstract boolean isEmbeddedFont(FontFamily fontFamily);

    /**
     * Returns true if the font is a java font.
     * 
     * @return true if the font is a java font.
     */
   public boolean isJavaFont(FontFamily fontFamily)
   {
       // Lookup uses FontFamily.equals, which compares both names ignoring case, so a family named
       // "serif" also counts as a Java font.
       return JAVA_FONTS.contains(fontFamily);
   }

   /**
    * Sent changed event to the listeners
    */
   public void fireChangeEvent()
   {
       // The index loop reads size() on each pass, so a listener added during notification is also
       // called in the same pass.
       for(int i = 0; i < changeListeners.size(); i++)
           changeListeners.get(i).stateChanged(new ChangeEvent(javaFontNames));
   }

    /**
     * Register a listener to instances of ChangeEvent
     * 
     * @param l a ChangeListener instance
     */
    public void addChangeListener(ChangeListener l)
    {
        changeListeners.add(l);
    }

    /**
     * Remove a listener for ChangeEvents
     * 
     * @param l a ChangeListener instance
     */
    public void removeChangeListener(ChangeListener l)
    {
        changeListeners.remove(l);
    }
}
