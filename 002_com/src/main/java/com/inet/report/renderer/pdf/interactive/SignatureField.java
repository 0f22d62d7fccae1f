/*
 * Models a PDF signature form field. Its dictionary points at a signature object and at the page
 * that holds the field, and its widget appearance is built from two named form XObjects. The
 * constructor attaches the given annotation and, when the document has a structure element,
 * registers the field with it. layoutWidget adds a second annotation whose normal appearance draws
 * "n0", which holds only an "EMPTY" comment, and then "n2", which replays the layers of the canvas
 * set through setContentWriter. writeBody appends the field entries after those written by the
 * superclass.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.structure.StructureElement;
import com.inet.report.util.MemoryStream;

import java.awt.Rectangle;

/**
 * A signature form field that references a signature value and paints the signature content into its appearance.
 */
public class SignatureField extends FormWidget
{
    /**
     * The signature object whose reference is written as the field value /V.
     */
    private PdfSignature signatureValue;

    /**
     * Page written as /P; writeBody writes this and signatureValue without checks, so neither may
     * be null there.
     */
    private PdfPage pageRef;

    /**
     * Appearance "n0", created in layoutWidget; its painter writes only an "EMPTY" comment.
     */
    private AppearanceStream appearanceN0;

    /**
     * Appearance "n2", created in layoutWidget; its painter copies the layers of contentWriter.
     */
    private AppearanceStream appearanceN2;

    /**
     * Canvas whose layers fill "n2"; it is read only when that stream is painted.
     */
    private PdfCanvas contentWriter;

    /**
     * @param document the document of this field
     * @param signatureValue the signature which belong this field
     * @param annotation the annotation for this field
     * @param group the field group of this field
     * @param pageRef the page on which this field exist
     */
    public SignatureField( PdfDocument document, PdfSignature signatureValue, PdfAnnotation2 annotation,
                           FieldGroup group, PdfPage pageRef )
    {
        // The field has no values and flags 0, and its name comes from the signature field type.
        super( document, null, FormField.FieldType.SIGNATURE, FormField.FieldType.SIGNATURE.getFieldName(), 0, group );
        addAnnotation( annotation );
        this.signatureValue = signatureValue;
        this.pageRef = pageRef;
        // The field is registered only when the document has a structure element, and the
        // structure is then updated.
        StructureElement structure = getDocument().getStructureElement();
        if( structure != null )
        {
            structure.registerField( this );
            structure.update();
        }
    }

    @Override
    protected void writeBody( MemoryStream out )
    {
        // Superclass entries come first; this method only appends to them.
        super.writeBody( out );
        out.writeASCII( "/T(Signature#1) /FT /Sig /V " );
        signatureValue.writeReference( out );
        out.writeASCII( " /P " );
        pageRef.writeReference( out );
        // -1 means no structure parent was assigned; only otherwise is the escaped field name
        // written as /TU.
        if( getStructParentId() != -1 )
        {
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            out.write( '\n' );
        }
    }

    @Override
    public void layoutWidget( double xPos, double yPos, double cellWidth, double cellHeight, BorderStyle border,
                              TextAttributes textStyle )
    {
        // This annotation is a new one, separate from the annotation passed to the constructor,
        // and both are added to the field.
        PdfAnnotation2 annotation =
            getDocument().getObjectFactory().createAnnotation( xPos, yPos, cellWidth, cellHeight, border, textStyle );
        AppearanceDict appearanceDict =
            getDocument().getObjectFactory().createAppearanceDict( null, 1, "N" );
        // Both XObjects get the full cell size and the same border and text style as the outer
        // stream.
        appearanceN0 = new AppearanceStream( getDocument(), "n0", cellWidth, cellHeight, border, textStyle );
        appearanceN2 = new AppearanceStream( getDocument(), "n2", cellWidth, cellHeight, border, textStyle );

        appearanceN0.setPainter( new Painter()
        {

            @Override
            public void setState( boolean value )
            {
                // Nothing to set
            }

            @Override
            public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                               TextAttributes textStyle )
            {
                context.getCurrentLayer().writeComment( "EMPTY" );
            }
        } );
        appearanceN2.setPainter( new Painter()
        {

            @Override
            public void setState( boolean value )
            {
                // Nothing to set
            }

            @Override
            public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                               TextAttributes textStyle )
            {
                // setContentWriter must have been called before this stream is painted, since
                // contentWriter is used here without a check.
                contentWriter.writeLayers( context.getCurrentLayer() );
            }
        } );
        // The outer stream is registered as the state named "Off" in the "N" appearance
        // dictionary.
        AppearanceStream appearanceStream = getDocument().getObjectFactory()
                .createAppearanceStream( "Off", cellWidth, cellHeight, border, textStyle );
        appearanceStream.setPainter( new Painter()
        {

            @Override
            public void setState( boolean value )
            {
                // Nothing to set
            }

            @Override
            public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                               TextAttributes textStyle )
            {
                // Each XObject is drawn inside its own q/Q pair with an identity matrix, so n0
                // comes first and n2 on top, both at the stream origin, and neither leaves
                // graphics state behind for the other.
                context.getCurrentLayer().getStream().writeASCII( "q 1 0 0 1 0 0 cm " );
                context.getCurrentLayer().drawXObject( "n0" );
                context.getCurrentLayer().getStream().writeASCII( "Q\nq 1 0 0 1 0 0 cm " );
                context.getCurrentLayer().drawXObject( "n2" );
                context.getCurrentLayer().getStream().writeASCII( "Q\n" );
            }
        } );
        // Adding n0 and n2 as resources lets the names passed to drawXObject resolve within this
        // stream.
        appearanceStream.addResource( appearanceN0 );
        appearanceStream.addResource( appearanceN2 );

        appearanceDict.addState( appearanceStream );
        annotation.setAppearance( appearanceDict );
        addAnnotation( annotation );
    }

    /**
     * @return the appearanceN2
     */
    public AppearanceStream getAppearanceN2()
    {
        // null until layoutWidget has run.
        return appearanceN2;
    }

    /**
     * @param contentWriter the contentWriter to set
     */
    public void setContentWriter( PdfCanvas contentWriter )
    {
        this.contentWriter = contentWriter;
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        // Backslash, "(" and ")" get a leading backslash and every other character passes through
        // unchanged, so Sig(1) becomes Sig\(1\); the extra 8 is only initial capacity.
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '\\' || c == '(' || c == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( c );
        }
        return builder.toString();
    }
}
