package com.inet.report.renderer.html.cssstyles;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.html.CssProperty;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All unique FontContext classes are written as a separate CSS class.
 */
public class FontContextStyles extends StyleCacheBase {
    private final LinkedHashMap<FontContext, String> fontContextStyles = new LinkedHashMap<FontContext, String>();

    /**
     * Returns and if not present creates a style class for the given font context.
     *
     * @param fC the font context
     * @return the css class name
     */
    public String getFontContextStyle(FontContext fC) {
        // A null font context is cached and named like any other key. No null check is made here.
        String className = fontContextStyles.get(fC);
        if (className == null) {
            // The number continues after styles cleared by earlier resets, so that names from
            // before a reset are not reused.
            className = StylePrefix.FONT_CONTEXT_STYLE_PREFIX.format(fontContextStyles.size() + getCount());
            fontContextStyles.put(fC, className);
        }
        return className;
    }

    @Override
    public void reset() {
        this.addCount(fontContextStyles.size());
        fontContextStyles.clear();
    }

    /**
     * Writes the style definitions to the cache
     *
     * @param cache the cache
     */
    public void writeRules(MemoryStream cache) {
        // The insertion order is kept, so the rules appear in the order the names were handed out.
        for (Map.Entry<FontContext, String> entry : fontContextStyles.entrySet()) {
            CssProperty.writeSelector(null, entry.getValue(), cache);
            CssProperty.writeFontContext(entry.getKey(), cache);
            cache.write('}');
        }
    }
}
