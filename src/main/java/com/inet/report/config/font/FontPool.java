package com.inet.report.config.font;

import com.inet.report.config.font.cache.AWTFontCache;
import com.inet.report.config.font.cache.AWTFontMetricsCache;
import com.inet.report.config.font.cache.FontFamilyListHandler;
import com.inet.report.config.font.cache.FontPoolData;
import com.inet.report.config.font.truetype.FontFactoriesCache;
import com.inet.report.config.font.truetype.InstalledFontTT;
import com.inet.report.config.font.truetype.InstalledFontTTSupplier;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.config.font.truetype.TempFontFactoryCache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * FontPool handle AWT and OpenType fonts.
 * 
 *
 */
public class FontPool {
    
    /**
     * Serializes font loading and family reference resolution across threads.
     */
    private static final Object            FontLoadLock    = new Object();
    
    /**
     * List of listener
     */
    private static List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    
    /**
     * Reloads the installed fonts and informs all listeners that the list of installed fonts has changed.
     * 
     * @param source change trigger
     */
    /* package */static void fontPathChanged( Object source ) {
        synchronized (FontLoadLock) {
            loadInstalledFonts();
        }
        // Listeners run outside the lock, only after the reload has finished.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).stateChanged(new ChangeEvent(source));
        }
    }
    
    /**
     * Registers a listener to be informed if the set of available fonts changes.
     * 
     * @param listener the listener
     */
    public static void addChangeListener( ChangeListener listener ) {
        listeners.add(listener);
    }
    
    /**
     * remove listener from list
     * 
     * @param listener listener to be removed
     */
    public static void removeChangeListener( ChangeListener listener ) {
        listeners.remove(listener);
    }
    
    /**
     * Returns a font based on parameters.
     * 
     * @param fontname font name
     * @param style font style
     * @param size font size
     * @return the {@link Font}.
     */
    public static final Font getFont( String fontname, int style, int size ) {
        if (!FontFactoriesCache.isInitiated()) {
            getFontInstalled(); // loads the installed fonts once, so that their file paths are known
        }
        return AWTFontCache.getFont(fontname, style, size);
    }
    
    /**
     * Get FontMetrics for the specified Font
     * 
     * @param f the font
     * @return The FontMetrics of Font.
     */
    public static final FontMetrics getFontMetrics( Font f ) {
        return AWTFontMetricsCache.getFontMetrics(f);
    }
    
    /**
     * Locate and parse all system and personal fonts but don't create {@link SubFontTT}.
     */
    public static final void loadInstalledFonts() {
        // Order matters. The list is refreshed first, then the factories are created. EUDC init
        // looks up a factory, so it must come after them. References are resolved last, over the
        // fully loaded data.
        FontFamilyListHandler.refresh();
        FontPoolData.locateFontFilesAndCreateFontFactories();
        EudcFontHandler.initEudcFonts();
        FontFamilyListHandler.resolveFontFamilyReferences();
    }
    
    /**
     * Returns the installed font as embeddable {@link SubFontTT}.
     * 
     * @param fontname the font name
     * @param fontstyle the font style
     * @param m map for statistics. Only set not null if statistics will be computed.
     * @return the {@link SubFontTT} or <code>null</code> if font name is not available.
     */
    public static final SubFontTT getEmbeddedFont( String fontname, int fontstyle, Map m ) {
        // The cast relies on the embed flag true making the supplier return a SubFontTT.
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont(fontname, fontstyle, null, true, m);
    }
    
    /**
     * Returns the installed font as non embedded {@link InstalledFontTT}.
     * 
     * @param fontname the font name
     * @param fontstyle the font style
     * @return the {@link InstalledFontTT} or <code>null</code> if font name is not available.
     */
    public static final InstalledFontTT getNonEmbeddedFont( String fontname, int fontstyle ) {
        return InstalledFontTTSupplier.getInstalledFont(fontname, fontstyle, null, false, null);
    }
    
    /**
     * Returns the installed font as embeddable {@link SubFontTT}.
     * 
     * @param fontname the font name
     * @param fontstyle the font style
     * @param postscript can be null.
     * @param m map for statistics. Only set not null if statistics will be computed.
     * @return the {@link SubFontTT} or <code>null</code> if font name is not available.
     */
    public static final SubFontTT getInstalledFont( String fontname,
            int fontstyle,
            IRendererPostscript postscript,
            Map m ) {
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont(fontname, fontstyle, postscript, true, m);
    }
    
    /**
     * Get list of installed fonts.
     *
     * @return list of installed fonts.
     */
    public static List<FontFamily> getFontInstalled() {
        // Double-checked so that only the first caller loads fonts, and later calls skip the lock
        // for this step.
        if (!FontFactoriesCache.isInitiated()) {
            synchronized (FontLoadLock) {
                if (!FontFactoriesCache.isInitiated()) {
                    FontPool.loadInstalledFonts();
                }
            }
        }
        
        // References are resolved again under the lock on every call before the list is returned.
        synchronized (FontLoadLock) {
            FontFamilyListHandler.resolveFontFamilyReferences();
            return FontFamilyListHandler.getFontFamilyList();
        }
    }

    /**
     * Add temporary used ttf font.
     *
     * @param font ttf font
     */
    public static void addTempFont( byte[] font ) {
        TempFontFactoryCache.addTempFont(font);
    }

    /**
     * Add this font to all available fonts.
     *
     * @param fontName name of the font
     */
    public static void addFontExt( String fontName ) {
        FontFactoriesCache.registerFontPath(fontName, 0, false);
    }
}
