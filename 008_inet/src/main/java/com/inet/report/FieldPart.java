/*
 * Represents a field placed inside a paragraph, keeping a link back to that paragraph and locating
 * itself by searching the paragraph's elements array. It writes itself as an Element node holding
 * font properties and a reference to its value field, in a compact or a detailed form. When
 * parsing, a Reference node supplies the field. If no field was read by the end of the element, an
 * UnknownField is put in its place.
 */
package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A part of an paragraph. it represents a field in the paragraph
 *
 */
public class FieldPart extends AbstractValueElement {

    Paragraph paragraph;

    /**
     * Creates a new part with the given field
     * 
     * @param paragraph the paragraph where this part belongs to
     * @param report the report
     */
    FieldPart( Paragraph paragraph, Report report ) {
        // The section is taken from the paragraph, so the paragraph must not be null, and the part
        // always lives in its paragraph's section.
        super( 60, report, paragraph.parentSection );
        paragraphPart = true;
        this.paragraph = paragraph;
    }

    /**
     * The parent paragraph of the part.
     * 
     * @return the parent paragraph
     */
    public Paragraph getParentParagraph() {
        return paragraph;
    }

    @Override
    public String paramString() {
        StringBuffer sb = new StringBuffer( super.paramString() );
        // The index comes from indexOf, so a part that is not in its paragraph's elements array
        // prints as index -1.
        sb.append( "\n@ index " ).append( indexOf() ).append( " of " ).append( paragraph.paramString() );
        return sb.toString();
    }

    /**
     * Get the order of this part in the parents containment.
     * 
     * @return the index N (starting at 0) of this within paragraph.elements[N], or -1
     */
    @Override
    public int indexOf() {
        if( paragraph == null ) {
            return -1;
        }
        if( paragraph.elements == null ) {
            return -1;
        }
        // The search compares by identity, so an equal but distinct part is not matched; a missing
        // paragraph, a missing array or no match all give -1.
        for( int i = 0; i < paragraph.elements.length; i++ ) {
            if( paragraph.elements[i] == this ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void writeElement( PrintWriter w, int indent ) {
        String wstr = BaseUtils.getSpaces( indent );
        indent++;
        w.print( wstr + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() )
            + ">\n" );
        writeFontProperties( w, indent );
        writeLegacyProperties( w, indent );
        // Unlike a standalone field element, a part always writes its field as a reference and
        // never nests the field's own XML.
        if( valueField != null ) {
            StringBuffer sb = new StringBuffer();
            XmlWriterUtil.writeFieldReference( sb, indent, valueField, "field" );
            w.print( sb );
        }
        w.print( wstr + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    void writeDetailed( PrintWriter p, int indent ) {
        String wstr = BaseUtils.getSpaces( indent );
        indent++;
        p.print( wstr + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() )
            + ">\n" );
        writeFontPropertiesDetailed( p, indent );
        writeProperties( p, indent );
        if( valueField != null ) {
            StringBuffer sb = new StringBuffer();
            XmlWriterUtil.writeFieldReferenceValue( sb, indent, valueField, "field" );
            p.print( sb );
        }
        p.print( wstr + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        // A failed reference update is only logged, so resetting does not stop on that error.
        try {
            getEngine().getFields().updateReference( getField(), 2 );
        } catch( ReportException e ) {
            BaseUtils.logError( e );
        }
    }

    @Override
    public NodeParser parseElement( ReportElement enclosingReportElement, String qname, Attributes atts, Map refResolve )
        throws ElementParseException {
        final String value = "";
        final ReportElement element = ReportElement.fromName( qname );
        switch( element ) {
            case Reference:
                // The field reference is read whatever the enclosing element is. With an enclosing
                // element, a value attribute decides whether the node is also passed to the
                // superclass. Returning null means the node's children are not parsed.
                setField( Fields.readReference( atts, report ) );
                if( enclosingReportElement != null ) {
                    if( atts.getValue( "value" ) == null ) {
                        return (null);
                    }
                    super.parseElement( enclosingReportElement, qname, atts, refResolve );
                }
                return null;
            default:
                return super.parseElement( enclosingReportElement, qname, atts, refResolve );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ReportElement enclosingReportElement, String qname, Map refResolve ) throws ElementParseException {
        // The placeholder keeps valueField non-null when the superclass finishes parsing, even if
        // the XML had no Reference node.
        if( valueField == null ) { // no field was read
            valueField = new Fields.UnknownField();
        }
        super.parseEndElement( enclosingReportElement, qname, refResolve );
    }

}
