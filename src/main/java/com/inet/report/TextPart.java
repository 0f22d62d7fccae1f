/*
 * Represents one run of text inside a paragraph; its string and font properties come from
 * AbstractFontElement, and it links back to its owning paragraph. Changing the text clears the
 * paragraph's cached lines. XML text delivered in several chunks is appended. Horizontal alignment
 * is delegated to the parent paragraph, so all parts of one paragraph share it.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class TextPart extends AbstractFontElement {

    private static final long serialVersionUID = -8569770230808684456L;
    Paragraph                 parentParagraph;

    /**
     * Leaves parentParagraph null, so indexOf returns -1 and nothing is cleared in setText until a
     * parent is assigned.
     */
    TextPart() {
        super( 59, null );
    }

    TextPart( Paragraph parentParagraph, RendererBase renderer ) {
        super( 59, renderer );
        // Copies the section from the paragraph, so the part's section matches the paragraph's
        // section at construction time.
        this.parentSection = parentParagraph.parentSection;
        this.parentParagraph = parentParagraph;
    }

    public Paragraph getParentParagraph() {
        return parentParagraph;
    }

    public String getText() {
        return text;
    }

    public void setText( String text ) {
        this.text = text;
        // Cached line layout of the paragraph is cleared because it depends on the text that was
        // just replaced.
        if( parentParagraph != null ) {
            Hack.clearCacheLines( parentParagraph );
        }
    }

    @Override
    public String paramString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "Element type: " );
        sb.append( getTypeAsString() );
        sb.append( "\n@ index " );
        sb.append( indexOf() );
        sb.append( " of " );
        sb.append( parentParagraph.paramString() );
        sb.append( "\nText: \"" );
        sb.append( text );
        sb.append( '\"' );
        return sb.toString();
    }

    /** Returns the index of this text element in the parent paragraph. */
    public int indexOf() {
        if( parentParagraph == null ) {
            return -1;
        }

        if( parentParagraph.elements == null ) {
            return -1;
        }

        // Matches by identity, so an equal but distinct part is not found; a part missing from the
        // parent's array gives -1.
        for( int i = 0; i < parentParagraph.elements.length; i++ ) {
            if( parentParagraph.elements[i] == this ) {
                return i;
            }
        }

        return -1;
    }

    @Override
    void saveXML2( PrintWriter xml, int spaces ) {
        String blanks = BaseUtils.getIndent( spaces );
        spaces++;
        xml.print( blanks + "<" + "Element" + CoderXML.printParameter( "type", getTypeAsString() ) + ">\n" );
        printFontPropertiesXML2( xml, spaces );
        if( text != null ) {
            // The stripped string is also stored back into the text field, so saving changes the
            // part's own text.
            text = text.replaceAll( "\r", "" ); // remove "\r", which is not valid in the XML text data
            xml.print( blanks + " " + " " + CoderXML.printTextData( text ) + "\n" );
        }
        xml.print( blanks + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    public void parseText( String text, Map<String, Object> help ) {
        // A SAX parser may report one text node in several calls, so each chunk is appended to
        // what was read before, starting from an empty string.
        String oldText = getText();
        if( oldText == null ) {
            oldText = "";
        }
        setText( oldText.concat( text ) );
    }

    @Override
    public int getHorAlign() {
        // Alignment belongs to the paragraph, so setting it through one part changes it for every
        // part of the same paragraph.
        return parentParagraph.getHorAlign();
    }

    @Override
    public FormulaField getHorAlignFormula() {
        return parentParagraph.getHorAlignFormula();
    }

    @Override
    public void setHorAlign( int align ) {
        parentParagraph.setHorAlign( align );
    }

    @Override
    public void setHorAlignFormula( FormulaField formula ) {
        parentParagraph.setHorAlignFormula( formula );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Element#getSubComponents()
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

}
