/*
 * Writes one spreadsheet cell as a table:table-cell element, with its text, drawing frames and an
 * optional hidden annotation. writeStartTag opens the element with the style name and, for merged
 * cells, the span counts; writeEnd writes the contents and closes the element, so the two must run
 * in that order. The style, data style and text style are set by the sheet before writing; the
 * style must be non-null when writing starts. Each construction also raises the writer's object
 * count.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Contains the contents of a cell in a row. Either the cell is covered or has a style assigned and a value.
 */
class OdsRow extends StyledElement {

    private final String text;

    /**
     * Both start at 0; span attributes are only written when one of them exceeds 1.
     */
    private int columnSpan;
    private int rowSpan;

    private boolean covered = false;

    /**
     * Frames written inside the cell after its text; replaced as a whole by setDrawGroups.
     */
    private List<DrawFrame> drawGroups = new ArrayList<DrawFrame>();
    private String comment;
    private NamedStyle2 dataStyle;
    private CellContent textStyle;

    OdsRow( XmlWriter w, NamedStyle style, String text ) {
        super( w, style );
        // Every cell node created, whether through this constructor or the two-argument one,
        // counts once on the shared writer.
        w.incrementObjectCount();
        this.text = text;
    }

    OdsRow( XmlWriter w, NamedStyle style ) {
        this( w, style, null );
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        XmlWriter w = getWriter();
        NamedStyle style = getStyle();
        w.writeStartElement( "table:table-cell" );
        w.writeAttribute( "table:style-name", style.getName() );
        // Both counts are written together, e.g. a cell merged over 3 columns and 1 row writes 3
        // and 1.
        if( columnSpan > 1 || rowSpan > 1 ) {
            w.writeAttribute( "table:number-columns-spanned", OdfFormat.intString( columnSpan ) );
            w.writeAttribute( "table:number-rows-spanned", OdfFormat.intString( rowSpan ) );
        }
    }

    @Override
    void writeEnd() throws XMLStreamException, ReportException {
        XmlWriter w = getWriter();

        // A null text writes no paragraph; an empty string still writes an empty text:p.
        if( text != null ) {
            w.writeStartElement( "text:p" );
            w.writeCharacters( getText() );
            w.writeEndElement();
        }

        for( DrawFrame group : drawGroups ) {
            group.write();
        }

        // Empty comments are skipped here, so only non-empty text reaches writeAnnotation.
        if( comment != null && !comment.isEmpty() ) {
            writeAnnotation( w );
        }

        // Closes the table-cell opened in writeStartTag.
        w.writeEndElement();
    }

    private void writeAnnotation( XmlWriter w ) throws ReportException {
        if( comment == null ) {
            return;
        }
        w.writeStartElement( "office:annotation" );
        // office:display false keeps the note hidden until the user shows it.
        w.writeAttribute( "office:display", "false" );
        w.writeAttribute( "draw:style-name", "an_gr1" );
        w.writeAttribute( "draw:text-style-name", "an_p1" );
        w.writeStartElement( "text:p" );
        w.writeAttribute( "text:style-name", "P1" );
        w.writeCharacters( comment );
        w.writeEndElement();
        w.writeEndElement();
    }

    int getColumnSpan() {
        return columnSpan;
    }

    void setColumnSpan( int columnSpan ) {
        this.columnSpan = columnSpan;
    }

    int getRowSpan() {
        return rowSpan;
    }

    void setRowSpan( int rowSpan ) {
        this.rowSpan = rowSpan;
    }

    void setCovered( boolean covered ) {
        this.covered = covered;
    }

    List<DrawFrame> getDrawGroups() {
        return drawGroups;
    }

    void setDrawGroups( List<DrawFrame> groups ) {
        // Stores the given list itself; later changes to that list show up when the cell is
        // written.
        this.drawGroups = groups;
    }

    String getText() {
        return text;
    }

    void setDataStyle( NamedStyle2 dataStyle ) {
        this.dataStyle = dataStyle;
    }

    NamedStyle2 getDataStyle() {
        return dataStyle;
    }

    void setTextStyle( CellContent textStyle ) {
        this.textStyle = textStyle;
    }

    CellContent getTextStyle() {
        return textStyle;
    }

    void setComment( String comment ) {
        // Setting any comment switches styles on in the shared writer, even for an empty comment
        // that writeEnd later skips.
        getWriter().setStylesEnabled( true );
        this.comment = comment;
    }
}
