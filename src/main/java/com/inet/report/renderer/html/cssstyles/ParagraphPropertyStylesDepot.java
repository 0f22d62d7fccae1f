/*
 * Assigns CSS class names to paragraph formatting taken from a ParagraphInfo: line spacing type
 * and values, left, right and first-line indents, and alignment. Distinct combinations are kept in
 * a list, each ParagraphProperty carrying its own class name, and writeStyles emits a rule for
 * each plus a shared "nw" rule for paragraphs that must not wrap.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.ParagraphProperty;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Depot for styles corresponding to propertiesof RTF paragraphs.
 */
public class ParagraphPropertyStylesDepot extends StylesDepot {

    /**
     * A list, not a map: matching goes through ParagraphProperty.isEqual over seven values instead
     * of a hash lookup.
     */
    private final List<ParagraphProperty> parProperties = new ArrayList<ParagraphProperty>();

    /**
     * Returns the style class name.
     *
     * @param info The info object defining all paragraph properties
     * @return the style class name
     */
    public String getSelector(HtmlStyledLayout.ParagraphInfo info) {
        int lineSpacingAbsolute = info.getLineSpacingAbsolute();
        double linespacingRelative = info.getLineSpacingRelative();
        // The spacing type is derived from both the absolute and the relative value and takes part
        // in the match alongside them.
        int type = ParagraphProperty.calculateLineSpacingType( lineSpacingAbsolute, linespacingRelative );
        int leftIntend = info.getLeftIntend();
        int rightIntend = info.getRightIntend();
        int firstLineIntend = info.getFirstLineIntend();
        int alignment = info.getAlignment();
        String style = null;
        int numberOfProp = parProperties.size();
        // The search runs from the newest entry back, so recently added combinations are found
        // first; the first match ends the loop.
        for (int i = numberOfProp - 1; i >= 0; --i) {
            ParagraphProperty paragProps = parProperties.get( i );
            if (paragProps.isEqual( type, leftIntend, rightIntend, firstLineIntend, lineSpacingAbsolute,
                                    linespacingRelative, alignment )) {
                style = paragProps.getClassId();
                break;
            }
        }

        if (style == null) {

            // Named from the list size before adding, e.g. with five entries and getLastSize() at
            // 0 the new one is "pp5".
            style = StylePrefixNames.PARAGRAPH_STYLE_PREFIX.getStylePrefix(numberOfProp+getLastSize());
            ParagraphProperty paragProps =
                new ParagraphProperty( style, type, leftIntend, rightIntend, firstLineIntend,
                                       lineSpacingAbsolute, linespacingRelative, alignment );
            parProperties.add( paragProps );
        }
        // The no-break flag is not part of the stored property; it adds "nw" as a second class
        // name, giving e.g. "pp5 nw".
        if(info.isSetNoBreak()){
            style += " nw";
        }
        return style;
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#resetStyles()
     */
    @Override
    public void resetStyles() {
        incrementLastSize(parProperties.size());
        parProperties.clear();
    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.html.cssstyles.StylesDepot#writeStyles(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeStyles( MemoryStream stream ) {
        Iterator<ParagraphProperty> iter = parProperties.iterator();
        while (iter.hasNext()) {
            ParagraphProperty paragProps = iter.next();
            HtmlStyleWriter.writeClassID( null, paragProps.getClassId(), stream );
            HtmlStyleWriter.writeParagaraphPropertyAsStyle( paragProps, stream );
            stream.write( '}' );
        }

        // Written unconditionally, since any selector returned by getSelector may carry the "nw"
        // class.
        HtmlStyleWriter.writeClassID( null, "nw", stream );
        HtmlStyleWriter.writeParagraphNoWrapPropertyAsStyle( stream );
    }

}
