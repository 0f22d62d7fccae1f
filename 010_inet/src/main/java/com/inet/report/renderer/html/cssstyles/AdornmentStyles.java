package com.inet.report.renderer.html.cssstyles;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Hands out one CSS class name per distinct DocStyle and writes its box rules. The LinkedHashMap
 * writes rules in the order the names were assigned.
 */
public class AdornmentStyles extends CssStyleBase {

    /**
     * A linked map so that retrieval order is insertion order.
     */
    private LinkedHashMap<DocStyle, String> styleNames = new LinkedHashMap<>();
    private MemoryStream adornmentStream;


    /**
     * Returns the CSS class name for a given document style.
     */
    public String styleFor(DocStyle style) {
        // A null style gets no class. The empty name is returned and nothing is recorded.
        if (style == null) {
            return "";
        }
        String name = styleNames.get(style);
        if (name == null) {
            // The index is the current entry count plus the names used before earlier resets, so
            // names never repeat across resets. For example, 3 before a reset and 2 now gives
            // "as5".
            name = StylePrefix.ADORNMENT_STYLE_PREFIX.buildName(styleNames.size() + getSize());
            styleNames.put(style, name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(styleNames.size());
        styleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        Set<Entry<DocStyle, String>> styles = styleNames.entrySet();

        for (Iterator<Entry<DocStyle, String>> it = styles.iterator(); it.hasNext(); ) {
            Entry<DocStyle, String> styleWithName = it.next();
            DocStyle style = styleWithName.getKey();
            if (style == null) {
                continue;
            }

            String name = styleWithName.getValue();
            HtmlStyleWriter.writeSelectorBlock(null, name, stream);

            HtmlStyleWriter.writeBoxStyle(style, stream);

            stream.write('}');

            int color = style.getBackColor();
            int alpha = ColorUtils.getAlpha(color);

            // define alpha channel trough css filters
            if (alpha != 255 && alpha != 0) {//only if transparent color is used
                HtmlStyleWriter.writeSelectorBlock(null, name, adornmentStream);
                HtmlStyleWriter.writeGradientFilter(color, alpha, adornmentStream);
                adornmentStream.write('}');
            }
        }
    }

    /**
     * @param adornmentStream the adornmentStream to set
     */
    public void setAdornmentStream(MemoryStream adornmentStream) {
        this.adornmentStream = adornmentStream;
    }


}
