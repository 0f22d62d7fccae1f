package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.html.CssProperty;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class manages background and border styles.
 */
public class AdornmentStyles extends StyleCacheBase {
    private LinkedHashMap<CellBorder, String> adornmentStyles = new LinkedHashMap<CellBorder, String>();

    /**
     * Defines and returns a style class for the requested parameters.
     * @param marks the border properties
     * @return cell border style class
     */
    public String getAdornmentStyle(CellBorder marks) {
        // A null border gets the empty class name and no rule.
        if (marks == null)
            return "";

        String className = adornmentStyles.get(marks);
        if (className == null) {
            // The number is the entries cached so far plus those cleared by earlier resets, so
            // names stay unique across resets. For example, three styles and then a reset give a
            // count of 3, and the next new style is "as3".
            className = StylePrefix.ADORNMENT_STYLE_PREFIX.format(adornmentStyles.size() + getCount());
            adornmentStyles.put(marks, className);
        }
        return className;
    }

    @Override
    public void reset() {
        // This is called before clearing so that later names continue after the dropped ones.
        this.addCount(adornmentStyles.size());
        adornmentStyles.clear();
    }

    /**
     * Writes the style definitions to the buffer.
     * @param buf the buffer
     */
    public void writeRules(MemoryStream buf) {
        // The LinkedHashMap writes the rules in the order the classes were handed out.
        for (Map.Entry<CellBorder, String> entry : adornmentStyles.entrySet()) {
            CellBorder marks = entry.getKey();
            if (marks != null) {
                CssProperty.writeSelector(null, entry.getValue(), buf);
                CssProperty.writeBorderStyle(marks, buf);

                buf.write('}');
            }
        }
    }
}
