/*
 * Assigns a generated CSS class name to each distinct cell format and later writes one border rule
 * per collected format. styleFor fills the map as formats are met, writeStyles emits the rules,
 * and reset starts a new batch while the inherited counter keeps new names from repeating earlier
 * ones.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class CellAdornmentStyles extends CssStyleBase {

    private final HashMap<CellFormat, String> cellStyleNames = new HashMap<>();


    /**
     * A null format yields an empty class and records nothing. Equal formats share one name; with
     * 2 stored formats and 5 counted before earlier resets, the next new format is named cas7.
     */
    public String styleFor(CellFormat cellFormat) {
        if (cellFormat == null) {
            return "";
        }

        String name = cellStyleNames.get(cellFormat);
        if (name == null) {
            name = StylePrefix.CELL_ADORNMENT_STYLE_PREFIX.buildName(cellStyleNames.size() + getSize());
            cellStyleNames.put(cellFormat, name);
        }
        return name;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(cellStyleNames.size());
        cellStyleNames.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        Set<Entry<CellFormat, String>> styles = cellStyleNames.entrySet();

        for (Iterator<Entry<CellFormat, String>> it = styles.iterator(); it.hasNext();) {
            Entry<CellFormat, String> styleWithName = it.next();
            CellFormat style = styleWithName.getKey();
            if (style == null)
            {
                continue;
            }

            String name = styleWithName.getValue();
            HtmlStyleWriter.writeSelectorBlock(null, name, stream);
            HtmlStyleWriter.writeBorderStyle(style, stream);
            stream.write('}');
        }
    }

}
