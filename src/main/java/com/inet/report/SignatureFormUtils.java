package com.inet.report;

import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.base.TextState;
import com.inet.report.renderer.pdf.model.PDFSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class build a list of text elements for the signature form of the report, which later can be written as real
 * report
 * elements.
 */
public class SignatureFormUtils {

    /**
     * 20 twips is one point; subtracted from the text width in autoScaleFont.
     */
    private static final int WIDTH_CORRECTION_TWIPS = 20;

    private SignatureFormUtils() {
    }

    /**
     * Transform an signature form to text states (paragraph-based text drawing elements).
     *
     * @param form the signature element which supports localized labels and certificate information
     * @param renderer base of the renderer
     * @return none, one or two text elements, the signature element contains logical not drawing position
     *         information. The method does not support shapes.
     */
    public static List<TextState> toElements( SignatureForm form, RendererBase<?> renderer ) {
        // Must run first so the certificate fields are filled before they are read; throws
        // IllegalStateException when no certificate info factory is set.
        form.init();
        List<TextState> elementList = new ArrayList<TextState>();
        Section section = (Section)form.getParent();
        Text textSubject = null;
        Text textMore = null;

        boolean writeSubjectLabels = form.getWriteCertificateLabels();
        boolean writeMoreText = true;

        // A separate subject block exists only for a non-blank subject name. Its label is empty,
        // so only the name shows.
        if( form.getShowSubjectName() ) {
            String subjectName = form.getSubjectName();
            // add subject text part in extra text block to display it left or right
            if( subjectName != null && subjectName.trim().length() != 0 ) {
                textSubject = new Text( renderer, section );
                addTextPart( textSubject, subjectName, "", writeSubjectLabels );
            }
        }
        textMore = new Text( renderer, section );
        // Starts empty so the length check below sees zero when no detail was added.
        textMore.elements = new Paragraph[0]; // elements not initialized, elements cannot be null
        if( form.getWriteCertificateSubjectName() ) {
            addTextPart( textMore, form.getSubjectName(), form.getSignedByLabel() + ' ', writeSubjectLabels );
        }
        if( form.getWriteCertificateDistinguishedName() ) {
            addTextPart( textMore, form.getSubjectDistinguishedName(), "DN: ", writeSubjectLabels );
        }
        if( form.getWriteCertificateReason() ) {
            addTextPart( textMore, form.getReason(), form.getReasonLabel(), writeSubjectLabels );
        }
        if( form.getWriteCertificateLocation() ) {
            addTextPart( textMore, form.getLocation(), form.getLocationLabel(), writeSubjectLabels );
        }
        if( form.getWriteCertificateDate() ) {
            String signDate;
            try {
                signDate = PDFSignature.getSignatureDateString( renderer.getEngine().getPrintDate(), true );
            } catch( ReportException re ) {
                // fall back to the current date
                signDate = PDFSignature.getSignatureDateString( new java.util.Date(), true );
            }
            addTextPart( textMore, signDate, form.getDateLabel(), writeSubjectLabels );
        }

        // With no details, only the subject block can remain.
        if( textMore.elements.length == 0 ) {
            // no certificate details to show
            textMore = null;
            writeMoreText = false;
        }

        //
        // Finalize the element group - all parts are checked if they should written at at all
        //
        int boxWidth = form.getWidth() - SignatureForm.INSET_LEFT - SignatureForm.INSET_RIGHT;
        // For a width of 2000 and height of 600: boxWidth 1960, boxWidthHalf 960, boxHeight 520
        // (INSET_TOP is subtracted twice), textMoreX 1020.
        int boxWidthHalf = form.getWidth() / 2 - SignatureForm.INSET_LEFT - SignatureForm.INSET_RIGHT;
        int boxHeight = form.getHeight() - 2 * SignatureForm.INSET_TOP;
        int textSubjectY = SignatureForm.INSET_TOP;
        int textSubjectX = SignatureForm.INSET_LEFT;
        int textMoreX = form.getWidth() / 2 + SignatureForm.INSET_RIGHT;

        if( writeMoreText ) {
            // position of the more text part element
            textMore.y = textSubjectY;
            textMore.height = boxHeight;

            // Half width when a subject block shares the form or the divide style forces two
            // columns.
            if( textSubject != null || form.getDivideField() ) {
                // if there is a second part the left or right part uses the half width
                textMore.width = boxWidthHalf;
            } else {
                // only one text block use the full width
                textMore.width = boxWidth;
            }

            // Small forms can give a zero or negative width; such a block is left out.
            if( textMore.getWidth() > 0 ) {
                elementList.add( new TextState( null, textMore ) );
            } else if( BaseUtils.isDebug() ) {
                // can happen for very small signature forms
                BaseUtils.debug(
                                 "pdf signature: certificate details can not be shown because the size is too small: "
                                         + textMore.getWidth()
                                         + " x "
                                         + textMore.getHeight()
                                         + " twips" );
            }
        }

        if( textSubject != null ) {
            // position of the subject text part element
            textSubject.y = textSubjectY;
            textSubject.height = boxHeight;

            if( writeMoreText || form.getDivideField() ) {
                // if there is a second part the left or right part uses the half width
                textSubject.width = boxWidthHalf;
            } else {
                // only one text block use the full width
                textSubject.width = boxWidth;
            }

            // Unlike the details block, this one also requires a positive height.
            if( textSubject.getWidth() > 0 && textSubject.getHeight() > 0 ) {
                elementList.add( new TextState( null, textSubject ) );
            } else if( BaseUtils.isDebug() ) {
                // can happen for very small signature forms
                BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: "
                        + textSubject.getWidth()
                        + " x "
                        + textSubject.getHeight()
                        + " twips" );
            }
        }

        // place the text blocks left or right according to the text position and the divide field style
        if( textSubject != null ) {
            // With POSITION_LEFT the subject goes to the left column and the details to the right.
            // Otherwise, in two columns the subject goes right and the details left. A single
            // undivided subject block stays left.
            if( form.getTextPosition() == SignatureProperties.POSITION_LEFT ) {
                textSubject.x = textSubjectX;
                if( writeMoreText ) {
                    textMore.x = textMoreX;
                }
            } else if( writeMoreText || form.getDivideField() ) {
                textSubject.x = textMoreX;
                if( writeMoreText ) {
                    textMore.x = textSubjectX;
                }
            } else {
                textSubject.x = textSubjectX;
            }
        } else if( writeMoreText ) {
            // A details block alone moves to the right column only with the divide style and
            // POSITION_LEFT.
            if( form.getDivideField() && form.getTextPosition() == SignatureProperties.POSITION_LEFT ) {
                textMore.x = textMoreX;
            } else {
                textMore.x = textSubjectX;
            }
        }

        return elementList;
    }

    /**
     * Adds a paragraph with the value to the text element, prefixed with the label if labels are written.
     *
     * @param element the text element to add the paragraph to
     * @param value the value, nothing is added if it is null or blank
     * @param label the label written in front of the value
     * @param writeSubjectLabels whether the label is written
     */
    private static void addTextPart( Text element, String value, String label, boolean writeSubjectLabels ) {
        if( value == null || value.trim().length() == 0 )
            return;

        // create paragraph and text part
        Paragraph par = ( element ).addParagraph();
        TextPart tp = par.addTextPart( ( writeSubjectLabels ) ? ( label + value ) : value );
        tp.setFontName( "SansSerif" );
        tp.setFontStyle( 0 );
    }

    /**
     * Performs auto scaling of the font so the text still fits within the element's area.
     *
     * @param element the element to be scaled
     * @param renderer renderer for getting an font layout
     */
    public static void autoScaleFont( Element element, RendererBase<?> renderer ) throws ReportException {
        MultiLineTextLayouter tl = new MultiLineTextLayouter( renderer, element, 0 );
        // Rounds down to whole points, such as 237 twips becoming 220.
        int fontSizeTwips = tl.getFontSizeTwips( element ) / 20 * 20;
        switch( element.getType() ) {
            // Only type 35 elements, which are cast to Text, are scaled; other types are left
            // unchanged.
            case 35:
                Text text = (Text)element;
                // Narrowed by one point before the fonts are set.
                text.setWidth( text.getWidth() - WIDTH_CORRECTION_TWIPS );
                for( Paragraph p : text.elements ) {
                    for( AbstractFontElement e : p.elements ) {
                        if( e != null ) {
                            // The formula is cleared so it cannot replace the fixed size set next.
                            e.setFontSizeFormula( null );
                            e.setFontSizeTwips( fontSizeTwips );
                            String value = e.text;
                            int fontStyle = 0;
                            int zoom = 0;
                            FontLayout layout = renderer.getFontLayout( "SansSerif", fontStyle, fontSizeTwips, value );
                            e.setFontContext( new FontContext( layout, fontStyle, zoom ) );
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
