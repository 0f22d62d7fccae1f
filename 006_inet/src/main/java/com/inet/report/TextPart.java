package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * A part of text with common properties.
 */
@PublicApi
public class TextPart extends AbstractFontElement {

    /** Parent paragraph. */
    Paragraph parentParagraph;

    /**
     * Returns an uninitialized TextPart.
     */
    /*package*/TextPart() {
        // Leaves parentParagraph null. indexOf then returns -1, while the alignment methods and
        // paramString need a parent.
        super( 59, null );
    }

    /**
     * Returns a new TextPart for the Paragraph.
     *
     * @param parent parent of the new TextPart
     * @param report the report for the new TextPart
     */
    /*package*/TextPart( Paragraph parent, AbstractReportEngine report ) {
        super( 59, report );
        // The part shares its paragraph's xk.
        xk = parent.xk;
        parentParagraph = parent;
    }

    /**
     * Returns the parent Paragraph of this TextPart.
     *
     * @return Paragraph
     */
    public Paragraph getParentParagraph() {
        return parentParagraph;
    }

    /**
     * Returns the displayed text of part.
     *
     * @return text of part
     * @see #setText(String)
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the part's text to display.
     * @param newValue new Text
     * @see #getText()
     */
    public void setText( String newValue ) {
        text = newValue;
        if( parentParagraph != null ) {
            // A detached part changes its text without sending any notification.
            ChangeNotifier.notifyChange( parentParagraph );
        }
    }

    /**
     * Returns the string representation of the string parameter.
     * <p>
     * This method is intended to be used only for debugging purposes, and the content and format of the returned string
     * may vary between implementations. The returned string may be empty but may not be <tt>null</tt>.
     * </p>
     *
     * @return String
     */
    @Override
    public String paramString() {
        return "Element type: " + getTypeAsString() + "\n@ index " + indexOf()
            + " of " + parentParagraph.paramString() + "\nText: \"" + text + "\"";
    }

    /**
     * @return the index of this part in the paragraph
     */
    @Override
    public int indexOf() {
        // Returns -1 when detached, when the parent has no parts, or when this part is not in
        // them. The search matches by identity, not equals.
        if( parentParagraph == null ) {
            return -1;
        }
        if( parentParagraph.parts == null ) {
            return -1;
        }
        for( int i = 0; i < parentParagraph.parts.length; i++ ) {
            if( parentParagraph.parts[i] == this ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes this element as Xml
     *
     * @param pw PrintWriter
     * @param level Indentation-Level
     */
    @Override
    void writeXml( PrintWriter pw, int level ) {
        String indent0 = BaseUtils.getIndent( level );
        level++; // state indent
        pw.print( indent0 + "<" + "Element" + XmlUtils.attribute( "type", getTypeAsString() ) + ">\n" );
        writeFontProperties( pw, level );
        if( text != null ) {
            // The stored text itself is rewritten, so CRLF becomes LF permanently after writing.
            text = text.replaceAll( "\r", "" );
            pw.print( indent0 + " " + " " + XmlUtils.escape( text ) + "\n" );
        }
        pw.print( indent0 + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    public void parseText( String xml, Map<String, Object> resolveMap ) {
        // Text may arrive in several chunks, so each chunk is appended, and each append notifies
        // the parent through setText.
        String tmp = getText();
        if( tmp == null ) {
            tmp = "";
        }
        setText( tmp.concat( xml ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign() {
        // Alignment belongs to the paragraph, so setting it on one part changes it for every part
        // of that paragraph.
        return parentParagraph.getHorAlign();
    }

    /**
     * Gets access to the Paragraph's FormulaField for the HorAlign-Enumeration
     *
     * @return FormulaField
     * @see #getHorAlign()
     */
    @Override
    public FormulaField getHorAlignFormula() {
        return parentParagraph.getHorAlignFormula();
    }

    /**
     * Sets the new horizontal alignment for this Paragraph.
     *
     * @param newAlign the new horziontal alignment
     */
    @Override
    public void setHorAlign( int newAlign ) {
        parentParagraph.setHorAlign( newAlign );
    }

    /**
     * Sets the new horizontal alignment formula field for this paragraph.
     *
     * @param newFeld the new horizontal alignment formula field
     */
    @Override
    public void setHorAlignFormula( FormulaField newFeld ) {
        parentParagraph.setHorAlignFormula( newFeld );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // A part is a leaf and returns null rather than an empty list.
        return null;
    }
}
