package com.inet.report;

import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.ElementList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

public class SignatureForm extends Element implements SignatureProperties {

    private static final long serialVersionUID = 2368128046417147947L;

    /**
     * Whether the signature image is rendered in the form field.
     */
    static final boolean WRITE_PICTURE_IN_FORM = false;

    private static final String SIGNED_BY_ID = "ExportSignSignedby";
    private static final String REASON_ID = "ExportSignReason";
    private static final String LOCATION_ID = "ExportSignLocation";
    private static final String DATE_ID = "ExportSignSignDate";

    /**
     * The text in the signature field: "signed by"
     */
    private String signedByLabel;

    /**
     * The text in the signature field: "Reason"
     */
    private String reasonLabel;

    /**
     * The text in the signature field: "Location"
     */
    private String locationLabel;

    /**
     * The text in the signature field: "signed date"
     */
    private String signDateLabel;

    /**
     * distinguished name for issuer
     */
    private String issuerName;

    /**
     * common name of the certificate subject
     */
    private String commonName;

    /**
     * distinguished name for subject
     */
    private String subjectName;

    /**
     * the date from which the certificate is valid
     */
    private Date validFrom;

    /**
     * the date until which the certificate is valid
     */
    private Date validUntil;

    /**
     * signature location
     */
    private String location;

    /**
     * signature reason
     */
    private String reason;

    /**
     * Boolean flag that controls the render of two columns for the name common name and certificate details.
     */
    private boolean divideField;

    /**
     * Boolean that controls the render of certificate subject name (common name).
     */
    private boolean showSubjectName;

    /**
     * The position of the texts; 0 or 1.
     */
    private int textPosition;

    /**
     * Flag that enables writing of the signature date.
     */
    private boolean writeCertificateDate;

    /**
     * Flag that enables the writing of the full name details.
     */
    private boolean writeDistinguishedName;

    /**
     * Flag that prefixes the certificate details with labels.
     */
    private boolean writeCertificateLabels;

    /**
     * Flag that enable writing the signature location.
     */
    private boolean writeCertificateLocation;

    /**
     * Flag that enables the writing of the signature reason.
     */
    private boolean writeCertificateReason;

    /**
     * Flag that enables the writing of the common name of the signer.
     */
    private boolean writeCertificateSubjectName;

    /**
     * Constructor
     *
     * @param engine the {@link Engine}
     * @param section the {@link Section}
     */
    SignatureForm( Engine engine, Section section ) {
        super( 70, engine.getCurrentContext(), section );
        // Labels are resolved once, from the report locale at construction. A later locale change
        // does not update them.
        loadLabels();
    }

    /**
     * Initializes the signature form with certificate details.
     */
    void init() {
        // init must only run after a certificate info factory has been registered; otherwise it
        // fails with IllegalStateException.
        CertificateInfoFactory certificateInfoFactory = RDC.getCertificateFactory();
        if( certificateInfoFactory == null ) {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }

        Certificate certificate = certificateInfoFactory.getCertificateInfo( getEngine() ).getCertificate();
        // For a certificate that is not X.509, every certificate field keeps its old value. On a
        // fresh form commonName stays null, and buildSignatureText then shows no subject column.
        if( certificate instanceof X509Certificate ) {
            X509Certificate x509Certificate = (X509Certificate)certificate;
            X500Principal subjectPrincipal = x509Certificate.getSubjectX500Principal();
            X500Principal issuerPrincipal = x509Certificate.getIssuerX500Principal();
            validFrom = x509Certificate.getNotBefore();
            validUntil = x509Certificate.getNotAfter();
            issuerName = issuerPrincipal.getName();
            subjectName = subjectPrincipal.getName();
            if( subjectName != null ) {
                // Finds the common name inside the subject's distinguished name.
                // X500Principal.getName() returns the RFC 2253 form, where keywords are upper
                // case, so "CN=" normally matches first. For example, "CN=Jane Doe,O=Example,C=DE"
                // gives commonName "Jane Doe".
                int commaIndex, commonNameIndex = subjectName.indexOf( "CN=" );
                if( commonNameIndex == -1 ) {
                    // fall back to the lowercase attribute key
                    commonNameIndex = subjectName.indexOf( "cn=" );
                    // The length check applies only to the lower-case fallback. A trailing
                    // upper-case "CN=" does not reach it and yields an empty common name through
                    // substring instead. The early return leaves issuer, subject and validity
                    // dates already assigned.
                    if( commonNameIndex == -1 || commonNameIndex + "CN=".length() >= subjectName.length() ) {
                        if( BaseUtils.isWarn() ) {
                            BaseUtils.warning( "pdf signature: common name is not defined in the certificate" );
                        }
                        commonName = "";
                        return;
                    }
                }
                // The value runs from just after the key to the next comma, or to the end of the
                // string when the CN is the last attribute.
                commaIndex = subjectName.indexOf( ',', commonNameIndex );
                if( commaIndex == -1 ) {
                    commaIndex = subjectName.length();
                }
                commonName = subjectName.substring( commonNameIndex + "CN=".length(), commaIndex );
            } else {
                commonName = "";
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeContent( PrintWriter writer, int tabCount ) {
        String tabs = BaseUtils.getSpaces( tabCount );
        tabCount++;
        // Writes common, border and hyperlink properties before the SignatureFormProperties group,
        // matching the groups that parseElement accepts.
        writer.print( tabs + "<" + "Element" + ReportXmlWriter.attribute( "type", ElementType.SignatureForm.name() ) + buildPositionXml() + ">\n" );

        writeCommonProperties( writer, tabCount, Element.defaultProperties );
        writeBorderProperties( writer, tabCount, Element.defaultProperties );
        writeHyperlinkProperties( writer, tabCount );
        writeProperties( writer, tabCount );

        writer.print( tabs + "<" + "/" + "Element" + ">\n" );
    }

    final void writeProperties( PrintWriter writer, int tabCount ) {
        String tabs = BaseUtils.getSpaces( tabCount );
        tabCount++;
        StringBuffer sb = new StringBuffer();
        // All nine properties are written every time, including default values.
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.DivideField.name(), ReportXmlWriter.booleanToString( getDivideField() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.ShowSubjectName.name(), ReportXmlWriter.booleanToString( getShowSubjectName() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteCertificateLabels.name(), ReportXmlWriter.booleanToString( getWriteCertificateLabels() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteCertificateSubjectName.name(), ReportXmlWriter.booleanToString( getWriteCertificateSubjectName() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteDistinguishedName.name(), ReportXmlWriter.booleanToString( getWriteCertificateDistinguishedName() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteCertificateLocation.name(), ReportXmlWriter.booleanToString( getWriteCertificateLocation() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteCertificateReason.name(), ReportXmlWriter.booleanToString( getWriteCertificateReason() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.WriteCertificateDate.name(), ReportXmlWriter.booleanToString( getWriteCertificateDate() ) );
        ReportXmlWriter.appendValueElement( sb, tabCount, PropertyName.TextPosition.name(), ReportXmlWriter.intToString( getTextPosition() ) );
        if( sb.length() > 0 ) {
            writer.print( tabs + "<" + ReportElementType.SignatureFormProperties.name() + ">\n" );
            writer.print( sb.toString() );
            writer.print( tabs + "<" + "/" + ReportElementType.SignatureFormProperties.name() + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElementType parentType, String tagName, Attributes attributes, Map<String, Object> context )
                    throws FatalParserException {
        // Group tags arrive with no parent type and produce no parser. Their child tags come back
        // with the group as parentType and are handled by the switch below.
        if( parentType == null ) {
            ReportElementType reportElementType = ReportElementType.fromName( tagName );
            switch( reportElementType ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case SignatureFormProperties:
                    break;
                default:
                    break;
            }
            return null;
        }
        switch( parentType ) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                return super.parseElement( parentType, tagName, attributes, context );
            case SignatureFormProperties:
                // Entries without a value attribute are skipped. Any exception from applyProperty,
                // for example a non-numeric TextPosition, leaves the previous value in place.
                String value = attributes.getValue( "value" );
                if( value == null ) {
                    return null;
                }
                try {
                    applyProperty( tagName, value );
                } catch( Exception e ) {
                    // invalid values are ignored
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The properties of a {@link SignatureForm}.
     */
    public static enum PropertyName {
        /**
         * The default property name (used by
         * XML-parsing-attributes).
         */
        DefaultAttribute,
        /**
         * see {@link SignatureForm#getDivideField} and
         * {@link SignatureForm#setDivideField} for more
         * information
         */
        DivideField,
        /**
         * see {@link SignatureForm#getWriteCertificateLabels} and
         * {@link SignatureForm#setWriteCertificateLabels}
         * for more information
         */
        WriteCertificateLabels,

        /**
         * Read and written through getShowSubjectName and setShowSubjectName. It decides whether
         * buildSignatureText creates the separate subject column.
         */
        ShowSubjectName,
        /**
         * see {@link SignatureForm#getWriteCertificateSubjectName} and
         * {@link SignatureForm#setWriteCertificateSubjectName}
         * for more information
         */
        WriteCertificateSubjectName,
        /**
         * see {@link SignatureForm#getWriteCertificateDistinguishedName}
         * and
         * {@link SignatureForm#setWriteCertificateDistinguishedName}
         * for more information
         */
        WriteDistinguishedName,
        /**
         * see {@link SignatureForm#getWriteCertificateLocation} and
         * {@link SignatureForm#setWriteCertificateLocation}
         * for more information
         */
        WriteCertificateLocation,
        /**
         * see {@link SignatureForm#getWriteCertificateReason} and
         * {@link SignatureForm#setWriteCertificateReason}
         * for more information
         */
        WriteCertificateReason,
        /**
         * see {@link SignatureForm#getWriteCertificateDate} and
         * {@link SignatureForm#setWriteCertificateDate} for
         * more information
         */
        WriteCertificateDate,
        /**
         * see {@link SignatureForm#getTextPosition} and
         * {@link SignatureForm#setTextPosition} for more
         * information
         */
        TextPosition,
    }

    private void applyProperty( String name, String value ) {
        // An unknown property name stays DefaultAttribute and falls through to the default branch,
        // so it is ignored. Boolean.valueOf gives true only for "true" in any case; every other
        // value, including null, gives false.
        PropertyName propertyName = PropertyName.DefaultAttribute;
        try {
            propertyName = PropertyName.valueOf( name );
        } catch( IllegalArgumentException exc ) {
            // ignore
        }
        switch( propertyName ) {
            case DivideField:
                this.divideField = Boolean.valueOf( value );
                break;
            case ShowSubjectName:
                this.showSubjectName = Boolean.valueOf( value );
                break;
            case WriteCertificateSubjectName:
                this.writeCertificateSubjectName = Boolean.valueOf( value );
                break;
            case WriteDistinguishedName:
                this.writeDistinguishedName = Boolean.valueOf( value );
                break;
            case WriteCertificateLocation:
                this.writeCertificateLocation = Boolean.valueOf( value );
                break;
            case WriteCertificateReason:
                this.writeCertificateReason = Boolean.valueOf( value );
                break;
            case WriteCertificateLabels:
                this.writeCertificateLabels = Boolean.valueOf( value );
                break;
            case WriteCertificateDate:
                this.writeCertificateDate = Boolean.valueOf( value );
                break;
            case TextPosition:
                // Goes through the setter so the 0/1 normalisation applies. parseInt throws on
                // non-numeric text, and parseElement swallows that.
                setTextPosition( Integer.parseInt( value ) );
                break;
            default:
                // nothing
                break;
        }
    }

    /**
     * Return whether signature name and details are shown in a one or two column.<br>
     *
     * @return The <code>boolean</code> is true if the field will divide.
     */
    public boolean getDivideField() {
        return divideField;
    }

    /**
     * Returns flag if subject name (common name) will write.
     *
     * @return <code>boolean</code> is true if the subject name.
     */
    public boolean getShowSubjectName() {
        return showSubjectName;
    }

    /**
     * Get text position for certificate details..
     *
     * @return int the value for text position.
     */
    public int getTextPosition() {
        return textPosition;
    }

    /**
     * Returns flag if the siging date is written to pdf.
     *
     * @return <code>boolean</code> is true if the siging date is written to pdf.
     */
    public boolean getWriteCertificateDate() {
        return writeCertificateDate;
    }

    /**
     * Returns flag if the full name will written into pdf form field.
     *
     * @return <code>boolean</code> is true if the full name will written into pdf form field.
     */
    public boolean getWriteCertificateDistinguishedName() {
        return writeDistinguishedName;
    }

    /**
     * Returns whether the certificate labels are written
     *
     * @return <code>boolean</code> is true if the labels are written, otherwise <code>false</code>.
     */
    public boolean getWriteCertificateLabels() {
        return writeCertificateLabels;
    }

    /**
     * Returns a flag that indicates if the signature location is written.
     *
     * @return boolean flag that indicates if the signature location is written.
     */
    public boolean getWriteCertificateLocation() {
        return writeCertificateLocation;
    }

    /**
     * Returns a flag that indicates if the signature reason is written.
     *
     * @return boolean flag that indicates if the signature reason is written.
     */
    public boolean getWriteCertificateReason() {
        return writeCertificateReason;
    }

    /**
     * Returns a flag that indicates if the signer is written.
     *
     * @return boolean flag that indicates if the signer is written.
     */
    public boolean getWriteCertificateSubjectName() {
        return writeCertificateSubjectName;
    }

    /**
     * Set whether signature name and details are shown in a one or two columns.<br>
     * If value is <code>true</code> the field is split into two columns even if only one text is shown.
     *
     * @param val a <code>boolean</code> to divide the field
     */
    public void setDivideField( boolean val ) {
        divideField = val;
    }

    /**
     * Set flag if subject name will show.
     *
     * @param val a <code>boolean</code> for the subject name which will show at pdf form field.
     */
    public void setShowSubjectName( boolean val ) {
        showSubjectName = val;
    }

    /**
     * Set position of the texts.<br>
     * The value 0 is kept, every other value is stored as 1.
     *
     * @param val the text position value.
     */
    public void setTextPosition( int val ) {
        // Example: 0 stays 0, while 1, 2 and -5 all become 1.
        textPosition = 1;
        if( val == 0 ) {
            textPosition = val;
        }
    }

    /**
     * Set that the signing date will written at the pdf form field.
     *
     * @param val a <code>boolean</code> for show the sign date.
     */
    public void setWriteCertificateDate( boolean val ) {
        writeCertificateDate = val;
    }

    /**
     * Set that the distinguished name of the subject will written in to the signature field.<br>
     *
     * @param val a <code>boolean</code> for show the distinguished name.
     */
    public void setWriteCertificateDistinguishedName( boolean val ) {
        writeDistinguishedName = val;
    }

    /**
     * Set the labels of certificate details.<br>
     * If this flag is <code>true</code> additional labels as "Signed by", "Reason", "Location", "Sign date" for the certificate details will shown.<br>
     * Default value is <code>false</code>.
     *
     * @param val a <code>boolean</code> for show the certificate details with labels or not.
     */
    public void setWriteCertificateLabels( boolean val ) {
        writeCertificateLabels = val;
    }

    /**
     * Set that the location of signature will be displayed.
     * <p>
     * The location will be written only if it is set.
     *
     * @param val a <code>boolean</code> is true and location of the signature is set the location will written.
     */
    public void setWriteCertificateLocation( boolean val ) {
        writeCertificateLocation = val;
    }

    /**
     * Set that the reason of signature will be displayed.
     * <p>
     * The reason will be written only if it is set.
     *
     * @param val a <code>boolean</code> is true and reason of the signature is set the reason will written.
     */
    public void setWriteCertificateReason( boolean val ) {
        writeCertificateReason = val;
    }

    /**
     * Set flag if subject name will write to pdf form field.
     *
     * @param val a <code>boolean</code> for write label subject name in the signature.
     */
    public void setWriteCertificateSubjectName( boolean val ) {
        writeCertificateSubjectName = val;
    }

    /**
     * Builds at most two Text elements: a subject column holding the common name, and a details
     * column. Sizes are twips relative to this element. For a 4000 x 1000 field: one column is
     * 3960 wide, a half column is 1960 wide, both texts are 940 high at y 40, and the columns
     * start at x 20 and x 2020.
     */
    ElementList buildSignatureText() {
        ElementList list = new ElementList();
        Text subjectText = null;
        Text signerInfo = null;
        if( showSubjectName ) {
            // A subject column is made only when showSubjectName is set and the common name is
            // non-blank. A null name, left when init was not run or the certificate was not X.509,
            // gives no column.
            if( commonName != null && commonName.trim().length() != 0 ) {
                subjectText = new Text( report, section );
                subjectText.paragraphs = new Paragraph[0];
                addLine( subjectText, commonName, "" );
            }
        }
        signerInfo = new Text( report, section );
        signerInfo.paragraphs = new Paragraph[0];
        if( writeCertificateSubjectName ) {
            // The common name can appear twice: once in the subject column and once here, prefixed
            // with the signed-by label.
            addLine( signerInfo, commonName, signedByLabel );
        }
        if( writeDistinguishedName ) {
            addLine( signerInfo, subjectName, "DN: " );
        }
        if( writeCertificateReason ) {
            addLine( signerInfo, reason, reasonLabel );
        }
        if( writeCertificateLocation ) {
            addLine( signerInfo, location, locationLabel );
        }
        if( writeCertificateDate ) {
            // The date line shows the report's formatted print date, not a certificate validity
            // date.
            addLine( signerInfo, PdfSignatureObject.formatPrintDate( report, true ), signDateLabel );
        }
        // A details text with no paragraphs is dropped. The subject text can then take the full
        // width unless divideField forces two columns.
        if( signerInfo.paragraphs.length == 0 ) {
            signerInfo = null;
        }
        // calculate space with offsets: relative to width|height
        int col1_width = getWidth() - 40;
        int col2_width = getWidth() / 2 - 40;
        // Despite the name, this is the height given to both texts: the element height minus 60.
        int width = getHeight() - 60;
        int y = 40;
        int x2 = 20;
        int x3 = getWidth() / 2 + 20;

        if( signerInfo != null ) {
            signerInfo.y = y;
            signerInfo.height = width;
            if( subjectText == null && !divideField ) {
                // there is only one column
                signerInfo.width = col1_width;
            } else {
                // there are two columns
                signerInfo.width = col2_width;
            }
            // check on positive values
            if( signerInfo.width > 0 ) {
                // Details with a non-positive width are left out of the list, while subjectText
                // also requires a positive height. The x assigned to signerInfo below then has no
                // effect.
                list.add( signerInfo );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "pdf signature: certificate details can not be shown because the size is too small: "
                                     + ( signerInfo.width + " x " + signerInfo.height + " twips" ) );
                }
            }
        }
        if( subjectText != null ) {
            subjectText.y = y;
            subjectText.height = width;

            if( signerInfo == null && !divideField ) {
                // there is only on column
                subjectText.width = col1_width;
            } else {
                // there are two columns
                subjectText.width = col2_width;
            }
            if( subjectText.width > 0 && subjectText.height > 0 ) {
                list.add( subjectText );
            } else if( BaseUtils.isDebug() ) {
                {
                    BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: "
                                     + ( subjectText.width + " x " + subjectText.height + " twips" ) );
                }
            }
        }

        // Position of text |
        if( subjectText != null ) {
            // with details
            if( textPosition == 0 ) {
                // subject name in the first column, certificate details in the second
                subjectText.x = x2;
                if( signerInfo != null ) {
                    signerInfo.x = x3;
                }
            } else {
                // With textPosition 1 the columns swap, putting details at x2 and the subject at
                // x3. A subject shown alone in an undivided field stays at x2.
                if( signerInfo == null && !divideField ) {
                    // outer label on the first position
                    subjectText.x = x2;
                } else {
                    subjectText.x = x3;
                    if( signerInfo != null ) {
                        signerInfo.x = x2;
                    }
                }
            }
        } else {
            if( signerInfo != null ) {
                // Without a subject column, the details move to the right half only when the field
                // is divided and textPosition is 0. In every other case they start at x2.
                if( ( divideField ) && ( textPosition == 0 ) ) {
                    // details (text) on the second position
                    signerInfo.x = x3;
                } else {
                    signerInfo.x = x2;
                }
            }
        }
        return list;
    }

    /**
     * A null or blank value adds no paragraph, so an empty reason or location leaves no line. The
     * label is prefixed only when writeCertificateLabels is set.
     */
    private void addLine( Text txt, String content, String labelText ) {
        if( content == null || content.trim().length() == 0 ) {
            return;
        }
        Paragraph p = txt.addParagraph();
        TextPart firstPart1 = p.addTextPart( writeCertificateLabels ? labelText + content : content );
        firstPart1.setFontName( "SansSerif" );
        firstPart1.setFontStyle( 0 );
    }

    /**
     * The reason, location and date labels get a trailing space that separates them from the
     * value. The signed-by label is used exactly as loaded.
     */
    private void loadLabels() {
        signedByLabel = LocalizedMessages.getMsg( report.locale, SIGNED_BY_ID );
        reasonLabel = LocalizedMessages.getMsg( report.locale, REASON_ID ) + " ";
        locationLabel = LocalizedMessages.getMsg( report.locale, LOCATION_ID ) + " ";
        signDateLabel = LocalizedMessages.getMsg( report.locale, DATE_ID ) + " ";
    }
}
