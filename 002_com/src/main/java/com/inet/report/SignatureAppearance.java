/*
 * Turns a signature form into up to two Text elements: one holding the subject name and one
 * collecting certificate detail lines. It then sizes both and places them inside the form. A line
 * is added only for a non-blank value, optionally prefixed by its label, and always in SansSerif
 * at font style 0. A text with no lines, or with no room, is left out of the result.
 * fitSignatureText then sets a computed, uniform font size on a Text and narrows it by 20 twips.
 */
package com.inet.report;

import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.pdf.model.PdfSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handle the appearance of a signature
 */
public class SignatureAppearance
{
    /**
     * Create the list of {@link Text} elements for the the given {@link SignatureForm}.
     *
     * @param signatureForm the signature form to show
     * @param context the report context
     * @return the list of to draw {@link Text} elements
     */
    public static List<Element> buildSignatureElements( SignatureForm signatureForm, ReportContext<?> context )
    {
        // init runs before any form property is read.
        signatureForm.init();
        List<Element> list = new ArrayList<>();
        // The form's parent must be a Section, or the cast throws.
        Section parent = (Section)signatureForm.getParent();
        Text subjectName = null;
        Text certificate = null;
        final boolean label = signatureForm.getWriteCertificateLabels();
        // The subject text exists only when this flag is on and the subject is non-blank;
        // otherwise it stays null. Its empty prefix shows the value alone even with labels on.
        if( signatureForm.getShowSubjectName() )
        {
            String subject = signatureForm.getSubjectName();
            if( subject != null && subject.trim().length() != 0 )
            {
                subjectName = new Text( context, parent );
                addSignatureLine( subjectName, subject, "", label );
            }
        }
        certificate = new Text( context, parent );
        // Starting from an empty array lets the length check below detect whether any detail line
        // was added.
        certificate.paragraphs = new Paragraph[0];
        if( signatureForm.getWriteCertificateSubjectName() )
        {
            // A space separates the subject name label from the value.
            addSignatureLine( certificate, signatureForm.getSubjectName(), signatureForm.getSubjectNameLabel() + " ", label );
        }
        if( signatureForm.getWriteCertificateDistinguishedName() )
        {
            addSignatureLine( certificate, signatureForm.getDistinguishedName(), "DN: ", label );
        }
        if( signatureForm.getWriteCertificateReason() )
        {
            addSignatureLine( certificate, signatureForm.getReason(), signatureForm.getReasonLabel(), label );
        }
        if( signatureForm.getWriteCertificateLocation() )
        {
            addSignatureLine( certificate, signatureForm.getLocation(), signatureForm.getLocationLabel(), label );
        }
        if( signatureForm.getWriteCertificateDate() )
        {
            String date;
            // The date comes from the engine's print date; if that throws a ReportException, the
            // current time is used.
            try
            {
                //try to use the report print date
                date = PdfSignature.formatDate( context.getEngine().getPrintDate(), true );
            }
            catch( ReportException e )
            {
                date = PdfSignature.formatDate( new Date(), true );
            }
            addSignatureLine( certificate, date, signatureForm.getDateLabel(), label );
        }
        // A certificate text without lines is dropped here.
        if( certificate.paragraphs.length == 0 )
        {
            certificate = null;
        }

        //the minimum margin to the form corner
        final int SPACE = 40;

        // For a 4000 x 2000 form: width 3960, half 1960, height 1920, top 40, left 20, right 2020.
        // The left column then ends at 1980 and the right one at 3980.
        final int width = signatureForm.getWidth() - SPACE;
        final int half = signatureForm.getWidth() / 2 - SPACE;

        final int height = signatureForm.getHeight() - 2 * SPACE;
        final int top = SPACE;
        final int left = SPACE / 2;
        final int right = SPACE / 2 + signatureForm.getWidth() / 2;

        if( certificate != null )
        {
            certificate.y = top;
            certificate.height = height;
            // Half width is used when both texts are shown or the divide flag is set, even if only
            // one text exists.
            if( subjectName != null || signatureForm.getDivideField() )
            {
                certificate.width = half;
            }
            else
            {
                certificate.width = width;
            }
            // Only a positive width is required here, while the subject text below needs both a
            // positive width and height.
            if( certificate.getWidth() > 0 )
            {
                list.add( certificate );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "pdf signature: certificate details can not be shown because the size is too small: "
                    + certificate.getWidth() + " x "
                    + certificate.getHeight() + " twips" );
            }
        }
        if( subjectName != null )
        {
            subjectName.y = top;
            subjectName.height = height;
            if( certificate != null || signatureForm.getDivideField() )
            {
                subjectName.width = half;
            }
            else
            {
                subjectName.width = width;
            }
            if( subjectName.getWidth() > 0 && subjectName.getHeight() > 0 )
            {
                list.add( subjectName );
            }
            else if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: "
                    + subjectName.getWidth() + " x "
                    + subjectName.getHeight() + " twips" );
            }
        }

        // X is assigned after the texts are added, which works because the list holds the same
        // objects. With text position 0 the subject goes left and the certificate right. Otherwise
        // the subject goes right and the certificate left, except that a lone, undivided subject
        // stays at left.
        if( subjectName != null )
        {
            if( signatureForm.getTextPosition() == 0 )
            {
                subjectName.x = left;
                if( certificate != null )
                {
                    certificate.x = right;
                }
            }
            else
            {
                if( certificate == null && !signatureForm.getDivideField() )
                {
                    subjectName.x = left;
                }
                else
                {
                    subjectName.x = right;
                    if( certificate != null )
                    {
                        certificate.x = left;
                    }
                }
            }
        }
        else if( certificate != null )
        {
            // A lone certificate moves to the right half only when the field is divided and text
            // position is 0.
            if( signatureForm.getDivideField() && signatureForm.getTextPosition() == 0 )
            {
                certificate.x = right;
            }
            else
            {
                certificate.x = left;
            }
        }

        return list;
    }

    private static void addSignatureLine( Text text, String value, String prefix, boolean label )
    {
        // Null or blank values add nothing. With label set, the prefix is placed directly before
        // the value.
        if( value != null && value.trim().length() != 0 )
        {
            Paragraph paragraph = text.addParagraph();
            TextPart part = paragraph.addTextPart( label ? prefix + value : value );
            part.setFontName( "SansSerif" );
            part.setFontStyle( 0 );
        }
    }

    /**
     * Sets the calculated font size on all parts of the given text element and reduces its width.
     */
    public static void fitSignatureText( Element element, ReportContext<?> rc ) throws ReportException
    {
        // The size is rounded down to a multiple of 20 twips, so 235 becomes 220.
        int twips = new ElementWidthCalculator( rc, element, 0 ).calculateTwips( element );
        // round down to a multiple of 20 twips
        twips = twips / 20;
        twips = twips * 20;
        // Only Text elements are changed; any other element type is left untouched.
        switch( element.getType() )
        {
            case 35:
            {
                Text text = (Text)element;
                // Every call narrows the text by another 20 twips.
                text.setWidth(text.getWidth() - 20);
                for( Paragraph p : text.paragraphs )
                {
                    for( AbstractFontElement part : p.parts )
                    {
                        // Null entries in the parts array are skipped.
                        if( part != null )
                        {
                            // The formula is cleared so the fixed size set next decides the font
                            // size.
                            part.setFontSizeFormula( null );
                            part.setFontSizeTwips( twips );
                            
                            // The font is looked up with the same name, style and size, and its
                            // metrics are applied to the part.
                            ReportFont font = rc.getFont( "SansSerif", 0, twips, part.text );
                            part.applyFontInfo( new TextAttributes(font,0,0) );
                            
                        }
                    }
                }
            }
            break;

            default:
                //do nothing
        }
    }
}
