package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depot for styles corresponding to glyph sizes.
 */
public class GlyphPropertyStylesDepot extends StylesDepot {

    private HashMap<Dimension, String> glyphProperties;

    /**
     * Returns the style class name idetifying the style selector for the given
     * parameters.
     * 
     * @param w
     *            the width of the char
     * @param h
     *            the charheight
     * @return the style class name
     */
    public String getSelector(int w, int h){
        String style = null;
        Dimension glyphPropery = new Dimension(w, h);
        // The map is created lazily on the first request, so no lookup is needed then.
        if(glyphProperties == null){
            glyphProperties = new HashMap<Dimension, String>();
        }else{
            style = glyphProperties.get(glyphPropery);
        }

        if(style == null){
            // Width and height form the key, so glyphs with the same size share one class.
            // Example: 2 earlier names and 0 current give "bl2".
            style = StylePrefixNames.GLYPH_PROP_PREFIX.getStylePrefix(glyphProperties.size() + getLastSize());
            glyphProperties.put(glyphPropery, style);
        }

        return style;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        // Before any request the map is null and there is nothing to count or write.
        if (glyphProperties != null) {
            incrementLastSize(glyphProperties.size());
            glyphProperties.clear();
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        if (glyphProperties != null) {
            Iterator<Map.Entry<Dimension, String>> iter = glyphProperties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Dimension, String> entry = iter.next();
                HtmlStyleWriter.writeClassID( null, entry.getValue(), stream );
                HtmlStyleWriter.writeGlyphPropertyAsStyle(entry.getKey(), stream);
                stream.write( '}' );
            }
        }
    }
}
