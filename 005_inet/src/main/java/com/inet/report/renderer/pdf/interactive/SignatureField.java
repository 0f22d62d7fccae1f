/*
 * Models a PDF signature form field and builds its widget appearance. The constructor binds the
 * field to a signature value, a page and its annotation, and registers it with the form structure
 * element when one exists. writeEntries emits the /Sig field type plus references to the value and
 * the page. createAppearance builds a normal appearance whose stream draws two nested XObjects, an
 * empty one and a checked one. The checked one is filled at paint time by the listener given to
 * setListener, so that listener decides what the signature looks like.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.SignatureValue;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;

/**
 * Represents a signature field.
 */
public class SignatureField extends FormField
{

    /**
     * Written as the /V reference in writeEntries, so it must be non-null by the time the field is
     * written.
     */
    private SignatureValue signatureValue;

    private PdfPage page;

    /**
     * Both appearance streams stay null until createAppearance runs, so getCheckedAppearance
     * returns null before that.
     */
    private AppearanceStream emptyAppearance;

    private AppearanceStream checkedAppearance;

    /**
     * Read when the checked stream is painted, not when it is set, so it may be assigned after
     * createAppearance as long as painting has not happened yet.
     */
    private com.inet.report.renderer.pdf.SignatureRenderer listener;

    /**
     * Create new signature field.
     * @param document owner of this model object
     * @param value the signature value
     * @param annotation the widget annotation of the field
     * @param options container of parent model objects
     * @param page the page of the field
     */
    public SignatureField( PdfDocument document, SignatureValue value, com.inet.report.renderer.pdf.model.Annotation annotation, FieldOptions options, PdfPage page )
    {
        // No values and zero flags; the field name is the signature type's default name.
        super( document, null, FieldDefinition.FieldType.SIGNATURE, FieldDefinition.FieldType.SIGNATURE.getDefaultName(), 0, options );
        setAnnotation( annotation );
        this.signatureValue = value;
        this.page = page;

        // The field is added as a kid and the element is ended right away.
        com.inet.report.renderer.pdf.model.structure.StructElement structElement = getOptions().getFormStructElement();
        if( structElement != null )
        {
            structElement.addKid( this );
            structElement.endElement();
        }
    }

    @Override
    protected void writeEntries( MemoryStream stream )
    {
        super.writeEntries( stream );
        stream.writeASCII( "/T(Signature#1) /FT /Sig /V " );
        signatureValue.writeReference( stream );
        stream.writeASCII( " /P " );
        page.writeReference( stream );
        // A struct parent of -1 means none, and the /TU description is written only when one is
        // assigned.
        if( getStructParent() != -1 )
        {
            stream.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" ); // Add the fieldname as description 	
            stream.write( '\n' );
        }
    }

    @Override
    public void createAppearance( double x, double y, double w, double h, CellBorder border, FontContext font )
    {
        com.inet.report.renderer.pdf.model.Annotation annotation = getOptions().getFormFactory().createAnnotation( x, y, w, h, border, font );

        // Normal appearance dictionary
        com.inet.report.renderer.pdf.interactive.AppearanceDictionary appearance = getOptions().getFormFactory().createAppearanceDictionary( null, 1, "N" );

        // The names n0 and n2 must match the names passed to drawXObject in the Off painter below.
        emptyAppearance = new AppearanceStream( getOptions(), "n0", w, h, border, font );
        checkedAppearance = new AppearanceStream( getOptions(), "n2", w, h, border, font );

        emptyAppearance.setPainter( new Painter()
        {

            @Override
            public void setChecked( boolean checked )
            {
            }

            @Override
            public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field, FontContext font )
            {
                canvas.getContentStream().writeComment( "EMPTY" );
            }
        } );

        checkedAppearance.setPainter( new Painter()
        {

            @Override
            public void setChecked( boolean checked )
            {
            }

            @Override
            public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field, FontContext font )
            {
                // With no listener the checked stream gets no drawing at all.
                if( listener != null )
                {
                    listener.render( canvas.getContentStream() );
                }
            }
        } );

        AppearanceStream offAppearance = getOptions().getFormFactory().createAppearanceStream( "Off", w, h, border, font );
        offAppearance.setPainter( new Painter()
        {

            @Override
            public void setChecked( boolean checked )
            {
            }

            @Override
            public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field, FontContext font )
            {
                // Each XObject is drawn inside its own q/Q pair with an identity matrix, n0 first
                // and n2 second, so the signature is painted over the empty layer.
                canvas.getContentStream().getOutput().writeASCII( "q 1 0 0 1 0 0 cm " );
                canvas.getContentStream().drawXObject( "n0" );
                canvas.getContentStream().getOutput().writeASCII( "Q\nq 1 0 0 1 0 0 cm " );
                canvas.getContentStream().drawXObject( "n2" );
                canvas.getContentStream().getOutput().writeASCII( "Q\n" );
            }

        } );

        // Registers both streams with the Off stream, which refers to them by name.
        offAppearance.addXObject( emptyAppearance );
        offAppearance.addXObject( checkedAppearance );

        appearance.addStream( offAppearance );

        annotation.setAppearance( appearance );

        // Replaces the annotation that was set in the constructor.
        setAnnotation( annotation );
    }

    public AppearanceStream getCheckedAppearance()
    {
        return checkedAppearance;
    }

    /**
     * Set the listener object responsible for painting signature to checked appearance stream.
     * @param listener to set
     */
    public void setListener( com.inet.report.renderer.pdf.SignatureRenderer listener )
    {
        this.listener = listener;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        // Null comes back as null; otherwise each parenthesis and backslash gets a leading
        // backslash, so A(1) becomes A\(1\).
        if( text == null )
        {
            return text;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }
}
