/*
 * Builds the text blocks shown inside a PDF signature field and sets their font sizes.
 * buildSignatureBlocks makes up to two Text elements from a SignatureForm. One holds the signer's
 * subject name. The other gathers certificate details, one paragraph for each non-blank value,
 * added through addSignatureLine. It then sizes and places the blocks, side by side or alone,
 * inside fixed twip margins, and returns wrappers for those with a usable size. adjustFontSizes
 * works on its own: it rounds a computed size down to a multiple of 20 twips and applies it, with
 * a SansSerif layout, to every part of a Text element.
 */
package com.inet.report;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.base.TextWrapper;
import com.inet.report.renderer.pdf.model.PdfDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is responsible for Creation of all Text blocks for a SignatureField.
 *
 */
public class SignatureTextBuilder {

    /**
     * Build the text blocks for a signature.
     *
     * @param form the signature form with all data for the signature
     * @param engine the engine
     * @return the list of texts
     */
    public static List<TextWrapper> buildSignatureBlocks( SignatureForm form, AbstractReportEngine<?> engine ) {
        // Runs before any property of the form is read below.
        form.init();
        List<TextWrapper> elements = new ArrayList<>();
        // Stays null unless the subject name is enabled and non-blank; a null here later selects a
        // full-width or left-aligned layout for the details block.
        Text signerNameText = null;
        boolean writeCertificateLabels = form.getWriteCertificateLabels();
        Section parent = (Section)form.getParent();
        if( form.getShowSubjectName() ) {
            String subjectName = form.getSignerSubjectName();
            if( subjectName != null && subjectName.trim().length() != 0 ) {
                signerNameText = new Text( engine, parent );
                // An empty label is passed, so the name line never gets a prefix even when
                // certificate labels are on.
                addSignatureLine( signerNameText, subjectName, "", writeCertificateLabels );
            }
        }
        Text certificateDetailsText = new Text( engine, parent );
        // Starts from an empty paragraph array, so the length check below shows whether any detail
        // line was added.
        certificateDetailsText.paragraphs = new Paragraph[0];
        if( form.getWriteCertificateSubjectName() ) {
            // Only the subject name label gets a trailing space appended; the other labels are
            // used exactly as given.
            addSignatureLine( certificateDetailsText, form.getSignerSubjectName(), form.getSubjectNameLabel() + " ",
                    writeCertificateLabels );
        }
        if( form.getWriteCertificateDistinguishedName() ) {
            addSignatureLine( certificateDetailsText, form.getSignerDistinguishedName(), "DN: ",
                    writeCertificateLabels );
        }
        if( form.getWriteCertificateReason() ) {
            addSignatureLine( certificateDetailsText, form.getSigningReason(), form.getReasonLabel(),
                    writeCertificateLabels );
        }
        if( form.getWriteCertificateLocation() ) {
            addSignatureLine( certificateDetailsText, form.getSigningLocation(), form.getLocationLabel(), writeCertificateLabels );
        }
        if( form.getWriteCertificateDate() ) {
            String date;
            try {
                // Uses the engine's print date; if reading it throws a ReportException, the
                // current time is formatted instead.
                date = PdfDateFormatter.format( engine.getEngine().getPrintDate(), true );
            } catch( ReportException e ) {
                date = PdfDateFormatter.format( new Date(), true );
            }
            addSignatureLine( certificateDetailsText, date, form.getDateLabel(), writeCertificateLabels );
        }
        // With every detail option off, or every value blank, the block is dropped, which changes
        // the widths and positions chosen below.
        if( certificateDetailsText.paragraphs.length == 0 ) {
            certificateDetailsText = null;
        }
        // Twip layout with 20 twips at each side and 40 at top and bottom; e.g. a 4000 x 1200 form
        // gives w 3960, wHalf 1960, textHeight 1120, and columns at 20..1980 and 2020..3980.
        int w = form.getWidth() - 40;
        int wHalf = form.getWidth() / 2 - 40;
        int textHeight = form.getHeight() - 80;
        int xLeft = 20;
        int xRight = form.getWidth() / 2 + 20;
        int top = 40;
        if( certificateDetailsText != null ) {
            certificateDetailsText.y = top;
            certificateDetailsText.height = textHeight;
            if( signerNameText != null || form.getDivideField() ) {
                certificateDetailsText.width = wHalf;
            } else {
                certificateDetailsText.width = w;
            }
            // A block that is too narrow is skipped and only reported in debug mode; e.g. wHalf is
            // positive only when the form is at least 82 twips wide.
            if( certificateDetailsText.getWidth() > 0 ) {
                elements.add( new TextWrapper( null, certificateDetailsText ) );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf signature: certificate details can not be shown because the size is too small: "
                            + certificateDetailsText.getWidth() + " x " + certificateDetailsText.getHeight()
                            + " twips" );
                }
            }
        }
        if( signerNameText != null ) {
            signerNameText.y = top;
            signerNameText.height = textHeight;
            if( certificateDetailsText != null || form.getDivideField() ) {
                signerNameText.width = wHalf;
            } else {
                signerNameText.width = w;
            }
            if( signerNameText.getWidth() > 0 && signerNameText.getHeight() > 0 ) {
                elements.add( new TextWrapper( null, signerNameText ) );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: "
                            + signerNameText.getWidth() + " x " + signerNameText.getHeight() + " twips" );
                }
            }
        }
        // Text position 0 puts the name left and the details right; any other value swaps them,
        // except that a lone name in an undivided field stays left.
        if( signerNameText != null ) {
            if( form.getTextPosition() == 0 ) {
                signerNameText.x = xLeft;
                if( certificateDetailsText != null ) {
                    certificateDetailsText.x = xRight;
                }
            } else {
                if( certificateDetailsText == null && !form.getDivideField() ) {
                    signerNameText.x = xLeft;
                } else {
                    signerNameText.x = xRight;
                    if( certificateDetailsText != null ) {
                        certificateDetailsText.x = xLeft;
                    }
                }
            }
        } else if( certificateDetailsText != null ) {
            // Details shown alone go right only in a divided field with text position 0; otherwise
            // they start at the left margin.
            if( form.getDivideField() && form.getTextPosition() == 0 ) {
                certificateDetailsText.x = xRight;
            } else {
                certificateDetailsText.x = xLeft;
            }
        }
        return elements;
    }

    /**
     * Skips null or blank values so no empty paragraph is created; the label is prefixed only when
     * labels are enabled, and each line gets plain SansSerif style 0.
     */
    private static void addSignatureLine( Text text, String value, String paramName, boolean writeCertificateLabels ) {
        String label = "";
        if( value != null && value.trim().length() != 0 ) {
            if( writeCertificateLabels ) {
                label = paramName;
            }
            TextPart part = text.addParagraph().addTextPart( label + value );
            part.setFontName( "SansSerif" );
            part.setFontStyle( 0 );
        }
    }

    /**
     * Sets a uniform SansSerif font size, computed for the element, on all parts of a text element and reduces its
     * width.
     *
     * @param object the text
     * @param engine the engine
     * @throws ReportException if the font size can not be computed.
     */
    public static void adjustFontSizes( Element object, AbstractReportEngine<?> engine ) throws ReportException {
        int fontSize = new ElementSizeCalculator( engine, object, 0 ).calculateFontSize( object );
        // Rounds down to a whole multiple of 20 twips, e.g. 237 becomes 220.
        fontSize = (fontSize / 20) * 20;
        switch( object.getType() ) {
            case 35:
                Text text = (Text)object;
                // The width shrinks by 20 twips each time this runs, before the parts are resized.
                text.setWidth( text.getWidth() - 20 );
                for( Paragraph paragraph : text.paragraphs ) {
                    for( AbstractFontElement f : paragraph.fontElements ) {
                        if( f != null ) {
                            // Drops any size formula so only the fixed twip size set next applies
                            // to the part.
                            f.setFontSizeFormula( null );
                            f.setFontSizeTwips( fontSize );
                            String str = f.content;
                            AbstractFontLayout fontLayout =
                                engine.getFontLayout( "SansSerif", 0, fontSize, str );
                            // The layout is measured for this part's own content at the new size
                            // and stored as its text style.
                            f.setTextStyle( new TextStyle( fontLayout, 0, 0 ) );
                        }
                    }
                }
                break;
            // Elements of any other type are left unchanged.
            default:
                break;
        }
    }
}
