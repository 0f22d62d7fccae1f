/*
 * Names image size sources with generated CSS classes and writes one size rule per named source.
 * styleFor caches the name on the source itself as its label, so later calls with that object skip
 * the map; reset begins a new batch without reusing numbers.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.ImageSizeSource;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class ElementSizeStyles extends CssStyleBase {

    private final HashMap<ImageSizeSource, String> sizeStyleNames = new HashMap<>();


    /**
     * The size must not be null. A source that already has a label returns it unchanged and is not
     * added to the map, so it gets no rule from a later writeStyles unless it was named since the
     * last reset.
     */
    public String styleFor(ImageSizeSource size) {
        String name = size.getLabel();

        if (name == null) {
            name = sizeStyleNames.get(size);
            if (name == null) {
                name = StylePrefix.ELEM_SIZE_STYLE_PREFIX.buildName(sizeStyleNames.size() + getSize());
                sizeStyleNames.put(size, name);
            }
            size.setLabel(name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(sizeStyleNames.size());
        sizeStyleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        HtmlDocumentWriter.writeNewline(stream);
        Set<Entry<ImageSizeSource, String>> styles = sizeStyleNames.entrySet();

        for (Iterator<Entry<ImageSizeSource, String>> it = styles.iterator(); it.hasNext();) {
            Entry<ImageSizeSource, String> styleWithName = it.next();
            ImageSizeSource style = styleWithName.getKey();

            String name = styleWithName.getValue();
            HtmlStyleWriter.writeSelectorBlock(null, name, stream);

            HtmlStyleWriter.writeImageSizeStyle(style, stream);

            stream.write('}');
        }
    }
}
