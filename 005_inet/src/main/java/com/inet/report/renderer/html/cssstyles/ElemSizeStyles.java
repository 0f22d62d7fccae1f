package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.BoxStyle;
import com.inet.report.renderer.html.CssProperty;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the style class for the box size.
 */
public class ElemSizeStyles extends StyleCacheBase {
    private final HashMap<BoxStyle, String> elemSizeStyles = new HashMap<BoxStyle, String>();

    /**
     * Gets or sets the BoxStyle class for the box size using the given box style.
     * @param boxStyle the box style
     * @return the BoxStyle class name that should be used.
     */
    public String getElemSizeStyle(BoxStyle boxStyle) {

        // A class already stored on the box is returned as is, without looking it up in or adding
        // it to this cache.
        String className = boxStyle.getStyleClass();
        if (className != null) {
            return className;
        }

        className = elemSizeStyles.get(boxStyle);
        if (className == null) {
            // Boxes that are equal as map keys share one name. The number continues after styles
            // cleared by earlier resets.
            className = StylePrefix.ELEM_SIZE_STYLE_PREFIX.format(elemSizeStyles.size() + getCount());
            elemSizeStyles.put(boxStyle, className);
        }
        // The name is stored on the box so that later calls for the same box skip the map lookup.
        boxStyle.setStyleClass(className);
        return className;
    }

    @Override
    public void reset() {
        this.addCount(elemSizeStyles.size());
        elemSizeStyles.clear();
    }

    /**
     * Writes the rules for the cached box styles to the output stream.
     * @param osw the output stream to write to.
     */
    public void writeRules(MemoryStream osw) {
        // The newline is written even when no box style is cached.
        ViewerAssets.writeNewline(osw);

        Set<Map.Entry<BoxStyle, String>> entries = elemSizeStyles.entrySet();
        for (Map.Entry<BoxStyle, String> entry : entries) {
            BoxStyle boxStyle = entry.getKey();

            CssProperty.writeSelector(null, entry.getValue(), osw);
            CssProperty.writeBoxSize(boxStyle, osw);

            osw.write('}');
        }
    }
}
