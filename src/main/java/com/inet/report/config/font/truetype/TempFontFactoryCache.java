package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.cache.FontNameProcessor;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to cache temporary font files as FontFactories.
 * As we cannot access them by name, we hold a cache here when they are used, s.t.
 * we only parse them one time and reuse the FontFactory. Furthermore, there are hints
 * to the registered tempfiles. As garbage collection does not delete the tempfile, we
 * use their finalize functions to do so.
 *
 */
public class TempFontFactoryCache {

    /**
     * Each thread has its own map, so a font added on one thread is never found by lookups on
     * another thread.
     */
    private static ThreadLocal<HashMap<String,FontFactory>> tempFontFactories = 
        new ThreadLocal<HashMap<String,FontFactory>>(){

            @Override
            protected HashMap<String, FontFactory> initialValue() {
                return new HashMap<String, FontFactory>();
            }
            
        };
    
    /**
     * Per-thread holder of the temp files; when it is garbage collected, its finalizer deletes the
     * files it lists.
     */
    private static ThreadLocal<TempFileContainer> tempFileContainer = new ThreadLocal<TempFileContainer>(){

        @Override
        protected TempFileContainer initialValue() {
            return new TempFileContainer();
        }
       
    };
    
    
    /**
     * Writes the font data to a temporary file and registers its font factories by name.
     * @param ttfFontData the TrueType font data
     */
    public static void addTempFont(byte[] ttfFontData){
        try {
            // A new unique file is created per call, so adding the same font data twice writes two
            // files.
            File tempFile = File.createTempFile("FontPool_TTFont", ".ttf");
            BufferedOutputStream tempStream = 
                new BufferedOutputStream(new FileOutputStream(tempFile));
            tempStream.write(ttfFontData);
            tempStream.close();
            // Deletion at JVM exit is a fallback in case the container's finalizer never runs.
            tempFile.deleteOnExit();
            
            for (FontFactory factory : FontCollection.getFontFactories(tempFile.getAbsolutePath())){
                String names[] = factory.getFontNames();
                if (names == null || names.length == 0){
                    BaseUtils.error("Cannot add temporary font, it has no name");
                } else {
                    
                    // add names for font factory
                    for (String name : names){
                        // Only the name equal to the family name carries the factory's style; any
                        // other name is registered with style 0.
                        int style = (factory.equalsToFamilyName(name)) ? factory.getStyle() : 0;
                        String compositeName = FontNameProcessor.getCompositeName(name, style);
                        // A later font with the same composite name replaces the earlier entry in
                        // this thread's map.
                        tempFontFactories.get().put(compositeName, factory);
                    }
                    
                    // add font family name
                    FontFamily family = factory.getFontFamily();
                    if (family.getName() == null){
                        BaseUtils.warning("temp font family name not found");
                    } else {
                        String compositeName = FontNameProcessor.getCompositeName(family.getName(), factory.getStyle());
                        tempFontFactories.get().put(compositeName, factory);
                        // The file is added once for each factory whose family has a name, so a
                        // file with several fonts may be listed more than once; a second delete of
                        // it just fails.
                        tempFileContainer.get().files.add(tempFile);
                    }
                }
            }
        } catch (IOException e){
            // IO failures are logged and swallowed, so the caller cannot tell whether any font was
            // registered.
            BaseUtils.error(e);
        }
    }
    
    /**
     * Remember to delete all files, when cache is removed.
     */
    private static class TempFileContainer{
        
        private List<File> files = new ArrayList<File>();

        @Override
        protected void finalize() throws Throwable {
            // Deletion results are ignored; files still open elsewhere may remain until the JVM
            // exits.
            for (File f : files){
                f.delete();
            }
            super.finalize();
        }
    }
    
    /**
     * Get a FontFactory from the cache by name or null if not cached.
     * @param compositeFontName the name of the font (after mapping). Accept any
     *                          name such that it is created by a call to getFontFactoryWithAnyStyle.
     * @return the FontFactory registered for the name.
     * @see TempFontFactoryCache#getFontFactoryWithAnyStyle(String, int)
     */
    static FontFactory getFontFactory(String compositeFontName) {
        return tempFontFactories.get().get(compositeFontName);
    }
    
    /**
     * Get an entry from the tempFontFactories s.t. the request style constant 
     * should match to the style returned by the entry.
     * The entries are searched in the following order:
     * <ol>
     * <li>entry for the font name as given</li>
     * <li>entry for the font name with the requested style</li>
     * <li>entry for the font name with plain style</li>
     * </ol>
     * @param fontName  the fontName without style information or whole font family name
     * @param requestStyle the style of the font node.
     * @return the FontFactory found, or null if none is cached.
     */
    public static FontFactory getFontFactoryWithAnyStyle(String fontName, int requestStyle) {
        // The name is tried exactly as given first, so an already composite name is matched before
        // any style is added.
        FontFactory factory = TempFontFactoryCache.getFontFactory(fontName);
        if (factory == null){
            factory = TempFontFactoryCache.getFontFactory(
                    FontNameProcessor.getCompositeName(fontName, requestStyle));
        }
        if (factory == null) {
            // Plain is the last fallback, so a bold request can return a plain face rather than
            // null.
            factory = TempFontFactoryCache.getFontFactory(
                    FontNameProcessor.getCompositeName(fontName, Font.PLAIN));
        }
        return factory;
    }

}
