package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFCanvas;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.painters.IPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFSignature;
import com.inet.report.renderer.pdf.model.structure.PDFStructureGenerator;
import com.inet.report.util.MemoryStream;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Field for a signature in PDF form
 */
public class PDFSignatureField extends PDFAnnotField
{
    private PDFSignature signature;

    private PDFPage page;

    private PDFForm form0;

    private PDFForm form2;

    private PDFCanvas form2canvas;

    /**
     * Creates the new signature field
     * @param context the context
     * @param signature the signature
     * @param annot the annotation
     * @param parent the parent
     * @param page the page
     */
    public PDFSignatureField( PDFContext context, PDFSignature signature, PDFAnnotation annot, PDFGroupField parent, PDFPage page )
    {
        // The base class writes the fixed field name as /T; it is also the /TU fallback name.
        super( context, null, FieldType.SIGNATURE, "Signature#1", FLAG_NOT_DEFINED, parent );
        setAnnot( annot );
        this.signature = signature;
        this.page = page;

        PDFStructureGenerator structGen = getContext().getStructGenerator();
        if( structGen != null )
        {
            // The start and end calls are made together, so the field is registered as an empty
            // structure element at construction time.
            structGen.startSignatureField( this );
            structGen.endSignatureField();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream dictStream )
    {
        super.writeInternal0( dictStream );
        // /FT is written here with a fixed value. The base class emits /T from the field name.
        dictStream.writeASCII( "/FT /Sig /V ");

        // /V references the signature dictionary, and /P references the page that holds the
        // widget.
        signature.writeReference( dictStream );
        dictStream.writeASCII( " /P ");
        page.writeReference( dictStream );

        if( getStructParentIndex() != STRUCT_INDEX_NOT_DEFINED )
        {
            // the field name is used as fallback name.
            dictStream.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            dictStream.write( 10 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachAnnotations( double left, double top, double width, double height, Adornment adornment, FontContext context )
    {
        // Unlike the text and list fields, the rectangle is taken as given, without subtracting
        // the height from top.
        Rectangle2D rect = new Rectangle2D.Double( left, top, width, height );
        PDFAnnotation annot = getContext().getObjectFactory().getWidgetAnnot( rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), adornment, context );
        PDFAPObject ap = getContext().getObjectFactory().getAPObject( null, 1, "N" );

        // The names n0 and n2 are the resource names under which the outer appearance draws these
        // forms.
        form0 = new PDFForm( getContext(), "n0", rect.getWidth(), rect.getHeight(), adornment, context );
        form2 = new PDFForm( getContext(), "n2", rect.getWidth(), rect.getHeight(), adornment, context );

        form0.setPainter( new IPainter()
        {
            @Override public void setState( boolean state ) { }
            @Override public void paint( PDFPaintedLayout layout, Rectangle area, Adornment adornment, PDFField field, FontContext context )
            {
                layout.getStream().writeComment( "EMPTY" );
            }
        } );

        // The canvas is read when the appearance is painted, so setFormN2Canvas may be called
        // after this method.
        form2.setPainter( new IPainter()
        {
            @Override public void setState( boolean state ) { }
            @Override public void paint( PDFPaintedLayout layout, Rectangle area, Adornment adornment, PDFField field, FontContext context )
            {
                if( form2canvas != null)
                {
                    form2canvas.writeTo( layout.getStream() );
                }
            }
        } );

        PDFForm form = getContext().getObjectFactory().createXForm( "Off", rect.getWidth(), rect.getHeight(), adornment, context );
        form.setPainter( new IPainter()
        {
            @Override public void setState( boolean state ) { }
            @Override public void paint( PDFPaintedLayout layout, Rectangle area, Adornment adornment, PDFField field, FontContext context )
            {
                // Each nested form is drawn inside q/Q with an identity matrix, so it cannot
                // affect the graphics state of the other.
                layout.getStream().getInternalData().writeASCII( "q 1 0 0 1 0 0 cm " );
                layout.getStream().writeXObject( "n0" );
                layout.getStream().getInternalData().writeASCII( "Q\nq 1 0 0 1 0 0 cm " );
                layout.getStream().writeXObject( "n2" );
                layout.getStream().getInternalData().writeASCII( "Q\n" );
            }
        } );

        // Both forms are registered so that the outer form's XObject resources can resolve n0 and
        // n2.
        form.registerForm( form0 );
        form.registerForm( form2 );
        ap.addForm( form );

        annot.addAppearenceObj( ap );
        setAnnot( annot );
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeLiteral( String text )
    {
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
     * Get the signature form
     * @return the form
     */
    public PDFForm getFormN2()
    {
        return form2;
    }

    /**
     * Set the image for the signature form
     * @param form2canvas the canvas
     */
    public void setFormN2Canvas( PDFCanvas form2canvas )
    {
        this.form2canvas = form2canvas;
    }

}
