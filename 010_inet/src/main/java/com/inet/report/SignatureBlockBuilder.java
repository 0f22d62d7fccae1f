package com.inet.report;

import com.inet.report.renderer.pdf.model.PdfSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates the PDF signing block
 *
 */
public class SignatureBlockBuilder {

    /**
     * Create the signature block and their position.
     *
     * @param signatureForm the signature field
     * @param rc the context
     * @return the renderers
     */
    static public List<com.inet.report.renderer.base.TextRenderer> createSignatureBlocks( SignatureForm signatureForm, ReportContext<?> rc ) {
        // init runs before any getters are read, so the values below come from the initialized
        // form.
        signatureForm.init();
        List<com.inet.report.renderer.base.TextRenderer> renderers = new ArrayList<com.inet.report.renderer.base.TextRenderer>();

        Section section = (Section)signatureForm.getParent();
        Text subjectName = null;

        boolean isShowCertificateLabels = signatureForm.getWriteCertificateLabels();
        // Are the user name shown?
        if( signatureForm.getShowSubjectName() ) {
            String subject = signatureForm.getSubjectName();
            // A blank subject leaves subjectName null, which changes the width and position logic
            // below.
            if( subject != null && subject.trim().length() != 0 ) {
                String signLabelPrefix = "";
                subjectName = new Text( rc, section );
                addSignatureLine( subjectName, subject, signLabelPrefix, isShowCertificateLabels );
            }
        }
        // Are some informations about the certify shown?
        Text details = new Text( rc, section );
        String signLabelPrefix;
        // Starting with an empty array makes the length check below detect when no line was added.
        details.paragraphs = new Paragraph[0];
        if( signatureForm.getWriteCertificateSubjectName() ) {
            // Only the subject label gets a space; the reason, location and date labels are joined
            // without a separator.
            signLabelPrefix = signatureForm.getSubjectNameLabel() + " ";
            addSignatureLine( details, signatureForm.getSubjectName(), signLabelPrefix, isShowCertificateLabels );
        }
        if( signatureForm.getWriteCertificateDistinguishedName() ) {
            signLabelPrefix = "DN: ";
            addSignatureLine( details, signatureForm.getDistinguishedName(), signLabelPrefix, isShowCertificateLabels );
        }
        if( signatureForm.getWriteCertificateReason() ) {
            signLabelPrefix = signatureForm.getReasonLabel();
            addSignatureLine( details, signatureForm.getReason(), signLabelPrefix, isShowCertificateLabels );
        }
        if( signatureForm.getWriteCertificateLocation() ) {
            signLabelPrefix = signatureForm.getLocationLabel();
            addSignatureLine( details, signatureForm.getLocation(), signLabelPrefix, isShowCertificateLabels );
        }
        if( signatureForm.getWriteCertificateDate() ) {
            String date;
            try {
                date = PdfSignature.formatDate( rc.getEngine().getPrintDate(), true );
            } catch( ReportException e ) {
                // If the engine print date cannot be read, the current time is used instead.
                date = PdfSignature.formatDate( new Date(), true );
            }
            signLabelPrefix = signatureForm.getDateLabel();

            addSignatureLine( details, date, signLabelPrefix, isShowCertificateLabels );
        }
        if( details.paragraphs.length == 0 ) {
            details = null; // no text, show nothing
        }

        // Calculate the position of the text elements
        int distanceToCorner = 40; // Is the distance from all corners of the sign field.
        int distanceWithSpace = 20; // Is the distance for show the text in the same distance to the border.
        int yPos = distanceToCorner;
        // Example: a 4000 x 2000 form gives yPos 40, height 1920, left x 20, right x 2020, full
        // width 3960 and half width 1960.
        int height = signatureForm.getHeight() - 2 * distanceToCorner;
        int xPosLeft = distanceWithSpace;
        int xPosRight = signatureForm.getWidth() / 2 + distanceWithSpace;
        int width = signatureForm.getWidth() - distanceToCorner;
        int halveWidth = signatureForm.getWidth() / 2 - distanceToCorner;

        if( details != null ) {
            details.y = yPos;
            details.height = height;

            if( subjectName != null || signatureForm.getDivideField() ) {
                details.width = halveWidth;
            } else {
                details.width = width;
            }

            // Details are checked only for width, while the subject name below also requires a
            // positive height.
            if( details.getWidth() > 0 ) { // do not show subject name and details if there is no space
                renderers.add( new com.inet.report.renderer.base.TextRenderer( null, details ) );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf signature: certificate details can not be shown because the size is too small: " + details.getWidth() + " x " + details.getHeight() + " twips" );
                }
            }
        }
        if( subjectName != null ) {
            subjectName.y = yPos;
            subjectName.height = height;

            if( details != null || signatureForm.getDivideField() ) {
                subjectName.width = halveWidth;
            } else {
                subjectName.width = width;
            }

            if( subjectName.getWidth() > 0 && subjectName.getHeight() > 0 ) { // do not show subject name and details if there is no space
                renderers.add( new com.inet.report.renderer.base.TextRenderer( null, subjectName ) );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: " + subjectName.getWidth() + " x " + subjectName.getHeight() + " twips" );
                }
            }
        }

        if( subjectName != null ) { // If subject name is here, then it could be necessary to move it
            // Position 0 puts the subject on the left and the details on the right; any other
            // value reverses this.
            if( signatureForm.getTextPosition() == 0 ) {
                subjectName.xPosition = xPosLeft;
                if( details != null ) {
                    details.xPosition = xPosRight;
                }
            } else {
                if( details == null && !signatureForm.getDivideField() ) {
                    subjectName.xPosition = xPosLeft;
                } else {
                    subjectName.xPosition = xPosRight;
                    if( details != null ) {
                        details.xPosition = xPosLeft;
                    }
                }
            }
            // Show the details in all corner except left top, because there is the subject name
        } else if( details != null ) {
            // Details alone go left unless the field is divided and the position is 0.
            if( !signatureForm.getDivideField() || signatureForm.getTextPosition() != 0 ) {
                details.xPosition = xPosLeft;
            } else {
                details.xPosition = xPosRight;
            }
        }

        return renderers;
    }

    /**
     * Add text part to signature text element.
     * 
     * @param signatureText the text element
     * @param text the text to add
     * @param signLabelPrefix prefix, included only if writeLabels is {@code true}
     * @param writeLabels inserts text labels
     */
    private static void addSignatureLine( Text signatureText, String text, String signLabelPrefix, boolean writeLabels ) {
        // Null or blank values add no paragraph, so a label never appears alone.
        if( text != null && text.trim().length() != 0 ) {
            TextPart textPart = signatureText.addParagraph().addTextPart( writeLabels ? signLabelPrefix + text : text );
            textPart.setFontName( "SansSerif" );
            textPart.setFontStyle( 0 );
        }
    }

    /**
     * This method modifies the Element <code>element</code> to change its paragraphs' text font sizes to fit the size of their paragraph.
     * 
     * @param element the element to change
     * @param  rc the context
     * @throws ReportException in case of reading the font size
     */
    public static void fitTextToElement( Element element, ReportContext<?> rc ) throws ReportException {
        FontScaler fontScaler = new FontScaler( rc, element, 0 );
        int fontSizeTwips = fontScaler.calculateFontSize( element );
        // Rounds down to a whole multiple of 20 twips (whole points), e.g. 250 becomes 240.
        fontSizeTwips = (fontSizeTwips / 20) * 20;
        switch( element.getType() ) {
            case 35:
                Text text = (Text)element;
                // Each call narrows the text by another 20 twips; repeated calls keep shrinking
                // it.
                text.setWidth( text.getWidth() - 20 );
                Paragraph[] ps = text.paragraphs;
                for( int i = 0; i < ps.length; i++ ) {
                    AbstractFontElement[] fes = ps[i].fontElements;
                    for( int j = 0; j < fes.length; j++ ) {
                        AbstractFontElement fe = fes[j];
                        if( fe != null ) {
                            // The formula is cleared so the fixed size set next is not overridden.
                            fe.setFontSizeFormula( null );
                            fe.setFontSizeTwips( fontSizeTwips );

                            String str = fe.text;
                            int index = 0;
                            int style = 0;
                            com.inet.font.layout.LayoutFont layoutFont = rc.getLayoutFont( "SansSerif", 0, fontSizeTwips, str );

                            fe.setStyledFontKey( new com.inet.font.layout.StyledFontKey( layoutFont, index, style ) );
                        }
                    }
                }
                break;

            // Only text elements are changed. For other types the computed size is discarded.
            default:
                break;
        }
    }
}
