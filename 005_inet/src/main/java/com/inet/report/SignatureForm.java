/*
 * Models a signature form report element. It holds display flags that choose which certificate
 * details are written, localized labels, and data read from an X.509 certificate. The flags
 * round-trip through XML: writeXml emits the common, border and hyperlink blocks followed by a
 * SignatureFormProperties block from writeProperties, and parseElement reads that block back one
 * named attribute at a time through applyAttribute. Certificate fields stay null until
 * loadCertificateInfo is called; it needs a CertificateInfoFactory from RDC and fills issuer,
 * subject, common name and validity dates. Labels are looked up once, in the constructor.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

/**
 * A signature form element.
 */
@PublicApi
public class SignatureForm extends Element implements BorderProperties, SignatureProperties
{

    /**
     * Empty space between field line and the field text.
     */
    static public final int INSET_LEFT = 20;

    /**
     * Empty space between right of field and the right boundary of the element.
     */
    static public final int INSET_RIGHT = 20;

    /**
     * Empty space between top of field and the top boundary of the element.
     */
    static public final int INSET_TOP = 40;

    /**
     * Empty space between bottom of field and the bottom boundary of the element.
     */
    static public final int INSET_BOTTOM = 20;

    /**
     * Filled by initLabels during construction and read back only through the package-private
     * getters further down.
     */
    private String signedByLabel;
    private String reasonLabel;
    private String locationLabel;
    private String signDateLabel;
    /**
     * Certificate data filled by loadCertificateInfo. It is null until that method runs and
     * unchanged when the certificate is not X.509.
     */
    private String issuerName;
    private String commonName;
    private String subjectName;

    private Date validFrom;
    private Date validTo;
    private String reason;
    private String location;
    /**
     * Display flags saved by writeProperties and restored by applyAttribute. The booleans default
     * to false and textPosition to 0.
     */
    private boolean divideField;
    private boolean showSubjectName;
    private int textPosition;
    private boolean writeCertificateDate;
    private boolean writeDistinguishedName;
    private boolean writeCertificateLabels;
    private boolean writeCertificateLocation;
    private boolean writeCertificateReason;
    private boolean writeCertificateSubjectName;

    SignatureForm( Engine model, Section section )
    {
        super( 70, model.getController(), section );
        // Labels are loaded eagerly, so they exist even if no certificate is ever loaded.
        initLabels();
    }

    void loadCertificateInfo()
    {
        // set certificate info
        final CertificateInfoFactory factory = RDC.getCertificateFactory();
        // Without a factory no certificate can be read, so this fails at once instead of leaving
        // the certificate fields empty.
        if( factory == null )
        {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }
        final Certificate certificate = factory.getCertificateInfo( getEngine() ).getCertificate();
        // Any other certificate type is ignored, and every certificate field keeps its previous
        // value.
        if( certificate instanceof X509Certificate )
        {
            X509Certificate x509Cert = (X509Certificate)certificate;
            X500Principal subjectName = x509Cert.getSubjectX500Principal(); // subjectName X500Principal object created from the encoded form of the subjectName DN of this certificate.
            X500Principal issuerName = x509Cert.getIssuerX500Principal(); // the issuerName X500Principal object created from the encoded form of the cert issuerName DN.
            validFrom = x509Cert.getNotBefore();
            validTo = x509Cert.getNotAfter();
            // X500Principal.getName returns the RFC 2253 form, with attributes separated by
            // commas, which the common name parsing below relies on.
            this.issuerName = issuerName.getName();
            this.subjectName = subjectName.getName();

            if( this.subjectName != null )
            {
                // Searches for an uppercase CN= first and falls back to lowercase cn=. Other
                // spellings are not matched and lead to an empty common name.
                int cnIndex = this.subjectName.indexOf( "CN=" );
                if( cnIndex == -1 )
                {
                    cnIndex = this.subjectName.indexOf( "cn=" );
                    // Besides a missing tag, a lowercase cn= at the very end of the string, with
                    // no value after it, also produces an empty name.
                    if( cnIndex == -1 || ( cnIndex + "CN=".length() ) >= this.subjectName.length() )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "pdf signature: common name is not defined in the certificate" );
                        }
                        commonName = "";
                        return;
                    }
                }
                // The value runs up to the next comma or to the end of the string. Example:
                // CN=Signer,O=Org,C=US gives cnIndex 0 and end 9, so substring(3, 9) yields
                // Signer.
                int end = this.subjectName.indexOf( ',', cnIndex );
                if( end == -1 )
                {
                    end = this.subjectName.length();
                }
                commonName = this.subjectName.substring( cnIndex + "CN=".length(), end );
            }
            else
            {
                // A missing subject gives an empty common name rather than null.
                commonName = "";
            }
        }
    }

    @Override
    void writeXml( PrintWriter writer, int depth )
    {
        String indent = BaseUtils.getIndent( depth );

        // <Element>
        writer.print( indent + "<" + "Element" + AttributeWriter.attribute( "type", ElementType.SignatureForm.name() ) + getXmlAttributes() + ">\n" );
        // The child blocks are written in a fixed order: common, border, hyperlink, then signature
        // properties. parseElement dispatches on these same block names when reading the element
        // back.
        writeCommonProperties( writer, depth + 1, Element.DEFAULT_WRITE_MODE );
        writeBorderProperties( writer, depth + 1, Element.DEFAULT_WRITE_MODE );
        writeHyperlinkProperties( writer, depth + 1 );

        writeProperties( writer, depth + 1 );

        // </Element>
        writer.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    final void writeProperties( PrintWriter writer, int depth )
    {
        String indent = BaseUtils.getIndent( depth );
        // Properties are indented one level deeper than their enclosing SignatureFormProperties
        // tag.
        depth += 1;

        StringBuilder strBuffer = new StringBuilder();
        // Each flag is written under its enum constant name so applyAttribute can map it back with
        // valueOf. Renaming a constant stops previously saved XML from restoring that flag.
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.DivideField.name(), AttributeWriter.formatBoolean( getDivideField() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.ShowSubjectName.name(), AttributeWriter.formatBoolean( getShowSubjectName() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteCertificateLabels.name(), AttributeWriter.formatBoolean( getWriteCertificateLabels() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteCertificateSubjectName.name(), AttributeWriter.formatBoolean( getWriteCertificateSubjectName() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteDistinguishedName.name(), AttributeWriter.formatBoolean( getWriteCertificateDistinguishedName() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteCertificateLocation.name(), AttributeWriter.formatBoolean( getWriteCertificateLocation() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteCertificateReason.name(), AttributeWriter.formatBoolean( getWriteCertificateReason() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.WriteCertificateDate.name(), AttributeWriter.formatBoolean( getWriteCertificateDate() ) );
        AttributeWriter.appendProperty( strBuffer, depth, SignatureAttribute.TextPosition.name(), AttributeWriter.formatInt( getTextPosition() ) );

        // The wrapper tags are written only if appendProperty added some text.
        if( strBuffer.length() > 0 )
        {
            writer.print( indent + "<" + ReportElementType.SignatureFormProperties.name() + ">\n" );
            writer.print( strBuffer.toString() );
            writer.print( indent + "<" + "/" + ReportElementType.SignatureFormProperties.name() + ">\n" );
        }
    }

    @Override
    public NodeParser parseElement( ReportElementType reportElementType, String name, Attributes attributes, Map<String, Object> parserProperties ) throws FatalParserException
    {
        NodeParser parser = null;
        // Shared blocks go to Element's parser and return its child parser. Signature properties
        // are applied directly and leave the result null.
        if( reportElementType != null )
        {
            switch( reportElementType )
            {
                case CommonProperties :
                case BorderProperties :
                case HyperlinkProperties :
                    parser = super.parseElement( reportElementType, name, attributes, parserProperties );
                    break;
                case SignatureFormProperties :
                    // Each property arrives as its own node: the node name is the attribute name
                    // and its value attribute carries the text. Nodes without a value are skipped.
                    final String value = attributes.getValue( "value" );
                    if( value == null )
                    {
                        break;
                    }
                    try
                    {
                        // Errors such as non-numeric TextPosition text are swallowed so a damaged
                        // report still loads, and the previous field value is kept.
                        applyAttribute( name, value );
                    }
                    catch( Exception e )
                    {
                        // ignore invalid attributes
                    }
                    break;
            }
        }
        else
        {
            reportElementType = ReportElementType.fromName( name );
            switch( reportElementType )
            {
            }
        }

        // Null means no nested parser is needed. This is the result for signature properties and
        // for unknown names.
        return parser;
    }

    /**
     * The constant names double as XML property keys. DefaultAttribute is only a fallback for
     * unknown names and is never written by writeProperties.
     */
    public static enum SignatureAttribute
    {
        DefaultAttribute, DivideField, WriteCertificateLabels, ShowSubjectName, WriteCertificateSubjectName, WriteDistinguishedName, WriteCertificateLocation, WriteCertificateReason, WriteCertificateDate, TextPosition
    }

    private void applyAttribute( String name, String value )
    {
        // An unknown name stays DefaultAttribute and reaches the empty default branch, so it is
        // ignored.
        SignatureAttribute attribute = SignatureAttribute.DefaultAttribute;
        try
        {
            attribute = SignatureAttribute.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // don't let an damaged report die
        }
        switch( attribute )
        {
            case DivideField :
                // Boolean.valueOf gives true only for the text true in any letter case. Any other
                // text, including an empty string, sets false.
                divideField = Boolean.valueOf( value ).booleanValue();
                break;
            case ShowSubjectName :
                showSubjectName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateSubjectName :
                writeCertificateSubjectName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteDistinguishedName :
                writeDistinguishedName = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateLocation :
                writeCertificateLocation = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateReason :
                writeCertificateReason = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateLabels :
                writeCertificateLabels = Boolean.valueOf( value ).booleanValue();
                break;
            case WriteCertificateDate :
                writeCertificateDate = Boolean.valueOf( value ).booleanValue();
                break;
            case TextPosition :
                // Integer.parseInt throws on bad text, which parseElement catches. Parsed numbers
                // pass through setTextPosition, so 5 is stored as 1.
                setTextPosition( Integer.parseInt( value ) );
                break;
            default :
        }
    }

    @Override
    public boolean getDivideField()
    {
        return divideField;
    }

    @Override
    public boolean getShowSubjectName()
    {
        return showSubjectName;
    }

    @Override
    public int getTextPosition()
    {
        return textPosition;
    }

    @Override
    public boolean getWriteCertificateDate()
    {
        return writeCertificateDate;
    }

    @Override
    public boolean getWriteCertificateDistinguishedName()
    {
        return writeDistinguishedName;
    }

    @Override
    public boolean getWriteCertificateLabels()
    {
        return writeCertificateLabels;
    }

    @Override
    public boolean getWriteCertificateLocation()
    {
        return writeCertificateLocation;
    }

    @Override
    public boolean getWriteCertificateReason()
    {
        return writeCertificateReason;
    }

    @Override
    public boolean getWriteCertificateSubjectName()
    {
        return writeCertificateSubjectName;
    }

    @Override
    public void setDivideField( boolean val )
    {
        divideField = val;
    }

    @Override
    public void setShowSubjectName( boolean val )
    {
        showSubjectName = val;
    }

    @Override
    public void setTextPosition( int pos )
    {
        // any position other than 0 falls back to 1
        textPosition = 1;
        // As a result, only 0 and 1 are ever stored: 0 stays 0, while -3 or 2 become 1.
        if( pos == 0 )
        {
            textPosition = pos;
        }
    }

    @Override
    public void setWriteCertificateDate( boolean val )
    {
        writeCertificateDate = val;
    }

    @Override
    public void setWriteCertificateDistinguishedName( boolean val )
    {
        writeDistinguishedName = val;
    }

    @Override
    public void setWriteCertificateLabels( boolean val )
    {
        writeCertificateLabels = val;
    }

    @Override
    public void setWriteCertificateLocation( boolean val )
    {
        writeCertificateLocation = val;
    }

    @Override
    public void setWriteCertificateReason( boolean val )
    {
        writeCertificateReason = val;
    }

    @Override
    public void setWriteCertificateSubjectName( boolean val )
    {
        writeCertificateSubjectName = val;
    }

    private void initLabels()
    {
        // Labels come from the export messages group. Reason, location and sign date get a
        // trailing space so a value can follow directly; the signed-by label does not.
        signedByLabel = MessageBundle.getMessage( MessageGroup.EXPORT_MESSAGES, "ExportSignSignedby" );
        reasonLabel = MessageBundle.getMessage( MessageGroup.EXPORT_MESSAGES, "ExportSignReason" ) + " ";
        locationLabel = MessageBundle.getMessage( MessageGroup.EXPORT_MESSAGES, "ExportSignLocation" ) + " ";
        signDateLabel = MessageBundle.getMessage( MessageGroup.EXPORT_MESSAGES, "ExportSignSignDate" ) + " ";
    }

    /**
     * Package-private accessors for use inside this package. Certificate values are null until
     * loadCertificateInfo has run, and commonName is empty rather than null when no CN is found.
     */
    String getCommonName()
    {
        return commonName;
    }

    String getSubjectName()
    {
        return subjectName;
    }

    String getReason()
    {
        return reason;
    }

    String getLocation()
    {
        return location;
    }

    String getSignedByLabel()
    {
        return signedByLabel;
    }

    String getReasonLabel()
    {
        return reasonLabel;
    }

    String getLocationLabel()
    {
        return locationLabel;
    }

    String getSignDateLabel()
    {
        return signDateLabel;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // The element has no child components. It returns null rather than an empty list, so
        // callers must handle null.
        return null;
    }
}
