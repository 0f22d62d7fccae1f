/*
 * Holds the layout flags and the certificate-derived text for a signature box element, and writes
 * and reads those flags as XML. The constructor loads localized labels for the report context's
 * locale, and init must be called afterwards to fill the issuer, subject, validity dates and
 * common name. init gets these from the certificate that the factory registered with RDC returns
 * for the engine. writeElement emits the common, border and hyperlink blocks, then the signature
 * block built by writeProperties. parseElement routes each child of that signature block to
 * setAttribute, which maps the tag name onto one field.
 */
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
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

/**
 * Class for rendering signature form
 */
public class SignatureForm extends Element implements BorderProperties, SignatureProperties {

    /**
     * reserved space for signature
     */
    public static final int INSET_LEFT = 20;

    /**
     * reserved space for signature
     */
    public static final int INSET_RIGHT = 20;

    /**
     * reserved space for signature
     */
    public static final int INSET_TOP = 40;

    /**
     * reserved space for subject
     */
    public static final int INSET_BOTTOM = 20;

    private String signedByLabel;

    private String reasonLabel;

    private String locationLabel;

    private String signDateLabel;

    /**
     * Filled by init from an X.509 certificate; these fields stay null until init runs, and also
     * stay null when the certificate is of another type.
     */
    private String issuerName;

    private String commonName;

    private String subjectDistinguishedName;

    private Date notBefore;

    private Date notAfter;

    private String location;

    private String reason;

    private boolean divideField;

    private boolean showSubjectName;

    /**
     * Holds only 0 or 1, because setTextPosition stores 1 for any value other than 0.
     */
    private int textPosition;

    private boolean writeCertificateDate;

    private boolean writeCertificateDistinguishedName;

    private boolean writeCertificateLabels;

    private boolean writeCertificateLocation;

    private boolean writeCertificateReason;

    private boolean writeCertificateSubjectName;

    /**
     * Labels are ready once construction is done, but every certificate field stays null until
     * init is called.
     */
    SignatureForm( Engine engine, Section section ) {
        super( 70, engine.getReportContext(), section );
        loadLabels();
    }

    /**
     * Throws IllegalStateException when no certificate factory is registered with RDC. Only an
     * X509Certificate fills the fields; any other certificate type leaves them unchanged.
     */
    void init() {
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if( factory == null ) {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }
        Certificate certificate = factory.getCertificateInfo( getEngine() ).getCertificate();
        if( certificate instanceof X509Certificate ) {
            X509Certificate x509cert = (X509Certificate)certificate;

            X500Principal subjectInfo = x509cert.getSubjectX500Principal();
            X500Principal issuerInfo = x509cert.getIssuerX500Principal();

            notBefore = x509cert.getNotBefore();
            notAfter = x509cert.getNotAfter();

            issuerName = issuerInfo.getName();

            subjectDistinguishedName = subjectInfo.getName();

            // The common name is taken from the first CN= (upper case first, then lower case) up
            // to the next comma or the end. For example, for CN=Test,O=Org, start is 0 and end is
            // 7, so substring(3, 7) gives Test.
            if( subjectDistinguishedName != null ) {
                int start = subjectDistinguishedName.indexOf( "CN=" );
                if( start == -1 ) {
                    start = subjectDistinguishedName.indexOf( "cn=" );
                    // When there is no cn at all, or a lower-case cn= has nothing after it,
                    // commonName becomes empty and a warning is logged if warnings are on. The
                    // method then returns, but the dates and names read above stay set.
                    if( start == -1 || start + "CN=".length() >= subjectDistinguishedName.length() ) {
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( "pdf signature: common name is not defined in the certificate" );
                        }
                        commonName = ""; //$NON-NLS-1$
                        return;
                    }
                }

                // The comma search starts at the CN position, so only the comma that ends this
                // attribute counts. With no comma, the name runs to the end of the string.
                int end = subjectDistinguishedName.indexOf( ',', start );

                if( end == -1 ) {
                    end = subjectDistinguishedName.length();
                }

                commonName = subjectDistinguishedName.substring( start + "CN=".length(), end );
            } else {
                commonName = ""; //$NON-NLS-1$
            }
        }

    }

    @Override
    void writeElement( PrintWriter printWriter, int ident ) {
        // ident0 indents this element's own tags. The incremented ident is passed down so that the
        // nested property blocks sit one level deeper.
        String ident0 = BaseUtils.getIndent( ident );
        ident++;

        printWriter.print( ident0 +
            "<" + "Element" + XmlUtil.attribute( "type", Element.ElementType.SignatureForm.name() ) + 
            getXmlAttributes() +
            ">\n" );

        // The blocks are written in the order common, border, hyperlink, then the signature
        // properties. parseElement accepts these same four block tags.
        writeCommonProperties( printWriter, ident, Element.DEFAULTS );
        writeBorderProperties( printWriter, ident, Element.DEFAULTS );
        writeHyperlinkProperties( printWriter, ident );
        
        writeProperties( printWriter, ident );

        printWriter.print( ident0 + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * All nine settings are collected into one buffer first, so the wrapping
     * SignatureFormProperties tag is written only when at least one property was appended.
     */
    final void writeProperties( PrintWriter printWriter, int ident ) {
        String ident0 = BaseUtils.getIndent( ident );
        ident++;

        StringBuilder builderSignatureFormProperties = new StringBuilder();
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.DivideField.name(),
            XmlUtil.printBoolean( getDivideField() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.ShowSubjectName.name(),
            XmlUtil.printBoolean( getShowSubjectName() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteCertificateLabels.name(),
            XmlUtil.printBoolean( getWriteCertificateLabels() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteCertificateSubjectName.name(),
            XmlUtil.printBoolean( getWriteCertificateSubjectName() ) );
        // The distinguished-name flag is written under the name WriteDistinguishedName, and
        // setAttribute maps that same name back to writeCertificateDistinguishedName.
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteDistinguishedName.name(),
            XmlUtil.printBoolean( getWriteCertificateDistinguishedName() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteCertificateLocation.name(),
            XmlUtil.printBoolean( getWriteCertificateLocation() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteCertificateReason.name(),
            XmlUtil.printBoolean( getWriteCertificateReason() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.WriteCertificateDate.name(),
            XmlUtil.printBoolean( getWriteCertificateDate() ) );
        XmlUtil.appendProperty(
            builderSignatureFormProperties,
            ident,
            Attribute.TextPosition.name(),
            XmlUtil.printInt( getTextPosition() ) );
        
        if( builderSignatureFormProperties.length() > 0 ) {
            printWriter.print( ident0 + "<" + XMLTag.SignatureFormProperties.name() + ">\n" );

            printWriter.print( builderSignatureFormProperties.toString() );

            printWriter.print( ident0 +
                "<" +
                "/" +
                XMLTag.SignatureFormProperties.name() + 
                ">\n" );
        }
    }

    @Override
    public NodeParser parseElement(
            XMLTag xmlTag,
            String tag,
            Attributes attributes,
            Map<String,Object> context ) throws FatalParserException {

        // With a parent tag, the three shared blocks are handed to the Element parser. Each child
        // of the signature block is applied as one attribute, and no child parser is returned for
        // it.
        if( xmlTag != null ) {
            switch( xmlTag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( xmlTag, tag, attributes, context );
                case SignatureFormProperties:
                {
                    // A child without a value attribute is skipped. A value that cannot be
                    // applied, such as non-numeric TextPosition text, is dropped by the catch, and
                    // the field keeps its previous value.
                    String s = attributes.getValue( "value" );
                    if( s == null ) {
                        return null;
                    }
                    try {
                        setAttribute( tag, s );
                    } catch( Exception e ) {
                        // ignore exception
                    }
                    return null;
                }
            }
            return null;
        }

        // Without a parent tag, nothing is parsed here: the switch has only a default branch, so
        // parser stays null.
        NodeParser parser = null;

        XMLTag xmlTag0 = XMLTag.getValueOf( tag );
        switch( xmlTag0 ) {
            default:
                // no child elements are parsed here
                break;
        }

        return parser;
    }
    
    /**
     * The attributes of a {@link SignatureForm} element.
     */
    public enum Attribute {
        /** DefaultAttribute */
        DefaultAttribute,
        /** DivideField */
        DivideField,
        /** WriteCertificateLabels */
        WriteCertificateLabels,
        /** ShowSubjectName */
        ShowSubjectName,
        /** WriteCertificateSubjectName */
        WriteCertificateSubjectName,
        /** WriteDistinguishedName */
        WriteDistinguishedName,
        /** WriteCertificateLocation */
        WriteCertificateLocation,
        /** WriteCertificateReason */
        WriteCertificateReason,
        /** WriteCertificateDate */
        WriteCertificateDate,
        /** TextPosition */
        TextPosition;
    }

    /**
     * A tag name that is not an Attribute constant falls back to DefaultAttribute, which changes
     * nothing. Boolean.valueOf is true only for a case-insensitive true, so any other text, for
     * example yes, sets the flag to false.
     */
    private void setAttribute( String tag, String value ) {
        Attribute attribute = Attribute.DefaultAttribute;
        try {
            attribute = Attribute.valueOf( tag );
        } catch( IllegalArgumentException e ) {
            // ignore to set default attribute
        }

        switch( attribute ) {
            case DivideField:
                divideField = Boolean.valueOf( value ).booleanValue();
                break;
            case ShowSubjectName:
                showSubjectName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateSubjectName:
                writeCertificateSubjectName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteDistinguishedName:
                writeCertificateDistinguishedName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateLocation:
                writeCertificateLocation = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateReason:
                writeCertificateReason = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateLabels:
                writeCertificateLabels = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateDate:
                writeCertificateDate = Boolean.valueOf( value ).booleanValue();
                break;
            case TextPosition:
                // The value goes through setTextPosition, so it is reduced to 0 or 1.
                // Integer.parseInt throws on non-numeric text, and parseElement catches that.
                setTextPosition( Integer.parseInt( value ) );
                break;
            case DefaultAttribute: // Actually not an attribute.
            default:
                // Actually not possible.
                break;
        }
    }

    @Override
    public boolean getDivideField() {
        return divideField;
    }

    @Override
    public boolean getShowSubjectName() {
        return showSubjectName;
    }

    @Override
    public int getTextPosition() {
        return textPosition;
    }

    @Override
    public boolean getWriteCertificateDate() {
        return writeCertificateDate;
    }

    @Override
    public boolean getWriteCertificateDistinguishedName() {
        return writeCertificateDistinguishedName;
    }

    @Override
    public boolean getWriteCertificateLabels() {
        return writeCertificateLabels;
    }

    @Override
    public boolean getWriteCertificateLocation() {
        return writeCertificateLocation;
    }

    @Override
    public boolean getWriteCertificateReason() {
        return writeCertificateReason;
    }

    @Override
    public boolean getWriteCertificateSubjectName() {
        return writeCertificateSubjectName;
    }

    @Override
    public void setDivideField( boolean b ) {
        divideField = b;
    }

    @Override
    public void setShowSubjectName( boolean b ) {
        showSubjectName = b;
    }

    /**
     * Any input other than 0 is stored as 1. For example, 0 stays 0, while 2 or -1 become 1.
     */
    @Override
    public void setTextPosition( int i ) {
        textPosition = 1;
        if( i == 0 ) {
            textPosition = i;
        }
    }

    @Override
    public void setWriteCertificateDate( boolean b ) {
        writeCertificateDate = b;
    }

    @Override
    public void setWriteCertificateDistinguishedName( boolean b ) {
        writeCertificateDistinguishedName = b;
    }

    @Override
    public void setWriteCertificateLabels( boolean b ) {
        writeCertificateLabels = b;
    }

    @Override
    public void setWriteCertificateLocation( boolean b ) {
        writeCertificateLocation = b;
    }

    @Override
    public void setWriteCertificateReason( boolean b ) {
        writeCertificateReason = b;
    }

    @Override
    public void setWriteCertificateSubjectName( boolean b ) {
        writeCertificateSubjectName = b;
    }

    /**
     * Labels are read for the report context locale. The reason, location and date labels get a
     * trailing space so a value can follow them directly; the signed-by label does not.
     */
    private void loadLabels() {
        signedByLabel = Msg.getMsg( reportContext.locale, "ExportSignSignedby" );
        reasonLabel = Msg.getMsg( reportContext.locale, "ExportSignReason" ) + " ";
        locationLabel = Msg.getMsg( reportContext.locale, "ExportSignLocation" ) + " ";
        signDateLabel = Msg.getMsg( reportContext.locale, "ExportSignSignDate" ) + " ";
    }

    /**
     * @return the commonName
     */
    String getSubjectName() {
        // Returns the name init extracted. It is empty when the subject has no usable CN, and null
        // before init runs or when the certificate is not X.509.
        return commonName;
    }

    /**
     * @return the subjectDistinguishedName
     */
    String getSubjectDistinguishedName() {
        // Set by init from the subject principal's getName; it stays null until init has run with
        // an X.509 certificate.
        return subjectDistinguishedName;
    }

    String getLocation() {
        return location;
    }

    String getReason() {
        return reason;
    }

    /**
     * @return the signedByLabel
     */
    String getSignedByLabel() {
        return signedByLabel;
    }

    /**
     * @return the reasonLabel
     */
    String getReasonLabel() {
        return reasonLabel;
    }

    /**
     * @return the locationLabel
     */
    String getLocationLabel() {
        return locationLabel;
    }

    /**
     * @return the signDateLabel
     */
    String getSignDateLabel() {
        return signDateLabel;
    }

}
