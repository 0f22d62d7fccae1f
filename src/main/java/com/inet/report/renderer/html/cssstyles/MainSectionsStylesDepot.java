/*
 * Gives each distinct set of section properties a CSS class name and writes the section rules.
 * writeStyles always starts with a base .section rule, then writes one rule per stored entry, each
 * with the "section" qualifier passed to writeClassID.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.SectionProps;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depot for styles corresponding to the main sections.
 */
public class MainSectionsStylesDepot extends StylesDepot {

    private final HashMap<SectionProps, String> mainSecProps = new HashMap<SectionProps, String>();

    /**
     * Returns the style class name for the given section properties.
     *
     * @param props the section properties
     * @return the style class name
     */
    public String getSelector( SectionProps props ) {
        // A selector already stored on the props object wins, so the map is only consulted for
        // props that have none yet; the result is then stored back on the object for later calls.
        String sectionStyle = props.getStyleSelector();
        if (sectionStyle == null) {
            sectionStyle = mainSecProps.get( props );
            if (sectionStyle == null) {
                // With one entry stored and getLastSize() at 0, the new props get "sec1".
                sectionStyle = StylePrefixNames.MAIN_SECTION_STYLE_PREFIX.getStylePrefix(mainSecProps.size()+getLastSize());
                mainSecProps.put( props, sectionStyle );
            }
            props.setStyleSelector( sectionStyle );
        }
        return sectionStyle;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        incrementLastSize(mainSecProps.size());
        mainSecProps.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeStyles( MemoryStream stream ) {

        // The base rule giving every section relative positioning is written even when no section
        // properties were stored, so it appears in each style block this method produces.
        stream.write( '.' );
        stream.writeASCII( "section" );
        stream.write( '{' );
        HtmlDocumentWriter.makeNewLine( stream );
        stream.writeASCII( "position: relative;" );
        HtmlDocumentWriter.makeNewLine( stream );
        stream.write( '}' );

        Iterator<Map.Entry<SectionProps, String>> iter = mainSecProps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<SectionProps, String> entry = iter.next();
            SectionProps sprops = entry.getKey();
            HtmlStyleWriter.writeClassID( "section", entry.getValue(), stream );
            HtmlStyleWriter.writeMainSectionPropAsStyle( sprops, stream );
            stream.write( '}' );
        }
    }

}
