/*
 * Represents a signature form in a report. The form holds its own child elements (boxes, lines,
 * texts, pictures, field elements, Java beans and database pictures), plus the subject name,
 * issuer name and validity dates read from the signing certificate. Every child operation is
 * forwarded to a FormElementContainer built in the constructor. writeElement serializes the form
 * as an Element tag: first the common, border, hyperlink and form properties, then the children.
 * parseElement reads that layout back. It creates children from top-level Element tags and sends
 * property groups either to the superclass or to setProperty.
 */
package com.inet.report;

import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.AttributeIds;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.xml.sax.Attributes;

public class SignatureForm extends Element implements SimpleElementContainer {
    
    /**
     * Names of the tags inside the SignatureFormProperties block. setProperty maps a tag name
     * through valueOf, and DefaultAttribute stands for any name that is not a member, so such tags
     * are ignored.
     */
    public enum SignatureFormProps 
    {
        DefaultAttribute,
        
        SubjectName,
        ScaleFont
    }
    
    /**
     * Holds the child elements. It is set once in the constructor and never replaced, so every
     * container method below works on the same instance.
     */
    private SimpleElementContainer elementContainer; 
    
    /**
     * Set only by loadCertificateInfo. Unlike subjectName it is not written by writeProperties, so
     * a form read back from XML keeps it null until the certificate is loaded again.
     */
    private String issuerName;
    private String subjectName;
    /**
     * Validity window of the certificate. Both dates are set together with the names by
     * loadCertificateInfo and are not part of the XML output.
     */
    private Date notBefore, notAfter; 
    
    /**
     * Written as the ScaleFont property and restored through setProperty; it starts as false.
     */
    private boolean scalableFont;
    
    SignatureForm(Engine engineState, Section section) {
        // 70: element type of the signature form
        super(70, engineState.getEngineState(), section);
        
        // Built before any child can be added, because all add, get and remove methods depend on
        // this container being present.
        elementContainer = new FormElementContainer(engineState.getEngineState(), section, this);
    }
    
    /**
     * Load data from signing certificate. It must be available.
     */
    void loadCertificateInfo()
    {        
        // The certificate comes from a factory registered on RDC. Without one there is nothing to
        // read, so the call fails with IllegalStateException instead of leaving the names empty.
        CertificateInfoFactory f = RDC.getCertificateFactory();
        if (f == null) {
            throw new IllegalStateException("signature parameters are not defined: please define ceritifate info factory");
        }
        
        // The certificate is looked up for this form's engine. A certificate that is not X.509
        // leaves all four fields unchanged.
        Certificate cInf = f.getCertificateInfo( getEngine() ).getCertificate();
        
        if (cInf instanceof X509Certificate) {
            X509Certificate xcert = (X509Certificate)cInf;
            
            javax.security.auth.x500.X500Principal sub = xcert.getSubjectX500Principal(); 
            javax.security.auth.x500.X500Principal isuer = xcert.getIssuerX500Principal(); 
            
            notBefore = xcert.getNotBefore(); 
            notAfter = xcert.getNotAfter(); 
            // X500Principal.getName() returns the distinguished name in RFC 2253 form, for example
            // CN=Signer,O=Example,C=US.
            subjectName = sub.getName(); 
            issuerName = isuer.getName();
        }
    }
    
    /*
    * XML METHODS
    */
    
    @Override
    void writeHeader(PrintWriter w, int no) throws ReportException {
        // nothing to do   
    }  
    
    @Override
    void writeElement(PrintWriter w, int no) {
        // write opening element tag
        String ns = BaseUtils.getIndent(no);
        // The type attribute holds the ElementTypes name. parseElement turns this kind of value
        // back into a child type with ElementTypes.valueOf.
        w.print(ns + '<' + "Element" + XmlWriter.attribute("type", Element.ElementTypes.SignatureForm.name()) + getTagAttributes() + ">\n");
        // Everything inside the tag is indented one level deeper than the tag itself.
        no ++;    
        
        writeCommonProperties(w, no, Element.DEFAULT_VALUES);
        writeBorderProperties(w, no, Element.DEFAULT_VALUES);
        writeHyperlinkProperties(w, no); 
        
        // Form properties come after the inherited property groups and before the children.
        // parseElement recognizes each group by its tag name.
        writeProperties(w, no);
        writeChildElements(w, no);
        
        w.print(ns + '<' + "/" + "Element" + ">\n");
    }

    /**
     * Writes the properties of the signature form.
     */
     final void writeProperties(PrintWriter w, int no) 
    {
        // write property otions 
        String ns = BaseUtils.getIndent(no);
        no ++;      
        
        // Properties are collected into a buffer first, so the wrapper tag is printed only if at
        // least one property was appended.
        StringBuffer sb = new StringBuffer();
        
        // Only the subject name and font scaling are saved; the issuer and the dates come from the
        // certificate.
        XmlWriter.appendProperty(sb, no, SignatureFormProps.SubjectName.name(), subjectName);    
        XmlWriter.appendProperty(sb, no, SignatureFormProps.ScaleFont.name(), XmlWriter.formatBoolean(scalableFont));
        
        // if any subelement available print out properties       
        if (sb.length() > 0) {
            // The wrapper tag uses the caller's indent, while the properties inside it use the
            // next level.
            w.print(ns + '<' + ReportElement.SignatureFormProperties.name() + ">\n");
            w.print(sb.toString());
            w.print(ns + '<' + "/" + ReportElement.SignatureFormProperties.name() + ">\n");
        }
    }
    
    /**
     * Write the elements in the form. All supported elements must be included here
     */
    void writeChildElements( PrintWriter writer, int level )
    {
        BaseUtils.getIndent( level);
        // The array comes from the container; null entries are skipped.
        Element[] elements = getElements();
        for (Element child : elements) {
            if (child != null) {
                try {
                    // Each case number is paired with the class the child is cast to. Children of
                    // any other type are not written. An exception from one child is caught, so
                    // the remaining children are still written.
                    switch (child.elementType) {
                    case 38:
                        ((Box) child).writeElement(writer, level + 1);
                        break;
                    case 48:
                        ((DatabasePicture) child).writeElement(writer, level + 1);
                        break;
                    case 36:
                        ((FieldElement) child).writeElement(writer, level + 1);
                        break;
                    case 37:
                        ((Line) child).setEndSection(null);
                        ((Line) child).writeElement(writer, level + 1);
                        break;
                    case 68:
                        ((JavaBean) child).writeElement(writer, level + 1);
                        break;
                    case 46:
                        ((Picture) child).writeElement(writer, level + 1);
                        break;
                    case 35:
                        ((Text) child).writeElement(writer, level + 1);
                        break;
                    default:
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Parse the XML tags that handle signature form attributes, x,y, width, height.
     * 
     * @return the parsed child element or null
     */
    @Override
    public NodeParser parseElement( ReportElement group, String name, Attributes attrs, Map section ) throws ElementParseException 
    {
        // A null group means the tag sits directly inside this form's Element tag, which is where
        // child elements appear. A non-null group names the property block the tag belongs to.
        if (group == null) {
            ReportElement elementType = ReportElement.fromName( name );
            
            switch (elementType) {
                case Element: { // parse Element attributes {x, y, width, height}
                    Element newEl = null;
                    // Without a type attribute no child is created and the method returns null.
                    String value = attrs.getValue( "type" );
                    //set element attributes
                    if (value != null) {
                        // Bounds come back as {x, y, width, height}. For example, x=120, y=60,
                        // width=2000, height=400 gives a[0]=120, a[1]=60, a[2]=2000 and a[3]=400.
                        int[] a = AttributeIds.readBounds( attrs );
                        if (AttributeIds.checkBounds( a ) == false) {
                            return null; // parser fails on Attributes
                        }
                        // An unknown type name keeps the default type; the failure is logged only
                        // in debug mode.
                        Element.ElementTypes etype = Element.ElementTypes.defaultElementType;
                        try {
                            etype = Element.ElementTypes.valueOf( value );
                            
                        } catch ( IllegalArgumentException ex ) {
                            if ( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "\t IllegalArgumentException SignatureForm>>>  group: "+ group+"  tag: "+ name +"   Element type: "+value );
                            }                                    
                        }         
                        // A ReportException from any add call leaves newEl null, so the method
                        // returns null for that tag.
                        try {
                            switch (etype) {
                            case Text: 
                                newEl = addText( a[ 0 ], a[ 1 ], a[ 2 ], a[ 3 ] );
                                break;
                            case Line: 
                                // A height of at most maxLineHeight is read as a horizontal line
                                // of width a[2]. A taller one becomes a vertical line of height
                                // a[3], and the width is dropped.
                                if (a[ 3 ] <= maxLineHeight) { 
                                    newEl = addHorizontalLine( a[ 0 ], a[ 1 ], a[ 2 ] );
                                } else {
                                    newEl = addVerticalLine( a[ 0 ], a[ 1 ], a[ 3 ] ); 
                                }
                                break;
                            case Picture: 
                                // The picture is created from a blank transparent ARGB image of
                                // a[2] by a[3] pixels.
                                BufferedImage image = new BufferedImage( a[ 2 ], a[ 3 ], BufferedImage.TYPE_INT_ARGB );       
                                newEl = addPicture( a[ 0 ], a[ 1 ], a[ 2 ], a[ 3 ], image);
                                int pid = ((Picture) newEl).embeddingId;;
                                String pattern = "embedding "+ pid; // remove the picture in the embedded picture list
                                report.getEmbeddedPictures().remove( pattern );
                                break;
                            case Box: 
                                newEl = addBox( a[ 0 ], a[ 1 ], a[ 2 ], a[ 3 ] );
                                // Box-specific attributes on the same tag are applied after the
                                // box is created.
                                AttributeIds.applyAttributes( newEl, attrs );                                 
                                break;
                            case JavaBean:
                                newEl = addJavaBean( attrs.getValue("classname"), a[0], a[1], a[2], a[3] );
                                // paintToImage is optional; Boolean.valueOf gives true only for
                                // "true" in any letter case.
                                value = attrs.getValue("paintToImage");
                                if ( value != null )
                                    ((JavaBean)newEl).setPaintToImage( Boolean.valueOf(value) );
                                break;
                            case FieldElement:
                                // The referenced field is resolved against the report before the
                                // element is built, and afterParsing runs once the element exists.
                                Field field = Fields.readFieldReference( attrs, report );
                                newEl = addFieldElement( field, a[0], a[1], a[2], a[3]  );
                                ((FieldElement)newEl).afterParsing();
                                break;
                            case BlobField:
                                // The database picture is created without a database field.
                                newEl = addDatabasePicture( null, a[0], a[1], a[2], a[3]);
                                break;
                            default:
                                break;
                            }
                        } catch ( ReportException ex ) {
                            if ( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "\t ReportException SignatureForm>>>  group: "+ group+"  tag: "+ name +"   Element type: "+value );
                            }            
                        }
                        if ( newEl != null ) {
                            // The new child is returned as the parser for the tags nested inside
                            // its Element tag.
                            return newEl;
                        }
                    }
                } break;
                default: {
                }
            }
            return null;
        } else {
        // now sub elements of Element and their attriubotes
        switch (group) {       
            case BorderProperties:
            case HyperlinkProperties:
            // The inherited property groups are parsed by Element itself.
            case CommonProperties: {
                // let the parent class parse the attributes
                return super.parseElement( group, name, attrs, section );
            } 
            case SignatureFormProperties: {
                 // Each property tag carries its value in a value attribute. Tags without it, and
                 // values that setProperty cannot apply, are ignored.
                 String value = attrs.getValue( "value" );
                 if (value != null) {
                     try {
                         setProperty( name, value );
                     } catch (Exception ex) {
                     }
                 }
                // Property tags have no nested content, so no child parser is returned.
                return null;    
            }
            default : return null;
        }
    }
    }
    

    private void setProperty(String name, String value)
    {
        SignatureFormProps p = SignatureFormProps.DefaultAttribute;

        try {
            p = SignatureFormProps.valueOf( name );
         } catch (IllegalArgumentException e) { 
            // not an enumeration Item
        }
        switch (p) {
            case ScaleFont:
                // Boolean.valueOf gives true for "true" in any letter case; anything else,
                // including null, gives false.
                scalableFont = Boolean.valueOf(value);
                break;
            case SubjectName:
                // Replaces any name read from the certificate, until loadCertificateInfo runs
                // again.
                subjectName = value;
                break;
            case DefaultAttribute:
            default:
                break;
        }
    }
    
    @Override
    public void parseEndElement( ReportElement group, String name, Map section) throws ElementParseException 
    {
        if (ReportElement.Element.name().equals( name )) {
            
        }
    }

    /**
     * Every container method below goes through this accessor.
     */
    SimpleElementContainer getElementContainer() {
        return elementContainer;
    }
    
    /**
     * @return the issuerName
     */
    public String getIssuerName() {
        // Null until loadCertificateInfo reads an X.509 certificate.
        return issuerName;
    }

    /**
     * @return the subjectName
     */
    public String getSubjectName() {
        // Either read from the certificate or restored from the SubjectName property while
        // parsing.
        return subjectName;
    }
    
    /*
    * CONTAINER METHODS
    */
    
    @Override
    public Box addBox(int x, int y, int width, int height) throws ReportException {
        // Each container method forwards its arguments unchanged to the FormElementContainer, so
        // that class's rules and exceptions apply.
        return getElementContainer().addBox(x, y, width, height);
    }

    @Override
    public DatabasePicture addDatabasePicture(Field database, int x, int y, int width, int height) {
        return getElementContainer().addDatabasePicture(database, x, y, width, height);
    }

    @Override
    public FieldElement addFieldElement(Field field, int x, int y, int width, int height) throws ReportException {
        return getElementContainer().addFieldElement(field, x, y, width, height);
    }

    @Override
    public Line addHorizontalLine(int x, int y, int width) {
        return getElementContainer().addHorizontalLine(x, y, width);
    }

    @Override
    public JavaBean addJavaBean(String className, int x, int y, int width, int height) throws ReportException {
        return getElementContainer().addJavaBean(className, x, y, width, height);
    }

    @Override
    public Picture addPicture(int x, int y, int width, int height, BufferedImage image) throws ReportException {
        return getElementContainer().addPicture(x, y, width, height, image);
    }

    @Override
    public Picture addPicture(int x, int y, int width, int height, String filename) throws ReportException {
        return getElementContainer().addPicture(x, y, width, height, filename);
    }

    @Override
    public Picture addPicture(int x, int y, int width, int height, byte[] array) throws ReportException {
        return getElementContainer().addPicture(x, y, width, height, array);
    }

    @Override
    public Picture addPicture(int x, int y, int width, int height, File file) throws ReportException {
        return getElementContainer().addPicture(x, y, width, height, file);
    }

    @Override
    public Picture addPicture(int x, int y, int width, int height, int[] rgb) throws ReportException {
        return getElementContainer().addPicture(x, y, width, height, rgb);
    }

    @Override
    public Text addText(int x, int y, int width, int height) throws IllegalArgumentException {
        return getElementContainer().addText(x, y, width, height);
    }

    @Override
    public Line addVerticalLine(int x, int y, int height) {
        return getElementContainer().addVerticalLine(x, y, height);
    }

    @Override
    public Element[] getElements() {
        return getElementContainer().getElements();
    }

    @Override
    public Vector getElementsV() {
        return getElementContainer().getElementsV();
    }

    @Override
    public Element getReportElement(int index) {
        return getElementContainer().getReportElement(index);
    }

    @Override
    public int getReportElementsCount() {
        return getElementContainer().getReportElementsCount();
    }

    @Override
    public void remove(Element re) {
        getElementContainer().remove(re);
    }
    
    /**
     * 
     * @param b whether the font of the signature form is scaled
     * 
     */
    public void setScalableFont( boolean b ) 
    {
        // Takes effect on the next write, as the ScaleFont property.
        scalableFont = b;
    }
    
    /**
     * 
     * @return true if the font of the signature form is scaled
     * 
     */
    boolean isScalableFont() {
        return scalableFont;
    }

}
