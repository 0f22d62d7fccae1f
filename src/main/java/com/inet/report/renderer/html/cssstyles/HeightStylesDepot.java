/*
 * Gives each distinct textbox height a CSS class name built from the height prefix and a counter,
 * and writes one rule per stored height through writeHeightAsStyle.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depot for styles corresponding to heights of textboxes.
 */
public class HeightStylesDepot extends StylesDepot {

    /**
     * Keyed by the boxed height, so equal int values share one entry and one class name.
     */
    private final HashMap<Integer, String> heightStyles = new HashMap<Integer, String>();

    /**
     * Returns the style class name for the given height.
     *
     * @param hgt the height
     * @return the style class name
     */
    public String getSelector( int hgt ) {
        String result = heightStyles.get( hgt );
        if (result == null) {
            // With two heights stored and getLastSize() at 0, a new height is named "hs2".
            result = StylePrefixNames.HEIGHT_STYLE_PREFIX.getStylePrefix(heightStyles.size()+getLastSize());
            heightStyles.put( hgt, result );
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        incrementLastSize(heightStyles.size());
        heightStyles.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        // The line break is written before the rules even when the table is empty.
        HtmlDocumentWriter.makeNewLine( stream );
        Iterator<Map.Entry<Integer, String>> iter = heightStyles.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = iter.next();
            Integer hgt = entry.getKey();
            HtmlStyleWriter.writeClassID( null, entry.getValue(), stream );
            HtmlStyleWriter.writeHeightAsStyle(hgt, stream, true);
            stream.write( '}' );
        }
    }
}
