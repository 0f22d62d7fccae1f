/*
 * A report element that draws a signature form, holding its display flags, localized labels and
 * details read from the signer's certificate. The constructor loads the labels from the engine
 * locale. init() must be called only after RDC has a certificate factory; it fills the issuer,
 * subject, validity and common name. writeXml writes the common, border and hyperlink properties
 * and then the flags under a SignatureFormProperties tag. parseElement reads those same tags back,
 * and each flag passes through setProperty.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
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
 * <p>Representation class of the signature form.
 */
@PublicApi
public class SignatureForm extends Element implements BorderProperties, SignatureProperties
{

    /**
     * Label for the signer.
     */
    private String signedByText;

    /**
     * Label for the reason.
     */
    private String reasonText;

    /**
     * Label for the location.
     */
    private String locationText;

    /**
     * Label for the sign date.
     */
    private String signDateText;

    /**
     * Issuer name of the certificate.
     */
    private String issuerName;

    /**
     * Common name of the certificate subject.
     */
    private String commonName;

    /**
     * Subject name of the certificate.
     */
    private String subjectName;

    /**
     * Start of the certificate validity.
     */
    private Date validFrom;

    /**
     * End of the certificate validity.
     */
    private Date validUntil;

    /**
     * The signature location.
     */
    private String location;

    /**
     * The signature reason.
     */
    private String reason;

    /**
     * the signature parameters
     */
    private boolean divideField;
    /**
     * These flags start as false. Each is written by writeProperties and restored by setProperty
     * under the matching SignatureFormAttribute name.
     */
    private boolean showSubjectName;
    /**
     * Holds only 0 or 1, because every write goes through setTextPosition, which normalizes the
     * value.
     */
    private int textPosition;
    private boolean writeCertificateDate;
    private boolean writeCertificateDistinguishedName;
    private boolean writeCertificateLabels;
    private boolean writeCertificateLocation;
    private boolean writeCertificateReason;
    private boolean writeCertificateSubjectName;

    /**
     * Left inset of the <code>SignatureForm</code>.
     */
    public static final int INSET_LEFT = 20;

    /**
     * Right inset of the <code>SignatureForm</code>.
     */
    public static final int INSET_RIGHT = 20;

    /**
     * Top inset of the <code>SignatureForm</code>.
     */
    public static final int INSET_TOP = 40;

    /**
     * Bottom inset of the <code>SignatureForm</code>.
     */
    public static final int INSET_BOTTOM = 20;

    /**
     * create a signature element.
     * 
     */
    SignatureForm( Engine engine, Section section )
    {
        super( 70, engine.getReportEngine(), section );
        // The labels are read once, here, from the engine locale. Only initLabels assigns the
        // label fields, so changing the locale later does not change them.
        initLabels();
    }

    /**
     * Reads the subject, issuer and validity details from the certificate of the signer.
     */
    void init()
    {
        // Without a registered factory no certificate can be read, so init fails at once with
        // IllegalStateException instead of leaving the fields half set.
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if( factory == null )
        {
            throw new IllegalStateException( "signature parameters are not defined: please define ceritifate info factory" );
        }
        Certificate cert = factory.getCertificateInfo( getEngine() ).getCertificate();

        // retrieve the details on the certificate of the signer.
        // They are similar to the details in the signature field.
        if( cert instanceof X509Certificate )
        {
            X509Certificate x509Cert = ( (X509Certificate)cert );
            X500Principal subjectDN = x509Cert.getSubjectX500Principal();
            X500Principal issuerDN = x509Cert.getIssuerX500Principal();
            validFrom = x509Cert.getNotBefore();
            validUntil = x509Cert.getNotAfter();
            // X500Principal.getName() returns the RFC 2253 form with standard keywords in upper
            // case, so "CN=" is the usual match and the lower-case search is a fallback.
            issuerName = issuerDN.getName();
            subjectName = subjectDN.getName();
            if( subjectName != null )
            {
                // Example: for "CN=Report Signer,O=Example,C=DE", ip is 0 and the first comma
                // after it is at 16, so the common name is substring(3, 16) = "Report Signer".
                int ip = subjectName.indexOf( "CN=" );
                if( ip == -1 )
                {
                    ip = subjectName.indexOf( "cn=" );
                    // The length guard applies only to the lower-case match. A name that ends in
                    // "cn=" gives an empty common name and a warning. A mixed-case key such as
                    // "Cn=" is not found, so it takes the same path.
                    if( ( ip == -1 ) || ( ( ip + "CN=".length() ) >= subjectName.length() ) )
                    {
                        if( BaseUtils.isWarning() )
                            BaseUtils.warning( "pdf signature: common name is not defined in the certificate" );
                        commonName = "";
                        return;
                    }
                }
                int ie = subjectName.indexOf( ',', ip );
                // If no comma follows, CN is the last attribute and its value runs to the end of
                // the string.
                if( ie == -1 )
                    ie = subjectName.length();
                commonName = subjectName.substring( ip + "CN=".length(), ie );
            }
            else
                commonName = "";
        }
    }

     /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter pw, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        // Writes the opening Element tag; its type attribute is the ElementType name, which marks
        // the element as a signature form.
        pw.print( indentStr + "<" + "Element" + XmlWriter.formatAttribute( "type", ElementType.SignatureForm.name() ) + formatXmlAttributes()
            + ">\n" );
        // The sections are written in this order: common, border, hyperlink, then the signature
        // flags. parseElement accepts the same four tag groups.
        writeCommonProperties( pw, indent, Element.DEFAULT_VALUES );
        writeBorderProperties( pw, indent, Element.DEFAULT_VALUES );
        writeHyperlinkProperties( pw, indent );
        writeProperties( pw, indent );
        pw.print( indentStr + "<" + "/" + "Element" + ">\n" );
    }
    
    final void writeProperties( PrintWriter pw, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        // Raising indent nests each property one level inside the SignatureFormProperties wrapper.
        indent++;
        
        StringBuilder properties = new StringBuilder();
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.DivideField.name(), XmlWriter.formatBoolean( getDivideField() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.ShowSubjectName.name(), XmlWriter.formatBoolean( getShowSubjectName() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteCertificateLabels.name(), XmlWriter.formatBoolean( getWriteCertificateLabels() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteCertificateSubjectName.name(), XmlWriter.formatBoolean( getWriteCertificateSubjectName() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteDistinguishedName.name(), XmlWriter.formatBoolean( getWriteCertificateDistinguishedName() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteCertificateLocation.name(), XmlWriter.formatBoolean( getWriteCertificateLocation() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteCertificateReason.name(), XmlWriter.formatBoolean( getWriteCertificateReason() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.WriteCertificateDate.name(), XmlWriter.formatBoolean( getWriteCertificateDate() ) );
        XmlWriter.appendProperty( properties, indent, SignatureFormAttribute.TextPosition.name(), XmlWriter.formatInt( getTextPosition() ) );
        // The wrapper tags are printed only when at least one property was appended, so an empty
        // wrapper is never written.
        if( properties.length() > 0 )
        {
            pw.print( indentStr + "<" + XMLTag.SignatureFormProperties.name() + ">\n" );
            pw.print( properties.toString() );
            pw.print( indentStr + "<" + "/" + XMLTag.SignatureFormProperties.name() + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.inet.report.parser.NodeParser parseElement( com.inet.report.parser.XMLTag tag, String name,
            Attributes attributes, Map<String, Object> map ) throws FatalParserException
    {
        if( tag != null )
        {
            switch( tag )
            {
                case BorderProperties:
                case CommonProperties:
                case HyperlinkProperties:
                    return super.parseElement( tag, name, attributes, map );
                case SignatureFormProperties:
                    // Inside SignatureFormProperties, the element name is the attribute name (such
                    // as DivideField) and its "value" attribute carries the setting. An element
                    // without "value" is skipped.
                    String value = attributes.getValue( "value" );
                    if( value != null )
                    {
                        try
                        {
                            // Any failure, such as a non-numeric TextPosition that makes
                            // Integer.parseInt throw, is swallowed here. The affected field keeps
                            // its previous value and parsing continues.
                            setProperty( name, value );                            
                        }
                        catch(Exception e)
                        {
                            //do nothing
                        }
                    }
                    // Returns null because signature properties have no child elements that need a
                    // further parser.
                    return null;
                default:
                    // Nothing todo here
                    break;
            }
            return null;
        }
        else
        {
            XMLTag tagType = XMLTag.getValueOf( name );
            switch( tagType )
            {
                default:
                    // Nothing todo here
                    break;
            }
            return null;
        }
    }
    
    /**
     * The constant names are the XML element names. writeProperties writes them and setProperty
     * finds them by valueOf, so renaming a constant stops saved reports from loading that flag.
     * WriteDistinguishedName is the XML name for the writeCertificateDistinguishedName flag.
     */
    public enum SignatureFormAttribute
    {
        DefaultAttribute,
        DivideField,
        WriteCertificateLabels,
        ShowSubjectName,
        WriteCertificateSubjectName,
        WriteDistinguishedName,
        WriteCertificateLocation,
        WriteCertificateReason,
        WriteCertificateDate,
        TextPosition
    }
    
    private void setProperty( String property, String value )
    {
        // DefaultAttribute is the fallback when valueOf rejects an unknown name, so unrecognized
        // properties fall through to the default branch and are ignored.
        SignatureFormAttribute propertyType = SignatureFormAttribute.DefaultAttribute;
        try
        {
            propertyType = SignatureFormAttribute.valueOf( property );
        }
        catch( IllegalArgumentException e )
        {
            // nothing todo
        }
        switch( propertyType )
        {
            case DivideField:
                // Boolean.valueOf(String) gives true only for "true" in any letter case; every
                // other text, including "1" or "yes", sets false.
                divideField = Boolean.valueOf( value );
                break;
            case ShowSubjectName:
                showSubjectName = Boolean.valueOf( value );
                break;
            case WriteCertificateSubjectName:
                writeCertificateSubjectName = Boolean.valueOf( value );
                break;
            case WriteDistinguishedName:
                writeCertificateDistinguishedName = Boolean.valueOf( value );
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
                // This goes through setTextPosition so parsed values are normalized too: "0"
                // stores 0, while "5" or "-2" stores 1.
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
    public boolean getDivideField()
    {
        return divideField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getShowSubjectName()
    {
        return showSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextPosition()
    {
        return textPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateDate()
    {
        return writeCertificateDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateDistinguishedName()
    {
        return writeCertificateDistinguishedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateLabels()
    {
        return writeCertificateLabels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateLocation()
    {
        return writeCertificateLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateReason()
    {
        return writeCertificateReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWriteCertificateSubjectName()
    {
        return writeCertificateSubjectName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDivideField( boolean set )
    {
        divideField = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowSubjectName( boolean set )
    {
        showSubjectName = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextPosition( int textPosition )
    {
        // every value other than 0 is stored as 1
        this.textPosition = 1;
        // The field is first set to 1 and overwritten only for 0, so getTextPosition and the XML
        // output only ever carry 0 or 1.
        if( textPosition == 0 )
        {
            this.textPosition = textPosition;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateDate( boolean set )
    {
        writeCertificateDate = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateDistinguishedName( boolean set )
    {
        writeCertificateDistinguishedName = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateLabels( boolean set )
    {
        writeCertificateLabels = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateLocation( boolean set )
    {
        writeCertificateLocation = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateReason( boolean set )
    {
        writeCertificateReason = set;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWriteCertificateSubjectName( boolean set )
    {
        writeCertificateSubjectName = set;
    }

    private void initLabels()
    {
        signedByText = Msg.getMsg( reportEngine.locale, "ExportSignSignedby" );
        // The reason, location and date labels get a trailing space so their values can follow
        // directly, while the signed-by label is stored exactly as the message text.
        reasonText = Msg.getMsg( reportEngine.locale, "ExportSignReason" ) + " ";
        locationText = Msg.getMsg( reportEngine.locale, "ExportSignLocation" ) + " ";
        signDateText = Msg.getMsg( reportEngine.locale, "ExportSignSignDate" ) + " ";
    }

    /**
     * Null until init reads an X.509 certificate. An empty string means the subject name was null
     * or no CN attribute was found.
     */
    String getCommonName()
    {
        return commonName;
    }

    /**
     * Holds the RFC 2253 subject string from the last init with an X.509 certificate, and is null
     * before that.
     */
    String getSubjectName()
    {
        return subjectName;
    }

    String getLocation()
    {
        return location;
    }

    String getReason()
    {
        return reason;
    }

    String getSignedByText()
    {
        return signedByText;
    }

    String getReasonText()
    {
        return reasonText;
    }

    String getLocationText()
    {
        return locationText;
    }

    String getSignDateText()
    {
        return signDateText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, because the form contains no sub components.
        return null;
    }

}
