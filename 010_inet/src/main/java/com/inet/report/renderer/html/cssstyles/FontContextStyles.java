/*
 * Maps each distinct styled font key to a generated CSS class and writes one font rule per key.
 * The insertion-ordered map makes writeStyles emit the rules in the order the keys were first
 * requested, and reset clears them while the inherited counter keeps later names unique.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class FontContextStyles extends CssStyleBase {

    private final LinkedHashMap<StyledFontKey, String> fontContextNames = new LinkedHashMap<StyledFontKey, String>();

    public String styleFor(StyledFontKey fontContext) {
        String name = fontContextNames.get(fontContext);

        if (name == null) {
            // The index is the current map size plus all names counted before earlier resets, so
            // the first key after a reset of 4 entries becomes fc4.
            name = StylePrefix.FONT_CONTEXT_STYLE_PREFIX.buildName(fontContextNames.size() + getSize());
            fontContextNames.put(fontContext, name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(fontContextNames.size());
        fontContextNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        Set<Entry<StyledFontKey, String>> styles = fontContextNames.entrySet();

        for (Iterator<Entry<StyledFontKey, String>> it = styles.iterator(); it.hasNext();) {
            Entry<StyledFontKey, String> styleWithName = it.next();
            StyledFontKey style = styleWithName.getKey();
            String name = styleWithName.getValue();

            HtmlStyleWriter.writeSelectorBlock(null, name, stream);
            HtmlStyleWriter.writeFontStyle(style, stream);
            stream.write('}');
        }
    }
}
