package com.inet.report;

import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

/**
 * A rectangle with a subform for the signature. The element contains a certificate, location, reason, date.
 * The subform can be divided or at its left and right side.
 */
public class SignatureForm extends Element implements SignatureProperties, BorderProperties {

    /**
     * Fixed serial version, so instances serialized earlier can still be read back; changing it
     * breaks that.
     */
    private static final long serialVersionUID = 2368128046417147947L;

    /**
     * Picture output in the signature form is disabled.
     */
    static final boolean WRITE_PICTURE_IN_FORM = false;

    /**
     * Message keys resolved through Msg for the renderer's resource locale in setLocalizedLabels.
     */
    private static final String SIGNED_BY_ID = "ExportSignSignedby";
    private static final String REASON_ID = "ExportSignReason";
    private static final String LOCATION_ID = "ExportSignLocation";
    private static final String DATE_ID = "ExportSignSignDate";

    // constants for calculation
    /**
     * Constant twips
     */
    public static final int INSET_LEFT = 20;
    /**
     * Constant twips
     */
    public static final int INSET_RIGHT = 20;
    /**
     * Constant twips
     */
    public static final int INSET_TOP = 40;
    /**
     * Constant twips
     */
    public static final int INSET_BOTTOM = 20;

    /**
     * Resolved once at construction. The reason, location and date labels carry a trailing space;
     * SignatureFormUtils appends the space to the signed-by label itself.
     */
    private String signedByLabel;
    private String reasonLabel;
    private String locationLabel;
    private String dateLabel;

    /**
     * Filled only by init() and only for an X.509 certificate; until then, or for other
     * certificate types, they stay null.
     */
    private String issuerName;
    private String subjectName;
    private String subjectDName;
    private Date validAfter;
    private Date validBefore;
    private String location;
    private String reason;

    private boolean divideField;
    private boolean showSubjectName;
    /**
     * Holds POSITION_LEFT or POSITION_RIGHT. The default 0 equals POSITION_LEFT.
     */
    private int textPosition;

    private boolean writeCertificateDate;
    private boolean writeDistinguishedName;
    private boolean writeCertificateLabels;
    private boolean writeCertificateLocation;
    private boolean writeCertificateReason;
    private boolean writeCertificateSubjectName;

    /**
     * Labels are localized right away, so the renderer's locale at construction decides the label
     * language.
     */
    SignatureForm(Engine engine, Section parent) {
        super(70, engine.getRenderer(), parent);
        setLocalizedLabels();
    }

    /**
     * Reads the certificate information from the certificate info factory.
     *
     * @throws IllegalStateException if no certificate info factory is defined
     */
    void init() {
        // A certificate info factory is mandatory; without it no signing certificate can be read.
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if( factory == null ) {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }
        Certificate signingCert = factory.getCertificateInfo( getEngine() ).getCertificate();

        // Any other certificate type leaves every certificate field unchanged.
        if( signingCert instanceof X509Certificate ) {
            X509Certificate x509Cert = (X509Certificate)signingCert;
            X500Principal subject = x509Cert.getSubjectX500Principal();
            X500Principal issuer = x509Cert.getIssuerX500Principal();

            validAfter = x509Cert.getNotBefore();
            validBefore = x509Cert.getNotAfter();

            // X500Principal.getName() returns the RFC 2253 form, such as "CN=Signer,O=Org".
            this.issuerName = issuer.getName();

            this.subjectDName = subject.getName();

            // simple, not so well-working method to get the common name from the certificate
            if( this.subjectDName != null ) {
                // The common name is the text after "CN=" up to the next comma or the end. For
                // "CN=Signer,O=Org", start is 0 and the comma is at 9, so the subject name is
                // "Signer".
                int start = this.subjectDName.indexOf( "CN=" );
                if( start == -1 ) {
                    // in some cases the CN= is written with lowercase
                    start = this.subjectDName.indexOf( "cn=" );
                    if( start == -1 || start + "CN=".length() >= this.subjectDName.length() ) {
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( "pdf signature: common name is not defined in the certificate" );
                        }
                        this.subjectName = "";
                        // Returns early with an empty subject name; the dates, issuer and
                        // distinguished name are already set by then.
                        return;
                    }
                }
                // The search starts at the CN position, so commas in attributes before it are not
                // hit.
                int end = this.subjectDName.indexOf( ',', start );
                if( end == -1 ) {
                    end = this.subjectDName.length();
                }

                this.subjectName = this.subjectDName.substring( start + "CN=".length(), end );
            } else {
                this.subjectName = "";
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void saveXML2( PrintWriter printWriter, int indent ) {
        // Writes the element tag with type, size and position, then the property groups in a fixed
        // order that the parser reads back group by group.
        final String tag = "Element";
        String prefix = BaseUtils.getIndent( indent );
        indent++;
        printWriter.print( prefix + '<' + tag
                + CoderXML.printParameter( "type", ElementTypes.SignatureForm.name() )
                + printSizeAndPosition() + ">\n" );

        printCommonPropertiesXML2( printWriter, indent, defaultAttributes );
        printBorderPropertiesXML2( printWriter, indent, defaultAttributes );
        printHyperlinkPropertiesXML2( printWriter, indent );
        printSignatureFormPropertiesXML2( printWriter, indent );
        printWriter.print( prefix + '<' + "/" + tag + ">\n" );
    }

    /**
     * Writes the signature form specific properties.
     *
     * @param wpt where to write xml to
     * @param indent the indentation for the xml writer
     */
    final void printSignatureFormPropertiesXML2( PrintWriter wpt, int indent ) {
        String prefix = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder sb = new StringBuilder();
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.DivideField.name(),
                                     CoderXML.printBoolean( getDivideField() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.ShowSubjectName.name(),
                                     CoderXML.printBoolean( getShowSubjectName() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteCertificateLabels.name(),
                                     CoderXML.printBoolean( getWriteCertificateLabels() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteCertificateSubjectName.name(),
                                     CoderXML.printBoolean( getWriteCertificateSubjectName() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteDistinguishedName.name(),
                                     CoderXML.printBoolean( getWriteCertificateDistinguishedName() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteCertificateLocation.name(),
                                     CoderXML.printBoolean( getWriteCertificateLocation() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteCertificateReason.name(),
                                     CoderXML.printBoolean( getWriteCertificateReason() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.WriteCertificateDate.name(),
                                     CoderXML.printBoolean( getWriteCertificateDate() ) );
        CoderXML.printAttributeXML2( sb, indent, SignatureFormProps.TextPosition.name(),
                                     CoderXML.printInteger( getTextPosition() ) );

        // The group tag is written only when at least one attribute was produced.
        if( sb.length() > 0 ) {
            wpt.print( prefix + '<' + XMLTag.SignatureFormProperties.name() + ">\n" );
            wpt.print( sb.toString() );
            wpt.print( prefix + '<' + "/" + XMLTag.SignatureFormProperties.name() + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String uri, Attributes attributes, Map<String, Object> localUsedFormulas )
            throws FatalParserException {
        if( tag == null ) {
            NodeParser result = null;
            XMLTag newTag = XMLTag.getValueOf( uri );
            switch( newTag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case SignatureFormProperties:
                    break;
                default:
                    break;
            }
            return result;
        }
        // The common, border and hyperlink groups are handled by Element; only the signature group
        // is read here.
        switch( tag ) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                return super.parseElement( tag, uri, attributes, localUsedFormulas );
            case SignatureFormProperties:
                // Each attribute of the signature group arrives with the property name as uri and
                // its text in "value"; an attribute without a value is skipped.
                String value = attributes.getValue( "value" );
                if( value == null ) {
                    return null;
                }
                // Bad values, such as a non-numeric TextPosition, are swallowed so parsing goes
                // on; the property keeps its previous value.
                try {
                    readSignatureFormProps( uri, value );
                } catch( Exception e ) {
                    // ignore
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The constant names are the XML attribute names written by printSignatureFormPropertiesXML2,
     * so renaming one stops saved reports from loading that property. DefaultAttribute stands for
     * unknown names.
     */
    public enum SignatureFormProps {
        // default attribute
                                DefaultAttribute,

                                /**
                                 * Style: If the DivideField style is set to true, then the signature form is divided into two columns,
                                 * also if only one text block is shown.
                                 * It is only applicable for digitally signed PDF documents.
                                 */
                                DivideField,

                                /**
                                 * Style: If the WriteCertificateLabels style is set to true, then labels are written in front of the
                                 * field information of the signature form. It is only applicable for digitally signed PDF documents.
                                 */
                                WriteCertificateLabels,

                                /**
                                 * Style: If the ShowSubjectName style is set to true, then the Subject Name field value is displayed in
                                 * its own text block of the signature form.
                                 * It is only applicable for digitally signed PDF documents. (digital ID)
                                 */
                                ShowSubjectName,

                                /**
                                 * Style: If the WriteCertificateSubjectName style is set to true, then the 'Signed by' field value is added to the document.
                                 * It is only applicable for digitally signed PDF documents. (certificate information)
                                 */
                                WriteCertificateSubjectName,

                                /**
                                 * Style: If the WriteDistinguishedName style is set to true, then DN name field value is added to the document.
                                 * It is only applicable for digitally signed PDF documents. (certificate information)
                                 */
                                WriteDistinguishedName,

                                /**
                                 * Style: If the WriteCertificateLocation style is set to true, then the 'Location' field value is added to the document.
                                 * It is only applicable for digitally signed PDF documents.
                                 */
                                WriteCertificateLocation,

                                /**
                                 * Style: If the WriteCertificateReason style is set to true, then the 'Reason' field is added to the document.
                                 * It is only applicable for digitally signed PDF documents.
                                 */
                                WriteCertificateReason,

                                /**
                                 * Style: If the WriteCertificateDate style is set to true, then the sign date field value is added to the document.
                                 * It is only applicable for digitally signed PDF documents.
                                 */
                                WriteCertificateDate,

                                /**
                                 * Style: The TextPosition style has two possible values: SignatureForm.POSITION_RIGHT and SignatureForm.POSITION_LEFT
                                 * and refers to the position of text (Subject information) in a digitally signed PDF document.
                                 * If the value is POSITION_RIGHT then the Subject information is written in the right side of the signature form and if
                                 * the value is POSITION_LEFT then the Subject information is written in the left side of the signature form.
                                 */
                                TextPosition;
    }

    /**
     * Unknown names fall back to DefaultAttribute and are ignored. Boolean.valueOf yields true
     * only for "true" in any case; every other text, including null, gives false.
     */
    private void readSignatureFormProps( String styleType, String value ) {
        SignatureFormProps sty = SignatureFormProps.DefaultAttribute;
        try {
            sty = SignatureFormProps.valueOf( styleType );
        } catch( IllegalArgumentException e ) {
            // unknown property, keep the default
        }
        switch( sty ) {
            case DivideField:
                divideField = Boolean.valueOf( value );
                break;
            case ShowSubjectName:
                showSubjectName = Boolean.valueOf( value );
                break;
            case WriteCertificateSubjectName:
                writeCertificateSubjectName = Boolean.valueOf( value );
                break;
            case WriteDistinguishedName:
                writeDistinguishedName = Boolean.valueOf( value );
                break;
            case WriteCertificateLocation:
                writeCertificateLocation = Boolean.valueOf( value );
                break;
            case WriteCertificateReason:
                writeCertificateReason = Boolean.valueOf( value );
                break;
            case WriteCertificateLabels:
                writeCertificateLabels = Boolean.valueOf( value );
                break;
            case WriteCertificateDate:
                writeCertificateDate = Boolean.valueOf( value );
                break;
            case TextPosition:
                // Goes through the setter, so any number other than POSITION_LEFT is stored as
                // POSITION_RIGHT.
                setTextPosition( Integer.parseInt( value ) );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getDivideField() {
        return divideField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getShowSubjectName() {
        return showSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextPosition() {
        return textPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateDate() {
        return writeCertificateDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateDistinguishedName() {
        return writeDistinguishedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateLabels() {
        return writeCertificateLabels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateLocation() {
        return writeCertificateLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateReason() {
        return writeCertificateReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateSubjectName() {
        return writeCertificateSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDivideField( boolean divideField ) {
        this.divideField = divideField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowSubjectName( boolean showSubjectName ) {
        this.showSubjectName = showSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextPosition( int textPosition ) {
        // Anything other than POSITION_LEFT, such as 5 or -1, becomes POSITION_RIGHT, so the field
        // holds only these two values.
        this.textPosition = POSITION_RIGHT;
        if( textPosition == POSITION_LEFT ) {
            this.textPosition = textPosition;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateDate( boolean writeCertificateDate ) {
        this.writeCertificateDate = writeCertificateDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateDistinguishedName( boolean writeDistinguishedName ) {
        this.writeDistinguishedName = writeDistinguishedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateLabels( boolean writeCertificateLabels ) {
        this.writeCertificateLabels = writeCertificateLabels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateLocation( boolean writeCertificateLocation ) {
        this.writeCertificateLocation = writeCertificateLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateReason( boolean writeCertificateReason ) {
        this.writeCertificateReason = writeCertificateReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateSubjectName( boolean writeCertificateSubjectName ) {
        this.writeCertificateSubjectName = writeCertificateSubjectName;
    }

    /**
     * Adds a paragraph with the value to the text, prefixed with the label if labels are written.
     *
     * @param text the text to add the paragraph to
     * @param value the value, nothing is added if it is null or blank
     * @param label the label written in front of the value
     */
    private void addTextPart( Text text, String value, String label ) {
        // Null or whitespace-only values add no paragraph.
        if( value == null || value.trim().length() == 0 )
            return;

        Paragraph par = text.addParagraph();
        // Label and value are joined without a separator, so the label must end with its own
        // space.
        TextPart tp = par.addTextPart( ( writeCertificateLabels ) ? ( label + value ) : value );
        tp.setFontName( "SansSerif" );
        tp.setFontStyle( 0 );
    }

    private void setLocalizedLabels() {
        // No trailing space here, unlike the other labels below.
        signedByLabel = Msg.getMsg( renderer.ressourceLocale, SIGNED_BY_ID );
        reasonLabel = Msg.getMsg( renderer.ressourceLocale, REASON_ID ) + ' ';
        locationLabel = Msg.getMsg( renderer.ressourceLocale, LOCATION_ID ) + ' ';
        dateLabel = Msg.getMsg( renderer.ressourceLocale, DATE_ID ) + ' ';
    }

    String getIssuerName() {
        return issuerName;
    }

    String getSubjectName() {
        return subjectName;
    }

    String getSubjectDistinguishedName() {
        return subjectDName;
    }

    String getLocation() {
        return location;
    }

    String getReason() {
        return reason;
    }

    String getSignedByLabel() {
        return signedByLabel;
    }

    String getReasonLabel() {
        return reasonLabel;
    }

    String getLocationLabel() {
        return locationLabel;
    }

    String getDateLabel() {
        return dateLabel;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Returns null, not an empty list.
        return null;
    }

}
