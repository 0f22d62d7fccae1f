/*
 * Names position sources with generated CSS classes and writes their placement rules. styleFor
 * stores each name on the source as its label, writeStyles emits a shared loc base rule and one
 * rotated-position rule per source, and, when a location stream has been set, a plain position
 * rule into that second stream for each source whose level is not 0. reset clears the map and adds
 * its size to the inherited counter.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.PositionSource;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class PositionStyles extends CssStyleBase {

    private final HashMap<PositionSource, String> positionStyleNames = new HashMap<>();
    private MemoryStream locationStream;


    /**
     * Returns the CSS class name for a given location.
     */
    public String styleFor(PositionSource location) {
        // A labeled source returns its label without touching the map, so only sources named since
        // the last reset get rules from writeStyles; location must not be null.
        String name = location.getLabel();
        if (name == null) {
            name = positionStyleNames.get(location);
            if (name == null) {
                name = StylePrefix.POSITION_STYLE_PREFIX_NEW.buildName(positionStyleNames.size() + getSize());
                positionStyleNames.put(location, name);
            }
            location.setLabel(name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(positionStyleNames.size());
        positionStyleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        final Set<Entry<PositionSource, String>> styles = positionStyleNames.entrySet();

        // The base loc rule is written only when at least one position is collected.
        if (styles.size() != 0) {
            // base loc definition with relative position
            HtmlDocumentWriter.writeNewline(stream);
            stream.write('.');
            stream.writeASCII("loc");
            stream.write('{');
            HtmlDocumentWriter.writeNewline(stream);
            stream.writeASCII("position: relative;");
            HtmlDocumentWriter.writeNewline(stream);
            // 0px width and visible overflow give the loc block basically 0 size for the
            //      block model.
            stream.writeASCII("float: left;");
            HtmlDocumentWriter.writeNewline(stream);
            stream.writeASCII("width: 0px;");
            HtmlDocumentWriter.writeNewline(stream);
            stream.writeASCII("overflow: visible;");
            HtmlDocumentWriter.writeNewline(stream);
            stream.write('}');
            HtmlDocumentWriter.writeNewline(stream);
        }

        for (final Iterator<Entry<PositionSource, String>> it = styles.iterator(); it.hasNext();) {
            final Entry<PositionSource, String> styleWithName = it.next();
            final PositionSource location = styleWithName.getKey();
            final String name = styleWithName.getValue();

            HtmlStyleWriter.writeSelectorBlock("loc", name, stream);
            // The main stream always gets the rotated form of the position.
            HtmlStyleWriter.writeRotatedPosition(location, stream);
            stream.write('}');

            // Level 0 sources get only the rotated rule; the second stream is skipped entirely
            // while setLocationStream has not been called or was given null.
            if (locationStream != null && location.getLevel() != 0) {
                HtmlStyleWriter.writeSelectorBlock("loc", name, locationStream);
                HtmlStyleWriter.writePosition(location, locationStream);
                locationStream.write('}');
                HtmlDocumentWriter.writeNewline(locationStream);
            }
        }
    }

    /**
     * @param stream the stream to set
     */
    public void setLocationStream(MemoryStream stream) {
        // May be called with null, which turns off the extra position rules.
        locationStream = stream;
    }

}
