/*
 * Holds height values with their CSS class names and writes one height rule per entry; reset
 * clears the entries and adds their count to the inherited counter.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class HeightStyles extends CssStyleBase {

    private final HashMap<Integer, String> heightStyleNames = new HashMap<Integer, String>();

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(heightStyleNames.size());
        heightStyleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        // A newline is written first even when no height is stored.
        HtmlDocumentWriter.writeNewline(stream);
        Set<Entry<Integer, String>> styles = heightStyleNames.entrySet();

        for (Iterator<Entry<Integer, String>> it = styles.iterator(); it.hasNext();) {
            Entry<Integer, String> styleWithName = it.next();
            Integer height = styleWithName.getKey();

            String name = styleWithName.getValue();
            HtmlStyleWriter.writeSelectorBlock(null, name, stream);

            // Each rule passes true as the third argument, so all height rules are written with
            // the same flag.
            HtmlStyleWriter.writeHeightProperty(height.intValue(), stream, true);

            stream.write('}');
        }
    }
}
