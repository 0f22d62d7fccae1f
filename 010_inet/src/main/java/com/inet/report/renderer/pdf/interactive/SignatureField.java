/*
 * Builds a PDF signature form field. The constructor ties the field to a signature dictionary, its
 * page and the structure tree. createWidget builds a widget whose normal appearance layers two
 * named sub-appearances. writeFieldEntries writes the field dictionary, which points at the
 * signature value and the page. The writer given to setContentWriter is read only when the second
 * sub-appearance is painted, so it may be supplied after createWidget.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.ContentWriter;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.structure.StructTreeBuilder;
import com.inet.font.layout.StyledFontKey;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;

/**
 * A signature form field.
 */
public class SignatureField extends FormField
{

    /**
     * Written by reference as the field value /V.
     */
    private com.inet.report.renderer.pdf.model.PdfSignature signatureDict;

    /**
     * Written by reference as the /P entry of the field.
     */
    private PdfPage pageRef;

    /**
     * Sub-appearance named n0; its painter writes only an EMPTY comment.
     */
    private AppearanceStream emptyAppearance;

    /**
     * Sub-appearance named n2; its painter replays contentWriter, and getCheckAppearance returns
     * it.
     */
    private AppearanceStream checkAppearance;

    /**
     * Source of the visible signature content; while null, n2 stays blank.
     */
    private com.inet.report.renderer.pdf.ContentWriter contentWriter;

    /**
     * Creates a new instance
     * 
     * @param doc the owning document
     * @param signatureDict the signature dictionary
     * @param ann the annotation of the signature field
     * @param interactiveContext the interactive context
     * @param pageRef the page that contains the field
     */
    public SignatureField( PdfDocument doc, com.inet.report.renderer.pdf.model.PdfSignature signatureDict, Annotation ann, InteractiveContext interactiveContext,
                           PdfPage pageRef )
    {
        // The field has no content and zero field flags, and its name comes from the signature
        // field type.
        super( doc, null, FormElement.FieldType.SIGNATURE, FormElement.FieldType.SIGNATURE.getFieldName(), 0, interactiveContext );
        setAnnotation( ann );
        this.signatureDict = signatureDict;
        this.pageRef = pageRef;
        // When the document builds a structure tree, the field is added and closeElement follows
        // at once, so the field's element is not left open for later content.
        StructTreeBuilder structTreeBuilder = getDocument().getStructTreeBuilder();
        if( structTreeBuilder != null )
        {
            structTreeBuilder.addSignatureField( this );
            structTreeBuilder.closeElement();
        }
    }

    @Override
    protected void writeFieldEntries( MemoryStream out )
    {
        // Parent entries come first, then the fixed name, the field type /Sig and the indirect
        // references to value and page.
        super.writeFieldEntries( out );
        out.writeASCII( "/T(Signature#1) /FT /Sig /V " );
        signatureDict.writeReference( out );
        out.writeASCII( " /P " );
        pageRef.writeReference( out );

        // /TU is written only when a structure parent index was assigned; -1 means none.
        if( getStructParent() != -1 )
        {
            // add alternative name in case the field is empty
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            out.write( '\n' );
        }
    }

    @Override
    public void createWidget( double x, double y, double w, double h, DocStyle style, StyledFontKey styledFont )
    {
        // create the annotation box
        Annotation ann = getDocument().getAnnotationFactory().createAnnotation( x, y, w, h, style, styledFont );

        // create normal appearance stream
        final AnnotationDict apDict = getDocument().getAnnotationFactory().createAppearanceDict( null, 1, "N" );
        // Both sub-appearances share the widget's size, style and font; the combined appearance
        // draws them by the names n0 and n2.
        this.emptyAppearance = new AppearanceStream( getDocument(), "n0", w, h, style, styledFont );
        this.checkAppearance = new AppearanceStream( getDocument(), "n2", w, h, style, styledFont );

        emptyAppearance.setPainter( new Painter()
        {
            @Override
            public void setState( boolean isCheckMode )
            {
            }

            @Override
            public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
            {
                // nothing for empty
                page.getContentStream().writeComment( "EMPTY" );
            }
        } );
        checkAppearance.setPainter( new Painter()
        {
            @Override
            public void setState( boolean isCheckMode )
            {
            }

            @Override
            public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
            {
                // The writer is read at paint time, so one set after createWidget still takes
                // effect; when it is null this appearance stays empty.
                if( contentWriter != null )
                {
                    contentWriter.writeTo( page.getContentStream() );
                }
            }
        } );

        // combined appearance that draws both sub appearances
        final AppearanceStream apOff = getDocument().getAnnotationFactory().createAppearanceStream( "Off", w, h, style, styledFont );
        apOff.setPainter( new Painter()
        {
            @Override
            public void setState( boolean isCheckMode )
            {
            }

            @Override
            public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
            {
                // Each sub-appearance is drawn in its own q/Q pair with an identity matrix, so
                // state changes in n0 cannot carry into n2; n2 is drawn last and lies on top.
                page.getContentStream().getStream().writeASCII( "q 1 0 0 1 0 0 cm " );
                page.getContentStream().drawXObject( "n0" );
                page.getContentStream().getStream().writeASCII( "Q\nq 1 0 0 1 0 0 cm " );
                page.getContentStream().drawXObject( "n2" );
                page.getContentStream().getStream().writeASCII( "Q\n" );
            }
        } );
        // Both streams are registered as XObjects of the combined appearance so that its
        // drawXObject calls can resolve n0 and n2.
        apOff.addXObject( emptyAppearance );
        apOff.addXObject( checkAppearance );
        apDict.addAppearance( apOff );
        ann.setAppearanceDict( apDict );
        // Replaces the annotation set in the constructor with the newly built widget.
        setAnnotation( ann );
    }

    /**
     * @return the checkAppearance
     */
    public AppearanceStream getCheckAppearance()
    {
        return checkAppearance;
    }

    /**
     * @param contentWriter the contentWriter to set
     */
    public void setContentWriter( com.inet.report.renderer.pdf.ContentWriter contentWriter )
    {
        this.contentWriter = contentWriter;
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * 
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        // Puts a backslash before each backslash and parenthesis so the text cannot close the
        // literal early; for example a(b) becomes a\(b\), and empty text gives an empty string.
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if( ch == '\\' || ch == '(' || ch == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( ch );
        }
        return builder.toString();
    }

}
