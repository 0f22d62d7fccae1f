/*
 * Maps each distinct element size to a CSS class name and writes one rule per stored size. The
 * chosen name is also stored on the size object itself, so later calls with that same object
 * return it without a map lookup.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.ElementSize;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depot for styles corresponding to element sizes.
 */
public class ElementSizeStylesDepot extends StylesDepot {

    private final HashMap<ElementSize, String> elemSizeTable = new HashMap<ElementSize, String>();

    /**
     * Returns the style class name for the given element size.
     *
     * @param size the element size
     * @return the style class name
     */
    public String getSelector( ElementSize size ) {
        String result = size.getStyleSelector();
        // Only sizes without a stored selector reach the map; an equal size found there shares its
        // name, while a new one is numbered, e.g. the fourth new size with getLastSize() at 0
        // becomes "sz3".
        if (result == null) {
            result = elemSizeTable.get( size );
            if (result == null) {
                result = StylePrefixNames.ELEM_SIZE_STYLE_PREFIX.getStylePrefix(elemSizeTable.size()+getLastSize());
                elemSizeTable.put( size, result );
            }
            size.setStyleSelector( result );
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        // The number of names issued so far goes to incrementLastSize before the map is emptied;
        // new names are numbered from map size plus getLastSize().
        incrementLastSize(elemSizeTable.size());
        elemSizeTable.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        HtmlDocumentWriter.makeNewLine( stream );
        Iterator<Map.Entry<ElementSize, String>> iter = elemSizeTable.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ElementSize, String> entry = iter.next();
            ElementSize sz = entry.getKey();
            HtmlStyleWriter.writeClassID( null, entry.getValue(), stream );
            HtmlStyleWriter.writeElementSizeAsStyle( sz, stream );
            stream.write( '}' );
        }

    }

}
