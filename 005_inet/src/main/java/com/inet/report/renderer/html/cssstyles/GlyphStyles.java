package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.CssProperty;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects and creates styles for characters superscript or subscript glyphs.
 */
public class GlyphStyles extends StyleCacheBase {
    private HashMap<GlyphKey, String> glyphStyles = new HashMap<GlyphKey, String>();

    /** 
     * Returns a class name for the style with the given values. The class is created if not already present.
     * @param percent the vertical raise in percent.
     * @param ascentPercent the glyph ascent in percent.
     * @param descentPercent the glyph descent in percent.
     * @return the class name
     */
    public String getGlyphStyle(int percent, int ascentPercent, int descentPercent) {
        // The raise, ascent and descent are stored as width, height and depth. They are passed
        // back in that order at 273.
        GlyphKey key = new GlyphKey(percent, ascentPercent, descentPercent);

        String className = glyphStyles.get(key);
        if (className == null) {
            // The name counts the keys cached so far plus those cleared by earlier resets.
            className = StylePrefix.GLYPH_PROP_PREFIX.format(glyphStyles.size() + getCount());
            glyphStyles.put(key, className);
        }
        return className;
    }

    @Override
    public void reset() {
        if (glyphStyles != null) {
            this.addCount(glyphStyles.size());
            glyphStyles.clear();
        }
    }

    /** 
     * Writes the style definitions to the cache.
     * @param cache the cache
     */
    public void writeRules(MemoryStream cache) {
        for (Map.Entry<GlyphKey, String> entry : glyphStyles.entrySet()) {
            CssProperty.writeSelector(null, entry.getValue(),cache);
            GlyphKey glyphKey = entry.getKey();
            CssProperty.writeGlyphStyle(glyphKey.width, glyphKey.height, glyphKey.depth, cache);
            cache.write('}');
        }
    }

    /**
     * Style descriptor used as key in glyphStyles
     */
    private static class GlyphKey{

        private final int width;
        private final int height;
        private final int depth;

        /**
         *
         * @param width the glyph width
         * @param height the glyph height
         * @param depth the glyph depth
         */
        public GlyphKey(final int width, final int height, final int depth) {
            this.width = width;
            this.height = height;
            this.depth = depth;
        }

        @Override
        public int hashCode() {
            // For example, width 1, height 2 and depth 3 give 31 * (31 * 2 + 1) + 3 = 1956.
            int result = 31 * this.height + this.width;
            result = 31 * result + this.depth;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            // Comparing classes rather than using instanceof keeps equals symmetric with any
            // subclass.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final GlyphKey that = (GlyphKey) obj;
            // All three fields take part, which matches the fields used in hashCode.
            return this.height == that.height && this.width == that.width && this.depth == that.depth;
        }
    }
}
