/*
 * Builds a PDF signature form field. Its dictionary points at a signature value object and at its
 * page, and its normal appearance is a stream that draws two nested XObjects. The constructor
 * takes a ready annotation, and createAppearance replaces it with a widget built by the document's
 * widget factory. The checked XObject paints through a callback that setContentPainter supplies.
 * escapeString protects the /TU tooltip text inside a PDF literal string.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.ContentCallback;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDateFormatter;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;

/**
 * A signature widget
 *
 */
public class SignatureWidget extends Annotation {

    /**
     * Only its reference is written, as the /V entry of the field.
     */
    private PdfDateFormatter signatureValue;

    /**
     * Written as the /P entry, linking the field to its page.
     */
    private PdfReference pageRef;

    /**
     * Both are created by createAppearance and stay null until it runs; they become the n0 and n2
     * XObjects of the normal appearance.
     */
    private AppearanceStream blankAppearance, checkedAppearance;

    /**
     * Read when the checked stream is painted, not when it is built; when null, the checked stream
     * is left empty.
     */
    private ContentCallback contentPainter;

    public SignatureWidget( PdfDocument document, PdfDateFormatter signatureValue, PdfAnnotation annotation,
            AnnotationParams params, PdfReference pageRef )
    {
        // Passes no values, a flag value of 0 and the signature kind's default name; that name
        // only feeds the /TU text later.
        super( document, null, FormField.Kind.SIGNATURE, FormField.Kind.SIGNATURE.getDefaultName(), 0, params );
        setAnnotation( annotation );
        this.signatureValue = signatureValue;
        this.pageRef = pageRef;
        //mark the widget as the parent content element
        StructTreeRoot sTree = getDocument().getStructTree();
        // Without a structure tree, no parent element is registered.
        if( sTree != null )
        {
            sTree.setParentElement( this );
            sTree.closeParentElement();
        }
    }

    @Override
    protected void writeDictionary( MemoryStream os )
    {
        super.writeDictionary( os );
        // The field name /T is always the same literal and does not follow getName().
        os.writeASCII( "/T(Signature#1) /FT /Sig /V " );
        signatureValue.writeReference( os );
        os.writeASCII( " /P " );
        pageRef.writeReference( os );
        // -1 means no structure parent, so the tooltip is written only when a structure parent
        // index is set.
        if( getStructParent() != -1 )
        {
            // Escaping stops parentheses or backslashes in the name from ending the literal early,
            // e.g. a(b) becomes a\(b\).
            os.writeASCII( "/TU(" + escapeString( getName() ) + ")" );
            os.write( '\n' );
        }
    }

    @Override
    public void createAppearance( double x, double y, double w, double h, Adornment adornment, TextStyle style )
    {
        PdfAnnotation annotation = this.getDocument().getWidgetFactory().createWidget( x, y, w, h, adornment, style );

        AppearanceDictionary appearance = this.getDocument().getWidgetFactory().createAppearanceDictionary( null, 1, "N" );
        // n0 and n2 are the resource names by which the Off stream below draws these two streams.
        this.blankAppearance = new AppearanceStream( this.getDocument(), "n0", w, h, adornment, style );
        checkedAppearance = new AppearanceStream( this.getDocument(), "n2", w, h, adornment, style );
        this.blankAppearance.setPainter( new Painter()
        {
            @Override
            public void setChecked( boolean checked )
            {
                // ignore
            }

            @Override
            public void paint( FontOptions fcc, Rectangle bounds, Adornment adornment, FormField formField,
                    TextStyle style )
            {
                // The blank appearance writes nothing but this tag.
                fcc.getContentWriter().writeTag( "EMPTY" );
            }
        } );
        this.checkedAppearance.setPainter( new Painter()
        {
            @Override
            public void setChecked( boolean checked )
            {
                // ignore
            }

            @Override
            public void paint( FontOptions fcc, Rectangle bounds, Adornment adornment, FormField formField,
                    TextStyle style )
            {
                // Checked at paint time, so the content painter can still be absent when the
                // appearance is built.
                if( contentPainter != null )
                {
                    contentPainter.writeContent( fcc.getContentWriter() );
                }
            }
        } );
        // create normal stream dictionary
        AppearanceStream stream = this.getDocument().getWidgetFactory().createAppearanceStream( "Off", w, h, adornment, style );
        stream.setPainter( new Painter()
        {
            @Override
            public void setChecked( boolean checked )
            {
                // ignore
            }

            @Override
            public void paint( FontOptions fcc, Rectangle bounds, Adornment adornment, FormField formField,
                    TextStyle style )
            {
                // Each XObject is drawn inside its own q/Q pair with an identity matrix, so
                // graphics state from n0 does not carry into n2; n2 is drawn second and so lies on
                // top.
                fcc.getContentWriter().getStream().writeASCII( "q 1 0 0 1 0 0 cm " );
                fcc.getContentWriter().drawXObject( "n0" );
                fcc.getContentWriter().getStream().writeASCII( "Q\nq 1 0 0 1 0 0 cm " );
                fcc.getContentWriter().drawXObject( "n2" );
                fcc.getContentWriter().getStream().writeASCII( "Q\n" );
            }
        } );
        // Registering both streams as XObjects supplies the n0 and n2 names that the painter above
        // refers to.
        stream.addXObject( this.blankAppearance );
        stream.addXObject( this.checkedAppearance );
        appearance.addStream( stream );
        annotation.setAppearance( appearance );
        // Replaces the annotation that was passed to the constructor.
        setAnnotation( annotation );
    }

    /**
     * Null until createAppearance has run.
     */
    public AppearanceStream getCheckedAppearance()
    {
        return this.checkedAppearance;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     */
    private static String escapeString( String text )
    {
        // Null passes through unchanged; only (, ) and \ get a backslash prefix, and every other
        // character is copied as is.
        if( text == null )
        {
            return null;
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

    /**
     * Sets the callback that paints the content of the checked appearance.
     *
     */
    public void setContentPainter( ContentCallback callback )
    {
        this.contentPainter = callback;
    }
}
