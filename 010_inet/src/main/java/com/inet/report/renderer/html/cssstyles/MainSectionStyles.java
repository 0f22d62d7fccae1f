/*
 * Assigns generated CSS class names to section size keys and writes a shared section base rule
 * followed by one size rule per key. styleFor stores the name on the key as its anchor, so
 * repeated calls with the same object return it directly; reset clears the map but keeps counting
 * used numbers.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.SizeKey;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class MainSectionStyles extends CssStyleBase {

    private final HashMap<SizeKey, String> sectionStyleNames = new HashMap<>();


    public String styleFor(SizeKey size) {
        // A key that already has an anchor is returned as is and not entered into the map; the key
        // must not be null.
        String name = size.getAnchor();

        if (name == null) {
            name = sectionStyleNames.get(size);
            if (name == null) {
                name = StylePrefix.MAIN_SECTION_STYLE_PREFIX.buildName(sectionStyleNames.size() + getSize());
                sectionStyleNames.put(size, name);
            }
            size.setAnchor(name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(sectionStyleNames.size());
        sectionStyleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        // Writing the base CSS class.
        stream.write('.');
        stream.writeASCII("section");
        stream.write('{');

        // The base rule is written even when no section keys are collected, so each call emits the
        // relative positioning rule.
        HtmlDocumentWriter.writeNewline(stream);
        stream.writeASCII("position: relative;");
        HtmlDocumentWriter.writeNewline(stream);

        stream.write('}');

        Set<Entry<SizeKey, String>> styles = sectionStyleNames.entrySet();

        for (Iterator<Entry<SizeKey, String>> it = styles.iterator(); it.hasNext();) {
            Entry<SizeKey, String> styleWithName = it.next();
            SizeKey size = styleWithName.getKey();

            String name = styleWithName.getValue();
            HtmlStyleWriter.writeSelectorBlock("section", name, stream);

            HtmlStyleWriter.writeSizeStyle(size, stream);
            stream.write('}');
        }
    }
}
