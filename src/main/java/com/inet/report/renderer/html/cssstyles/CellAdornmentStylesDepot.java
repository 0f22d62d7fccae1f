package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depot of styles for cell adornments.
 */
public class CellAdornmentStylesDepot extends StylesDepot {

    private final HashMap<CellAdornment, String> cellAdornments = new HashMap<CellAdornment, String>();

    /**
     * Returns the style class name for the given cell adornment.
     *
     * @param a the cell adornment
     * @return the style class name, or an empty string if the cell adornment is null
     */
    public String getSelector( CellAdornment a ) {
        if (a == null) {
            return "";
        }
        String style = cellAdornments.get( a );
        if (style == null) {
            // Same numbering rule as the other depots: current entries plus all entries from
            // before earlier resets.
            style = StylePrefixNames.CELL_ADORNMENT_STYLE_PREFIX.getStylePrefix(cellAdornments.size()+getLastSize());
            cellAdornments.put( a, style );
        }
        return style;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        incrementLastSize(cellAdornments.size());
        cellAdornments.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        Iterator<Map.Entry<CellAdornment, String>> iter = cellAdornments.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<CellAdornment, String> entry = iter.next();
            CellAdornment cellAdornment = entry.getKey();
            if (cellAdornment != null) {
                HtmlStyleWriter.writeClassID( null, entry.getValue(), stream );
                HtmlStyleWriter.writeAllCellAdornmentAttributes( cellAdornment, stream );
                stream.write( '}' );
            }
        }
    }

}
