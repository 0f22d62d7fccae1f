/*
 * Writes a signature field's appearance into PDF as nested form streams. writeSignature fills this
 * section's own stream, which draws the background form; writeResources makes the background draw
 * the text form and then the front form; writeBlankPage fills the text form with a comment-only
 * stream; writeFormContent draws the signature's elements into the front form. Text, field, box
 * and bean elements are written at once after being shifted into form coordinates and shifted
 * back. Pictures are only collected during the element pass and written after the writer's form
 * resources have been restored.
 */
package com.inet.report;

import com.inet.report.permissions.PathPermissionException;
import com.inet.report.util.PdfBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class renders a signature form(signature field) into pdf.
 */
public class SignatureFormRenderer extends FormResourceSection {

    /** xOffset offset */
    private int         xOffset;

    /** yOffset offset */
    private int         yOffset;

    /** width */
    private int         width;

    /** height */
    private int         height;

    /** list of pictures */
    private List      pictures;

    /**
     * @param writer
     * @param x
     * @param y
     * @param parent
     * @param createResource
     * @param resourceType
     */
    SignatureFormRenderer( PdfExportWriter writer, int x, int y, FormResourceSection parent, boolean createResource, int resourceType ) {
        super( writer, x, y, parent, createResource, resourceType );
    }

    /**
     * Write out the pdf.
     *
     * @param sig signature form
     * @param background background renderer
     * @param text text renderer
     * @param front front renderer
     */
    void writeSignature( SignatureForm sig, PdfFormContext background, PdfFormContext text, PdfFormContext front ) {
        // width and height are kept in fields because writeResources and writeFormContent reuse
        // them for their bounds.
        width = sig.width;
        height = sig.height;

        // The dictionary opened here is still open when the Resources entry follows, so these
        // writes must stay in this order.
        writeBoundingBox( xOffset, yOffset, width, height );
        buffer.write( BaseUtils.toBytes( " /Resources<</XObject<<" ) );
        buffer.write( background.getResourceName() );
        buffer.write( ' ' );
        buffer.write( background.reference );
        buffer.write( BaseUtils.toBytes( ">>>>" ) );

        // This section's stream only paints the background form by its resource name.
        PdfBuffer content = new PdfBuffer();
        content.write( background.getResourceName() );
        content.write( BaseUtils.toBytes( " Do" ) );
        writer.writeStream( buffer, content, objNum, 0, false );

        // The background must be written before the text and front forms, because its resources
        // refer to their references.
        writeResources( background, text, front );
        writeBlankPage( text );
        writeFormContent( front, sig );
    }

    /**
     * Create the background stream.
     *
     * @param background the background.
     * @param text the text of the form
     * @param front the front stream
     */
    private void writeResources( PdfFormContext background, PdfFormContext text, PdfFormContext front ) {
        background.setBounds( xOffset, yOffset, width, height );
        PdfBuffer writer = background.buffer;
        // The text form is named n0 and the front form n2; the content stream below must use the
        // same names.
        writer.write( BaseUtils.toBytes( "/Resources<</XObject<<" ) );
        writer.write( BaseUtils.toBytes( "/n0 " ) );
        writer.write( text.reference );
        writer.write( BaseUtils.toBytes( "/n2 " ) );
        writer.write( front.reference );
        writer.write( BaseUtils.toBytes( ">>>>" ) );

        PdfBuffer content = new PdfBuffer();
        // Each form is drawn inside q/Q with an identity matrix, n0 first and n2 on top of it.
        content.write( BaseUtils.toBytes( "q 1 0 0 1 0 0 cm /n0 Do Q\n" ) );
        content.write( BaseUtils.toBytes( "q 1 0 0 1 0 0 cm /n2 Do Q\n" ) );
        this.writer.writeStream( writer, content, background.objNum, 0, false );
    }

    /**
     * Write the blank page.
     *
     * @param ctx the context
     */
    private void writeBlankPage( PdfFormContext ctx ) {
        // Fixed bounds of 2000 by 2000, independent of the signature's size.
        ctx.setBounds( 0, 0, 2000, 2000 );
        PdfBuffer content = new PdfBuffer();
        content.write( "% DSBlank".getBytes() );
        content.write( '\n' );
        writer.writeStream( ctx.buffer, content, ctx.objNum, 0, false );
    }

    /**
     * Write the form's content.
     *
     * @param fwr
     *            the context
     * @param sig
     *            the signature form
     */
    private void writeFormContent( PdfFormContext fwr, SignatureForm sig ) {
        // The front form is inset by 20 on every side, so width and height shrink by 40; for a
        // 2000 by 1000 signature the bounds become 20, 20, 1960, 960 when the offsets are 0.
        fwr.setBounds( xOffset + 20, yOffset + 20, width - 40, height - 40 );
        // The value each setFormResource call returns is kept and handed back to setFormResource
        // after the elements are written, so writer slots 5 to 9 point at this form's sections
        // only while its elements are written.
        FormResourceSection annotationDF = writer.getFormResource( 5, fwr, true, 1 );
        FormResourceSection annotationDF_DR = writer.setFormResource( 5, annotationDF );
        // Annotation size and flags are switched the same way and restored with their saved values
        // further down.
        int annotationSize = writer.setAnnotationSize( sig.height );
        int annotationFlags = writer.setAnnotationFlags( 0 );

        FormResourceSection elements_DR = writer.getFormResource( 6, fwr, false, 0 );
        FormResourceSection elements_DR_REF = writer.setFormResource( 6, elements_DR );

        FormResourceSection elements_D = writer.getFormResource( 7, fwr, false, 0 );
        FormResourceSection elements_D_REF = writer.setFormResource( 7, elements_D );

        FormResourceSection formFont = writer.getFormResource( 8, elements_DR, true, 0 );
        FormResourceSection formFont_REF = writer.setFormResource( 8, formFont );

        FormResourceSection xobjDict = writer.getFormResource( 9, elements_DR, true, 0 );
        FormResourceSection xobjDict_REF = writer.setFormResource( 9, xobjDict );

        FormResourceSection tabOrder = null;
        FormResourceSection gso = null;
        FormResourceSection pieceInfo = null;

        Element[] element = sig.getElementContainer().getElements();
        if( element != null ) {
            // Null entries are skipped; H is the signature height that text, field and box writing
            // receive.
            for( int i = 0, H = sig.height; i < element.length; i++ ) {
                if( element[i] == null ) {
                    continue;
                }
                try {
                    switch( element[i].type ) {
                        case 35: // TXT
                        case 36: // FLD
                            writeElement( element[i], H, sig.isScalableFont() );
                            break;
                        case 38: // BCT
                            writeBox( (Box)element[i], H );
                            break;
                        // Pictures are not written here but collected and written at the end,
                        // after the writer's state is restored.
                        case 46: // PCT
                        case 48: // EMB
                            addPicture( (AbstractPictureElement)element[i] );
                            break;
                        case 68:
                            writeBean( (JavaBean)element[i] );
                            break;
                        default:
                            break;
                    }
                } catch( Throwable t ) {
                    t.printStackTrace();
                }
            }
        }
        PdfBuffer buffer = fwr.buffer;
        // The sections must be finished before the Resources entry below reads elements_DR.
        PdfExportWriter.finishSections( elements_DR, elements_D, formFont, xobjDict, tabOrder, gso, pieceInfo );

        buffer.write( BaseUtils.toBytes( " /Resources " ) );
        // A numbered resource section is referenced; an unnumbered one is copied inline into the
        // dictionary.
        if( !elements_DR.isUnnumbered() ) {
            buffer.write( elements_DR.reference );
        } else {
            elements_DR.buffer.writeTo( buffer );
        }

        // The front form's stream is written only when the annotation section collected at least
        // one element.
        if( annotationDF.elements != null && annotationDF.elements.size() > 0 ) {
            PdfBuffer content = new PdfBuffer();
            for( int i = 0; i < annotationDF.elements.size(); i++ ) {
                PdfExportWriter.PDFElement element2 = (PdfExportWriter.PDFElement)annotationDF.elements.elementAt( i );
                if( element2 != null ) {
                    element2.writeTo( content );
                }
            }
            writer.writeStream( buffer, content, fwr.objNum, 0, false );
            element = null;
        }
        writer.setFormResource( 5, annotationDF_DR );
        writer.setAnnotationSize( annotationSize );
        writer.setFormResource( 6, elements_DR_REF );
        writer.setFormResource( 7, elements_D_REF );
        writer.setFormResource( 8, formFont_REF );
        writer.setFormResource( 9, xobjDict_REF );
        writer.setAnnotationFlags( annotationFlags );

        // Each picture is shifted by this renderer's offsets only for the write and shifted back,
        // so the element keeps its original position.
        if( pictures != null ) {
            for( Iterator it = pictures.iterator(); it.hasNext(); ) {
                AbstractPictureElement element2 = (AbstractPictureElement)it.next();
                element2.x += this.xOffset;
                element2.y += this.yOffset;
                if( element2 instanceof Picture ) {
                    writer.writePicture( (Picture)element2 );
                } else if( element2 instanceof DatabasePicture ) {
                    writer.writeDatabasePicture( (DatabasePicture)element2 );
                }
                element2.x -= this.xOffset;
                element2.y -= this.yOffset;
            }
        }
    }

    /**
     * Write the bounding box.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     */
    private void writeBoundingBox( int x, int y, int width, int height ) {
        // Values are in twips and divided by 20 into points with three decimals, so a width of
        // 2880 is written as 144.
        buffer.write( BaseUtils.toBytes( "<</BBox[" ) );
        buffer.writeNumber( x / 20., 3 );
        buffer.write( ' ' );
        buffer.writeNumber( y / 20., 3 );
        buffer.write( ' ' );
        buffer.writeNumber( width / 20., 3 );
        buffer.write( ' ' );
        buffer.writeNumber( height / 20., 3 );
        buffer.write( ']' );
    }

    /**
     * Shifts the element by the writer's base, margin and offset into form coordinates, optionally
     * shrinks the font to fit, writes it and then undoes both changes.
     */
    private void writeElement( Element e, int H, boolean scaleText ) throws PathPermissionException {
        // move the element into the coordinate space of the form while it is written
        int effXOffset = writer.getBaseX() + writer.marginX + writer.offsetX;
        int effYOffset = writer.getBaseY() + writer.marginY + writer.offsetY;
        e.x -= effXOffset;
        e.y -= effYOffset;

        // A signature form has a fixed size, so growing is switched off on the element itself.
        if( e.isGrowable( writer ) ) {
            BaseUtils.warning( "text in signature form can not be expanded" );
            e.setCanGrowFormula( null );
            e.setCanGrow( false );
        }

        FormulaField fontHeight_old = null;
        int fontSize_old = 0;
        boolean scaledText = false;
        AbstractFontElement fe = null;
        // Scaling happens only when extractText finds non-empty text; a rich text or an empty
        // field keeps its font size.
        if( scaleText ) {
            String text = extractText( e );
            if( text != null && text.length() != 0 ) {
                fe = getFontElement( e );
                // The old size and size formula are saved so the element is left as it was after
                // writing.
                int fontHeight = fe.getFontHeight( writer );
                fontHeight_old = fe.getFontSizeFormula();
                fontSize_old = fe.getFontSizeTwips();
                // The formula is cleared so the computed twips size is the one in effect while the
                // element is written.
                FontSizeCalculator fsc = new FontSizeCalculator( e.width, e.height, fontHeight );
                int fontSize = fsc.computeFontSize( text );
                fe.setFontSizeTwips( fontSize );
                fe.setFontSizeFormula( null );
                scaledText = true;
            }
        }
        switch( e.type ) {
            case 35: // TXT
                writer.writeText( (Text)e, H );
                break;
            case 36: // FLD
                writer.writeField( (FieldElement)e, H );
                break;
        }
        // The shift is undone only after writing, in the reverse order of the subtraction above.
        e.x += effXOffset;
        e.y += effYOffset;
        if( scaledText ) {
            fe.setFontSizeTwips( fontSize_old );
            fe.setFontSizeFormula( fontHeight_old );
        }
    }

    /**
     * extract text of given element
     *
     * @param e the given element
     * @return text or null
     */
    private String extractText( Element e ) throws PathPermissionException {
        // Only a text with exactly one paragraph holding exactly one part gives a result; anything
        // more complex returns null and is not scaled.
        String text = null;
        switch( e.type ) {
            case 35:
                Text te = (Text)e;
                if( te.paragraphs != null && te.paragraphs.length == 1 ) {
                    Paragraph p = te.paragraphs[0];
                    if( p.elements != null && p.elements.length == 1 ) {
                        text = ((TextPart)p.elements[0]).text;
                    }
                }
                break;
            case 36: // FLD
                FieldElement fe = (FieldElement)e;
                // Fields are formatted with the writer as context, so the text matches the value
                // that will be printed.
                text = FieldFormatter.createWithContext( writer, new FormatOptions( false, true ) ).formatFieldText(fe);
                break;
            default:
                BaseUtils.warning( "this function is not defined for type: " + e.type );
                break;
        }
        return text;
    }

    private AbstractFontElement getFontElement( Element e ) {
        AbstractFontElement fe = null;
        switch( e.type ) {
            case 35: // TXT
                Text text = (Text)e;
                // Only reached after extractText found text, which proved that the first paragraph
                // and its first part exist.
                fe = text.paragraphs[0].elements[0];
                break;
            case 36: // FLD
                fe = (FieldElement)e;
                break;
            default:
                BaseUtils.warning( "not a type of abstract font element " + e.type );
                break;
        }
        return fe;
    }

    /**
     * Only the horizontal edges are shifted; the vertical offset is passed negated to writeBox
     * instead.
     */
    private void writeBox( Box box, int H ) {
        int effXOffset = writer.getBaseX() + writer.marginX + writer.offsetX;
        int effYOffset = writer.getBaseY() + writer.marginY;
        box.x -= effXOffset;
        box.x2 -= effXOffset;
        writer.writeBox( -effYOffset, box );
        box.x += effXOffset;
        box.x2 += effXOffset;
    }

    /**
     * The list is created on the first picture, so pictures stays null when the signature has
     * none.
     */
    private void addPicture( AbstractPictureElement picture ) {
        if( pictures == null ) {
            pictures = new ArrayList();
        }
        pictures.add( picture );
    }

    /**
     * Beans are shifted by base and margin plus the horizontal offset, then moved back after
     * writing.
     */
    private void writeBean( JavaBean jb ) {
        int effXOffset = writer.getBaseX() + writer.marginX + writer.offsetX;
        int effYOffset = writer.getBaseY() + writer.marginY;
        jb.x -= effXOffset;
        jb.y -= effYOffset;
        writer.writeJavaBean( jb );
        jb.x += effXOffset;
        jb.y += effYOffset;
    }
}
