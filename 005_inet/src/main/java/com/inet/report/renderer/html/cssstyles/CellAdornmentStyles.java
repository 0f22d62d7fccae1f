package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.AdornedCell;
import com.inet.report.renderer.html.CssProperty;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the cell styles.
 */
public class CellAdornmentStyles extends StyleCacheBase {

    private final HashMap<AdornedCell, String> cellAdornmentStyles = new HashMap<AdornedCell, String>();

    /**
     * @return the style classes for the given cells and allocate the style classes if required.
     */
    public String getCellAdornmentStyle(AdornedCell adornedCell) {
        // A null cell gets the empty class name and no rule.
        if (adornedCell == null) {
            return "";
        }
        String className = cellAdornmentStyles.get(adornedCell);
        if (className == null) {
            // The numbering is the same as for border styles: cached entries plus those cleared by
            // earlier resets. Names stay unique only because entries are never removed between
            // resets.
            className = StylePrefix.CELL_ADORNMENT_STYLE_PREFIX.format(cellAdornmentStyles.size() + getCount());
            cellAdornmentStyles.put(adornedCell, className);

        }
        return className;
    }

    @Override
    public void reset() {
        // This is called before clearing so that new names continue after the cleared ones.
        this.addCount(cellAdornmentStyles.size());
        cellAdornmentStyles.clear();
    }

    /** 
     * Writes the style definitions to the buffer.
     * @param buf the buffer
     */
    public void writeRules(MemoryStream buf) {
        // The HashMap iteration order is unspecified, so the rule order can vary between runs.
        for (Map.Entry<AdornedCell, String> entry : cellAdornmentStyles.entrySet()) {
            AdornedCell adornedCell = entry.getKey();
            if (adornedCell != null) {
                CssProperty.writeSelector(null, entry.getValue(), buf);
                CssProperty.writeCellStyle(adornedCell, buf);

                buf.write('}');
            }
        }
    }
}
