/*
 * Gives each distinct width and height pair a generated CSS class and writes an inline-block rule
 * for each. The map is created on the first styleForSize call, so reset and writeStyles do nothing
 * until then.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class GlyphPropertyStyles extends CssStyleBase {

    private HashMap<Dimension, String> dimensionStyleNames = null;

    public String styleForSize(int width, int height) {
        String name = null;

        // Dimension compares by width and height, so equal sizes reuse one name.
        Dimension key = new Dimension(width, height);

        // On first use the map is empty, so the lookup is skipped and a new name is always built.
        if (dimensionStyleNames == null) {
            dimensionStyleNames = new HashMap<>();
        } else {
            name = dimensionStyleNames.get(key);
        }
        if (name == null) {
            // For example, the first pair ever requested gets index 0 and the name bl0.
            name = StylePrefix.GLYPH_PROP_PREFIX.buildName(dimensionStyleNames.size() + getSize());
            dimensionStyleNames.put(key, name);
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        if (dimensionStyleNames != null) {
            addSize(dimensionStyleNames.size());
            dimensionStyleNames.clear();
        }
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        if (dimensionStyleNames != null) {
            Set<Entry<Dimension, String>> entries = dimensionStyleNames.entrySet();
            for (Iterator<Entry<Dimension, String>> it = entries.iterator(); it.hasNext();) {
                Entry<Dimension, String> classWithSize = it.next();

                HtmlStyleWriter.writeSelectorBlock(null, classWithSize.getValue(), stream);
                HtmlStyleWriter.writeInlineBlock(classWithSize.getKey(), stream);
                stream.write('}');
            }
        }
    }

}
