/*
 * Hands out one CSS class name per distinct adornment and later writes one rule per name.
 * getSelector reuses the name stored for an equal adornment or issues a new one from the adornment
 * prefix plus a counter. writeStyles turns each entry into a class rule, and for partly
 * transparent background colors adds a second rule to the separate IE stream. resetStyles empties
 * the map after passing its size on to the base counter.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Depot of styles for adornments.
 */
public class AdornmentStylesDepot extends StylesDepot {

    /**
     * Insertion order is kept, so writeStyles emits the rules in the order the names were issued.
     */
    private LinkedHashMap<Adornment, String> adornments = new LinkedHashMap<Adornment, String>();

    /**
     * Receives the extra rules for partly transparent backgrounds, so it has to be set before
     * writeStyles meets such a color.
     */
    private MemoryStream ieStyleStream;

    /**
     * Returns the style class name for the given adornment.
     *
     * @param a the adornment
     * @return the style class name, or an empty string if the adornment is null
     */
    public String getSelector( Adornment a ) {

        if (a == null) {
            return "";
        }

        String style = adornments.get( a );
        if (style == null) {
            // The counter is map size plus getLastSize(); with getLastSize() at 0 and two names
            // already issued, the next new adornment gets "as2".
            style = StylePrefixNames.ADORNMENT_STYLE_PREFIX.getStylePrefix(adornments.size()+getLastSize());
            adornments.put( a, style );
        }
        return style;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        incrementLastSize(adornments.size());
        adornments.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        Iterator<Map.Entry<Adornment, String>> iter = adornments.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Adornment, String> entry = iter.next();
            Adornment adornment = entry.getKey();
            if (adornment != null) {
                String style = entry.getValue();
                HtmlStyleWriter.writeClassID( null, style, stream );
                HtmlStyleWriter.writeAllAdornmentAttributes( adornment, stream );
                stream.write( '}' );
                int color = adornment.getBackColor();
                int alphaValue = ColorUtils.getAlpha( color );
                // Alpha 255 is opaque and 0 fully transparent; only values in between get the
                // extra IE rule.
                if (alphaValue != 255 && alphaValue != 0) {
                    HtmlStyleWriter.writeClassID( null, style, ieStyleStream );
                    HtmlStyleWriter.writeIE8TransparentColor( color, alphaValue, ieStyleStream );
                    ieStyleStream.write( '}' );
                }
            }
        }
    }

    /**
     * @param ieStyleStream The ieStyleStream to set.
     */
    public void setIEStyleStream( MemoryStream ieStyleStream ) {
        this.ieStyleStream = ieStyleStream;
    }

}
