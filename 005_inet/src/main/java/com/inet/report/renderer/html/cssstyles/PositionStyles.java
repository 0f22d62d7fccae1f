/*
 * Assigns CSS class names to positioned elements and writes their rules. getPositionStyle first
 * returns any class already stored on the element, otherwise looks it up in or adds it to the map,
 * and stores the result back on the element. Names are numbered from the map size plus the
 * inherited count, so they stay unique across reset calls. writeRules emits a shared "loc" base
 * rule, then one rule per cached element.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.CssProperty;
import com.inet.report.renderer.html.PositionedElement;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maintain the absolute position styles.
 */
public class PositionStyles extends StyleCacheBase {
    /**
     * Keyed by element equality; being a HashMap, rules are written in no fixed order.
     */
    private final HashMap<PositionedElement, String> positionStyles = new HashMap<PositionedElement, String>();

    /**
    * Gets or sets the style class for the box position using the given element.
    * @param boxStyle the positioned element
    * @return the class name that should be used.
    */
    public String getPositionStyle(PositionedElement boxStyle) {
        String className = boxStyle.getStyleClass();
        if (className != null) {
            return className;
        }

        className = positionStyles.get(boxStyle);
        if (className == null) {
            // With 3 cached entries and a count of 5 from earlier resets, the new name is "po8".
            className = StylePrefix.POSITION_STYLE_PREFIX_NEW.format(positionStyles.size() + getCount());
            positionStyles.put(boxStyle, className);
        }
        // Caching the name on the element lets later calls return early without hashing it again.
        boxStyle.setStyleClass(className);

        return className;
    }

    @Override
    public void reset() {
        // Adding the size before clearing makes later names continue the numbering: 4 entries
        // cleared from a count of 0 make the next name "po4".
        this.addCount(positionStyles.size());
        positionStyles.clear();        
    }

    /** 
     * Writes the style definitions to the cache.
     * @param cache the cache
     */
    public void writeRules(MemoryStream cache) {
        Set<Map.Entry<PositionedElement, String>> entries = positionStyles.entrySet();
        // With no entries, not even the base "loc" rule is written.
        if (entries.size() == 0) {
            return;
        }
        ViewerAssets.writeNewline(cache);

        cache.write('.');
        cache.writeASCII("loc");
        cache.write('{');
        ViewerAssets.writeNewline(cache);
        cache.writeASCII("position:relative;");
        ViewerAssets.writeNewline(cache);
        cache.writeASCII("float:left;");
        ViewerAssets.writeNewline(cache);
        cache.writeASCII("width:0px;");
        ViewerAssets.writeNewline(cache);
        cache.writeASCII("overflow:visible;");
        ViewerAssets.writeNewline(cache);
        cache.writeASCII("max-width:0;");
        ViewerAssets.writeNewline(cache);
        cache.write('}');

        for (Map.Entry<PositionedElement, String> entry : entries) {
            PositionedElement box = entry.getKey();

            CssProperty.writeSelector("loc", entry.getValue(), cache);
            CssProperty.writePosition(box, cache);

            cache.write('}');
        }
    }

}
