package com.inet.font.cache;

import com.inet.logging.LogManager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for fonts.
 */
public class AWTFontCache {

    /**
     * One map holds both the path-based keys and the family/style/size keys.
     */
    private static final Map<String, Font> fontMap = new ConcurrentHashMap<>( 128 );
    /**
     * Negative cache entry marking a font file that failed to load, so it is not retried.
     */
    private static final Font nullFontMarker = new Font("NULL", Font.PLAIN, 0); // NOPMD

    /**
     * Create a font. If possible return a cached instance.
     * @param fontFamilyName the font family name
     * @param fontStyle the font style. The font style is limited to Font.PLAIN, Font.BOLD or Font.ITALIC
     * @param fontSize the font size.
     * @return the font
     */
    public static Font getFont( String fontFamilyName, int fontStyle, int fontSize ) {
        // The composite name is computed from the unmasked style; getCompositeName masks it
        // itself.
        String fontName = FontNameProcessor.getCompositeName( fontFamilyName, fontStyle );
        fontStyle = fontStyle & (Font.BOLD | Font.ITALIC);

        Font newFont = null;
        String fontPath = FontPathMapping.getFontPath( fontName );

        // The whole lookup-and-load runs under a lock so a font file is read only once per key.
        synchronized( fontMap ) {
            if (fontPath != null) {
                String key = fontName + "~" + fontSize+"~"+fontPath;
                newFont = fontMap.get( key );
                // A cached marker leaves newFont non-null, so the lookup skips the file; the code
                // below then falls back to a family/style/size font.
                if (newFont != nullFontMarker && newFont == null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream( fontPath );
                        newFont = Font.createFont( Font.TRUETYPE_FONT, inputStream );
                        if (newFont != null) {
                            // The size is applied first and the style second; both derive calls
                            // create new Font instances.
                            newFont = newFont.deriveFont( (float) fontSize );
                            newFont = newFont.deriveFont( fontStyle );
                            fontMap.put( key, newFont );
                        }
                    } catch (FontFormatException | IOException e) {
                        LogManager.getApplicationLogger().warn( e );
                        // Records the failure so later calls skip this file.
                        fontMap.put( key, nullFontMarker );
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch( Exception e ) {
                                // ignore exceptions on close
                            }
                        }
                    }
                }
            }

            if (newFont == null || newFont == nullFontMarker) {
                StringBuffer key = new StringBuffer(fontFamilyName);
                // Style and size are packed into single chars, so sizes above 0xFFFF wrap and can
                // collide.
                key.append((char)fontStyle);
                key.append((char)fontSize);
                String fontptKey = key.toString();

                newFont = fontMap.get( fontptKey );
                if (newFont == null) {
                    newFont = new Font( fontFamilyName, fontStyle, fontSize );
                    fontMap.put( fontptKey, newFont );
                }
            }
        }

        return newFont;
    }
}
