/*
 * Gives each distinct element position, with coordinates and rotation, a CSS class name and writes
 * the rules for them. Names are cached on the ElPosition objects. writeStyles emits a shared .loc
 * base rule, then one loc-qualified rule per position, and for rotated positions also a rule into
 * the separate IE stream when that stream is set.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.ElPosition;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Depot for styles corresponding to positions of internal elements in the
 * report document.
 */
public class PositionStylesDepot extends StylesDepot {

    private final HashMap<ElPosition, String> positionsTable = new HashMap<ElPosition, String>();

    /**
     * Optional second output; while it is null, rotated positions get no extra rule.
     */
    private MemoryStream ieStyleStream;

    /**
     * Returns the style class name
     *
     * @param newPosition the object containing x and y coordinate, rotation valuse etc.
     * @return the style class name
     */
    public String getSelector(ElPosition newPosition) {
        // A selector already stored on the position object is returned as is; otherwise the name
        // is looked up or issued and stored back on the object.
        String result = newPosition.getStyleSelector();
        if(result == null){
            result = positionsTable.get(newPosition);
            if (result == null) {
                // With three positions stored and getLastSize() at 0, the next one is named "po3".
                result = StylePrefixNames.POSITION_STYLE_PREFIX_NEW.getStylePrefix(positionsTable.size() + getLastSize());
                positionsTable.put(newPosition, result);
            }
            newPosition.setStyleSelector( result );
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles(){
        incrementLastSize(positionsTable.size());
        positionsTable.clear();
    }

    /**
     * Writes nothing at all when no positions were stored, not even the base rule.
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        Set<Map.Entry<ElPosition, String>> set = positionsTable.entrySet();
        if (set.size() == 0) {
            return;
        }

        HtmlDocumentWriter.makeNewLine( stream );
        stream.write( '.' );
        stream.writeASCII("loc");
        stream.write( '{' );
        HtmlDocumentWriter.makeNewLine( stream );
        stream.writeASCII("position: relative;");
        HtmlDocumentWriter.makeNewLine( stream );
        stream.writeASCII("float: left;");
        HtmlDocumentWriter.makeNewLine( stream );
        // A zero-width left float with visible overflow takes up no horizontal room in the flow
        // while its content still shows.
        stream.writeASCII("width: 0px;");
        HtmlDocumentWriter.makeNewLine( stream );
        stream.writeASCII("overflow: visible;");
        HtmlDocumentWriter.makeNewLine( stream );
        stream.write( '}' );
        HtmlDocumentWriter.makeNewLine( stream );

        Iterator<Map.Entry<ElPosition, String>> iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry<ElPosition, String> entry = iter.next();
            ElPosition elpos = entry.getKey();
            String style = entry.getValue();
            HtmlStyleWriter.writeClassID( "loc", style, stream );
            HtmlStyleWriter.writePositionAsStyle2( elpos, stream );
            stream.write( '}' );
            // Positions with rotation 0 need no IE rule and skip it.
            if (ieStyleStream != null && elpos.getRotation() != 0) {
                HtmlStyleWriter.writeClassID( "loc", style, ieStyleStream );
                HtmlStyleWriter.writePositionBeforeRotationIEOnly2( elpos, ieStyleStream );
                ieStyleStream.write( '}' );
                HtmlDocumentWriter.makeNewLine( ieStyleStream );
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
