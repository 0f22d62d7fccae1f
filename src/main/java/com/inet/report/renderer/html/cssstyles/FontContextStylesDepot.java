package com.inet.report.renderer.html.cssstyles;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Styles depot for font context properties (mainly texts).
 */
public class FontContextStylesDepot extends StylesDepot {

    private final HashMap<FontContext, String> fontContexts = new HashMap<FontContext, String>();

    /**
     * Returns the style class name for the given font context.
     *
     * @param ctxt the font context
     * @return the style class name
     */
    public String getSelector( FontContext ctxt ) {
        // A null font context is not rejected; it becomes its own map key with a name.
        String res = fontContexts.get( ctxt );
        if (res == null) {
            res = StylePrefixNames.FONT_CONTEXT_STYLE_PREFIX.getStylePrefix(fontContexts.size()+getLastSize());
            fontContexts.put( ctxt, res );
        }
        return res;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        // The counter keeps growing so new names never clash with names from before the reset.
        incrementLastSize(fontContexts.size());
        fontContexts.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        Iterator<Map.Entry<FontContext, String>> iter = fontContexts.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<FontContext, String> entry = iter.next();
            HtmlStyleWriter.writeClassID( null, entry.getValue(), stream );
            HtmlStyleWriter.writeTextPropertyAsStyle( entry.getKey(), stream );
            stream.write( '}' );
        }
    }

}
