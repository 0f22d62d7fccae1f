package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserContext;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RfFileStore;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Subreports can be used for two kinds of purposes: Subreports can contain a separate list in which all fields are new. Subreports can also show a
 * subset of the records of the main list in a separate list.
 */
@PublicApi
public class Subreport extends AbstractFontElement implements BorderProperties, ReferenceHolder, SubreportProperties, TextProperties {
    // the main report that contains this subreport
    ReportContext mainReport;

    /**
     * The report context of this subreport, looked up lazily by the subreport id
     */
    ReportContext        subreportHost;
    FormulaField         onDemandLinkLabel;
    FormulaField         onDemandTabLabel;
    int                  subreportId;
    boolean              onDemand;
    private boolean      suppressIfBlank;
    SubreportLink[]      subreportLinks;
    transient int        spareInt;
    private int          glyphOrientation    = 0;
    private int          textRotation;
    private FormulaField textRotationFormula;
    private FormulaField glyphOrientationFormula;

    private final static ListHelper propertyTypes = new ListHelper();
    static {
        propertyTypes.put( defaultPropertyTypes );
        propertyTypes.put( 1004, Boolean.TRUE );
        propertyTypes.put( 1069, new Integer( 1 ) );
        propertyTypes.put( 1070, new Integer( 1 ) );
        propertyTypes.put( 1071, new Integer( 1 ) );
        propertyTypes.put( 1072, new Integer( 1 ) );
    }

    transient boolean spareFlag;

    // 1 while the subreport is written for a copy, else 0
    private int state = 0;

    /**
     * Instantiates a new subreport.
     *
     * @param mainReport the corresponding report context
     * @param parentSection the parent section
     * @param defaultProperties if true, then set the default properties
     */
    Subreport( ReportContext mainReport, Section parentSection, boolean defaultProperties ) {
        // Default properties let the subreport grow and give all four borders line style 1.
        super( 39, mainReport, parentSection );
        if( defaultProperties ) {
            canGrow = true;
            leftLineStyle = 1;
            rightLineStyle = 1;
            topLineStyle = 1;
            bottomLineStyle = 1;
        }
        this.mainReport = mainReport;
    }

    /**
     * Copies the state of a subreport into an extra stream.
     *
     * @throws ReportException
     */
    @Override
    public Object copy() throws ReportException {
        try {
            // the subreport id is replaced with the unique engine id in
            // writeProperties(), the current state have to be memorized
            state                          = 1;

            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            OutputStreamWriter tempWriter = new OutputStreamWriter(tempStream, "UTF8");
            PrintWriter writer = new PrintWriter(tempWriter);

            writeElement(writer, 0);
            writer.flush();

            // keep the subreport content retrievable under the engine for pasting
            Engine subEngine = getEngine();
            // The engine is stored here so that parsing the "copy" attribute of the returned bytes
            // can reload the subreport content from RfFileStore.
            RfFileStore.storeEngine(subEngine, subEngine.renderer.id);
            // The result is the UTF-8 XML of this element, not a Subreport instance.
            return tempStream.toByteArray();
        } catch (IOException e) {
            throw new ReportIOException(e);
        } finally {
            state                          = 0;
        }
    }

    /**
     * Returns the linked engine instance of the subreport
     *
     * @return the subreport engine if available or null
     */
    @Override
    public Engine getEngine() {
        // The host context is looked up once and cached. The loop has no break, so if several
        // contexts share the id, the last one wins. If none matches, the field stays null and the
        // lookup is repeated on the next call.
        if (subreportHost == null) { // search for the subreport host
            for (int i = 0; i < mainReport.subreportContexts.size(); i++) {
                ReportContext ctx = mainReport.subreportContexts.get(i);
                if (ctx.id == subreportId) // if the unique subreport id matches
                    subreportHost = ctx;
            }
        }
        // No context with this subreportId exists yet, for example before the Id property has been
        // parsed.
        if (subreportHost == null) {
            return null;
        }
        return subreportHost.getEngine();
    }

    /**
     * Adds a link between a field of the main report and a field of this subreport and generates a prompt.
     *
     * @throws ReportException
     */
    public SubreportLink addSubreportLink( Field mainRptField, Field subRptField ) throws ReportException {
        return addSubreportLink( mainRptField, subRptField, true );
    }

    /**
     * Adds a link between a field of the main report and a field of this subreport.
     *
     * @throws ReportException
     */
    public SubreportLink addSubreportLink( Field mainRptField, Field subRptField, boolean generatePrompt ) throws ReportException {
        SubreportLink link = new SubreportLink( this );
        link.setMainField( mainRptField, generatePrompt );
        link.setSubField( subRptField );
        appendLink( link );
        return link;
    }

    /**
     * append the link to the links array
     *
     * @param link
     */
    private void appendLink( SubreportLink link ) {
        // The array grows by exactly one element on each add, so it always has the same length as
        // the number of links.
        if( subreportLinks == null || subreportLinks.length == 0 ) {
            subreportLinks = new SubreportLink[1];
            subreportLinks[0] = link;
        } else {
            SubreportLink[] links = new SubreportLink[subreportLinks.length + 1];
            System.arraycopy( subreportLinks, 0, links, 0, subreportLinks.length );
            links[subreportLinks.length] = link;
            subreportLinks = links;
        }
    }

    /**
     * Removes the link at the given index; an index out of range is ignored.
     */
    public void removeSubreportLink( int idx ) {
        // Out-of-range indexes are silently ignored.
        if( idx < 0 || idx >= subreportLinks.length ) {
            return;
        }
        SubreportLink link = subreportLinks[idx];
        // References and the prompt of the removed link are released before it is dropped from the
        // array.
        link.resetReferences();
        link.setPromptField( null );
        // The new array is one shorter. For example, with length 3 and idx 1, element 0 is copied
        // first, then the old element 2 moves to index 1, a count of 2 - 1 = 1.
        SubreportLink[] links = new SubreportLink[subreportLinks.length - 1];
        System.arraycopy( subreportLinks, 0, links, 0, idx );
        System.arraycopy( subreportLinks, idx + 1, links, idx, links.length - idx );
        subreportLinks = links;
    }

    /**
     * Returns the link at the given index.
     */
    public SubreportLink getSubreportLink( int idx ) {
        return subreportLinks[idx];
    }

    /**
     * Returns the number of links.
     */
    public int getSubreportLinkCount() {
        // A null array counts as zero links.
        return subreportLinks == null ? 0 : subreportLinks.length;
    }

    /**
     * write all subreport links that are set
     *
     * @param writer
     * @param preWhitespace format number of spaces in front
     */
    private void writeSubreportLinks( PrintWriter writer, int preWhitespace ) {
        // With no links, no SubreportLinks element is written at all.
        if( subreportLinks != null && subreportLinks.length > 0 ) {
            // write only set subreportLinks
            String ws1 = BaseUtils.indent( preWhitespace );
            preWhitespace++;
            writer.print( ws1 + "<" + "SubreportLinks" + ">\n" );

            for( int i1 = 0; i1 < subreportLinks.length; i1++ ) {
                subreportLinks[i1].writeElement( writer, preWhitespace );
            }
            writer.print( ws1 + "<" + "/" + "SubreportLinks" + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDemand( boolean onDemand ) {
        this.onDemand = onDemand;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDemandLinkLabel( String lab ) {
        if( onDemandLinkLabel == null ) {
            // The field name includes subreportId, so labels of different subreports in the same
            // main report get distinct names.
            onDemandLinkLabel = initPropertyFormula( mainReport.getFields().addFormulaField( "on demand link label" + subreportId, lab, 3 ), 1200, "on demand link label" );
        } else {
            // valueType is saved and restored around setFormula, so the label keeps the type it
            // was created with.
            int valueType = onDemandLinkLabel.valueType;
            onDemandLinkLabel.setFormula( lab );
            onDemandLinkLabel.valueType = valueType;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDemandLinkLabel( FormulaField lab ) {
        // The previous formula is disposed before it is replaced, so it does not stay registered
        // with the report.
        FormulaField.dispose( onDemandLinkLabel );
        onDemandLinkLabel = initPropertyFormula( lab, 1200, "on demand link label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getOnDemandLinkLabel() {
        return onDemandLinkLabel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDemandTabLabel( String lab ) {
        if( onDemandTabLabel == null ) {
            onDemandTabLabel = initPropertyFormula( mainReport.getFields().addFormulaField( "on demand tab label" + subreportId, lab, 3 ), 1084, "on demand tab label" );
        } else {
            int valueType = onDemandTabLabel.valueType;
            onDemandTabLabel.setFormula( lab );
            onDemandTabLabel.valueType = valueType;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDemandTabLabel( FormulaField lab ) {
        FormulaField.dispose( onDemandTabLabel );
        onDemandTabLabel = initPropertyFormula( lab, 1084, "on demand tab label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getOnDemandTabLabel() {
        return onDemandTabLabel;
    }

    static void registerPropertyNames( StringIntMap nameToID ) {
        // register the ids of the linked report field properties
        nameToID.put( "subreportField", 4127 );
        nameToID.put( "subreportFieldType", 41271 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Both label formulas are added even if they were never set, so the list may contain null
        // entries.
        List<FormulaField> ff = super.getPropertyFormulas();
        ff.add( getOnDemandLinkLabel() );
        ff.add( getOnDemandTabLabel() );
        return ff;
    }

    /**
     * Writes the Subreport properties
     *
     * @param writer the writer
     * @param preWhitespace format number of spaces in front
     */
    void writeProperties( PrintWriter writer, int preWhitespace ) {
        String ws = BaseUtils.indent( preWhitespace );
        preWhitespace++;
        StringBuilder tempBuf = new StringBuilder();
        // the subreport is copied and the unique engine id is used instead
        if( state == 1 ) {
            state                          = 0;
            // The identity hash of the linked engine is written as the "copy" attribute.
            // parseSubreportProperty() uses this value to look up the stored file when the copy is
            // pasted.
            int sid = System.identityHashCode( getEngine() );
            tempBuf.append( ws + '<' );
            tempBuf.append( SubreportAttribute.Id.name() );
            ReportXmlWriter.appendAttribute( tempBuf, "value", String.valueOf( subreportId ) );
            ReportXmlWriter.appendAttribute( tempBuf, "copy", String.valueOf( sid ) );
            tempBuf.append( "/>\n" );
        } else {
            ReportXmlWriter.appendValueElement( tempBuf, preWhitespace, SubreportAttribute.Id.name(), ReportXmlWriter.toIntString( subreportId ) );
        }

        // onDemand is written only when it differs from its registered default.
        if( !propertyTypes.isDefault( 1083, onDemand ) ) {
            ReportXmlWriter.appendValueElement( tempBuf, preWhitespace, SubreportAttribute.OnDemand.name(), ReportXmlWriter.printBoolean( onDemand ) );
        }
        if( onDemandLinkLabel != null ) {
            onDemandLinkLabel.writePropertyFormula( tempBuf, preWhitespace, "on demand link label" );
        }

        if( onDemandTabLabel != null ) {
            onDemandTabLabel.writePropertyFormula( tempBuf, preWhitespace, "on demand tab label" );
        }

        // suppressIfBlank is written only when true. When the element is missing, parsing leaves
        // it false.
        if( suppressIfBlank ) {
            ReportXmlWriter.appendValueElement( tempBuf, preWhitespace, SubreportAttribute.SuppressIfBlank.name(), ReportXmlWriter.printBoolean( suppressIfBlank ) );
        }

        // The SubreportProperties wrapper is written only if at least one property was appended.
        if( tempBuf.length() > 0 ) {
            // write only when the properties are set
            writer.print( ws + "<" + "SubreportProperties" + ">\n" );
            writer.print( tempBuf.toString() );
            writer.print( ws + "<" + "/" + "SubreportProperties" + ">\n" );
        }
    }

    /**
     * Only the on-demand flag (1083) and the subreport id (1085) are handled. Other ids are
     * ignored.
     */
    void setProperty( int id, String value ) {
        switch( id ) {
            case 1083:
                onDemand = Boolean.valueOf( value ).booleanValue();
                break;
            case 1085:
                subreportId = Integer.parseInt( value );
                break;
        }
    }

    /**
     * Writes this element as XML
     *
     * @param writer the writer
     * @param preWhitespace the amount of whitespace that is used to format the XML
     */
    @Override
    void writeElement( PrintWriter writer, int preWhitespace ) {
        String ws = BaseUtils.indent( preWhitespace );
        preWhitespace++;
        // The child sections are written in a fixed order. The text of the element is written
        // last, as CDATA.
        writer.print( ws + "<" + "Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getElementAttributes() + ">\n" );
        writeCommonProperties( writer, preWhitespace, propertyTypes );
        writeBorderProperties( writer, preWhitespace, propertyTypes );
        writeProperties( writer, preWhitespace );
        writeSubreportLinks( writer, preWhitespace );
        writeFontProperties( writer, preWhitespace );
        ReportElementIo.writeTextProperties( this, writer, preWhitespace );
        if( text != null ) {
            writer.print( ws + ReportXmlWriter.toCDataText( text ) + "\n" );
        }
        writer.print( ws + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    void applyFormulaField( FormulaField ff ) {
        // Formulas are routed by property id to the matching setter. Ids not handled here go to
        // the superclass.
        switch( ff.propertyId ) {
            case 1009:
                setTextRotationFormula( ff );
                break;
            case 1084:
                setOnDemandTabLabel( ff );
                break;
            case 1110:
                setGlyphOrientationFormula( ff );
                break;
            case 1200:
                setOnDemandLinkLabel( ff );
                break;
            default:
                super.applyFormulaField( ff );
                break;
        }
    }

    // ///////////////////////////////////////////////////////
    // R E F E R E N C E S ( S T A R T )
    // ///////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setReferences() {
        super.setReferences();
        if( subreportLinks != null ) {
            for( int i = 0; i < subreportLinks.length; i++ ) {
                subreportLinks[i].setReferences();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resetReferences() {
        super.resetReferences();
        if( subreportLinks != null ) {
            for( int i = 0; i < subreportLinks.length; i++ ) {
                subreportLinks[i].resetReferences();
            }
        }
    }

    // ///////////////////////////////////////////////////////
    // R E F E R E N C E S ( E N D )
    // ///////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlyphOrientation( int orientation ) {
        ReportElementIo.checkGlyphOrientation( orientation );
        this.glyphOrientation = orientation;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setGlyphOrientationFormula( FormulaField ff ) {
        FormulaField.dispose( glyphOrientationFormula );
        glyphOrientationFormula = initPropertyFormula( ff, 1110, "glyph orientation" );
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public FormulaField getGlyphOrientationFormula() {
        return glyphOrientationFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextRotation( int rotation ) {
        ReportElementIo.checkTextRotation( rotation );
        this.textRotation = rotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextRotation() {
        return textRotation;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextRotationFormula( FormulaField ff ) {
        FormulaField.dispose( textRotationFormula );
        textRotationFormula = initPropertyFormula( ff, 1009, "text rotation" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuppressIfBlank() {
        return suppressIfBlank;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSuppressIfBlank( boolean suppressIfBlank ) {
        this.suppressIfBlank = suppressIfBlank;
    }

    // ///////////////////////////////////////////////////////
    // X M L L O A D
    // ///////////////////////////////////////////////////////

    enum SubreportAttribute {
        Id,
        OnDemand,
        PropertyFormula,
        SuppressIfBlank;
    }

    @Override
    public void parseEndElement( XMLTag parent, String elementName, Map<String, Object> parserMap ) throws FatalParserException {
        // nothing
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String elementName, Attributes attributes, Map<String, Object> parserMap ) throws FatalParserException {
        // Elements without a parent tag are not handled by this element.
        if( parent == null ) {
            return null;
        }
        switch( parent ) {
            // start element Report->Subreport
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
            case FontProperties:
                return super.parseElement( parent, elementName, attributes, parserMap );

            // start element Report->[...]->TextProperties
            case TextProperties:
                // Property formulas inside TextProperties go to the common formula parsing. Other
                // text properties are applied directly.
                if( elementName.equals( XMLTag.PropertyFormula.name() ) ) {
                    return super.parseElement( parent, elementName, attributes, parserMap );
                }
                ReportElementIo.parseTextProperty( this, elementName, attributes );
                break;

            // start element Report->[...]->SubreportProperties
            case SubreportProperties:
                return parseSubreportProperty( parent, elementName, attributes, parserMap );

            // start element Report->Subreport->SubreportLinks
            case SubreportLinks:
                if( XMLTag.SubreportLink.name().equals( elementName ) ) {
                    SubreportLink sublink = new SubreportLink( this );
                    // The link is appended before its child elements are read. It is returned as
                    // the node parser that fills it in.
                    appendLink( sublink );
                    return sublink;
                }
                break;

            default:
                break;
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> parserMap ) {
        @SuppressWarnings("hiding")
        Engine engine;
        try {
            // Text content of the element becomes the report title of the linked subreport engine.
            engine = getEngine();
            engine.setReportTitle( text );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Load the report from the XML input stream
     *
     * @param elementName Tag name
     * @param attributes the attributes of the XML node
     * @throws FatalParserException
     */
    private com.inet.report.parser.NodeParser parseSubreportProperty( XMLTag parent, String elementName, Attributes attributes, Map<String, Object> parserMap ) throws FatalParserException {
        SubreportAttribute xmlTag;
        try {
            // Element names that are not SubreportAttribute constants make valueOf throw. They are
            // ignored by returning null.
            xmlTag = SubreportAttribute.valueOf( elementName );
        } catch( Exception e ) {
            return null;
        }
        switch( xmlTag ) {
            case Id:
                String id = attributes.getValue( "value" );
                try {
                    int subReportId = Integer.valueOf( id );
                    Engine reportContext = getEngine();

                    // recursive filling of the subreport from a separate copy input stream
                    String copy = attributes.getValue( "copy" );
                    if( copy != null ) {
                        // Copy branch: the content comes from the stored file, not from the reader
                        // of the current document. It is read with a fresh ParserContext, which
                        // carries its own reader and the id under "KEY_COPY_SUB_ID".
                        File file = RfFileStore.getStoredFile( Integer.parseInt( copy ) );
                        URL url = file.toURI().toURL();
                        RFReader rfReader = new RFReader( url );
                        // Summary info and meta properties are read before the content is parsed,
                        // so they are in place when the nested report is built.
                        rfReader.initSummaryInfo( reportContext.getSummaryInfo(), subReportId );//we initialize summary info for this subreport
                        reportContext.setMetaProperties( rfReader.readMetaProperties( subReportId ) );
                        byte[] subreportData;
                        subreportData = rfReader.getContent( subReportId );
                        ParserContext parserContext2 = ParserContext.create();
                        parserContext2.getParserMap().put( "KEY_RF_READER", rfReader );
                        parserContext2.getParserMap().put( "KEY_COPY_SUB_ID", new Integer( subReportId ) );
                        parserContext2.parse( reportContext, XMLTag.Report, subreportData );
                    } else {
                        // Normal load: the renderer and this element take the id read from the
                        // file. This keeps getEngine() and later writes consistent with the stored
                        // content.
                        reportContext.renderer.id = subReportId;
                        subreportId = subReportId;
                        RFReader rfReader = (RFReader)parserMap.get( "KEY_RF_READER" );
                        rfReader.initSummaryInfo( reportContext.getSummaryInfo(), subReportId );//we initialize summary info for this subreport
                        reportContext.setMetaProperties( rfReader.readMetaProperties( subReportId ) );
                        byte[] subreportData = rfReader.getContent( subReportId );
                        // The parser map is copied so that entries added by the nested parse do
                        // not leak into the map of the outer report.
                        ParserContext parserContext2 = new ParserContext( new HashMap<String, Object>( parserMap ) );
                        parserContext2.parse( reportContext, XMLTag.Report, subreportData );
                    }
                } catch( ReportException e ) {
                    // Report and IO errors abort the whole parse. An IO error carries error code
                    // 0.
                    throw new FatalParserException( elementName, attributes, e.getMessage(), e.getErrorCode() );
                } catch( IOException e ) {
                    throw new FatalParserException( elementName, attributes, e.getMessage(), 0 );
                }
                break;
            case OnDemand:
                onDemand = Boolean.parseBoolean( attributes.getValue( "value" ) );
                break;
            case PropertyFormula:
                // A null parser map is passed here. The formula is returned so that its content is
                // parsed even if the propertyType matches neither label.
                FormulaField formulaField = (FormulaField)super.parseElement( parent, elementName, attributes, null );
                if( formulaField != null ) {
                    String propertyType = attributes.getValue( "propertyType" );
                    if( "on demand link label".equals( propertyType ) ) {
                        setOnDemandLinkLabel( formulaField );
                    } else if( "on demand tab label".equals( propertyType ) ) {
                        setOnDemandTabLabel( formulaField );
                    }
                    return formulaField;
                }
                break;
            case SuppressIfBlank:
                suppressIfBlank = Boolean.parseBoolean( attributes.getValue( "value" ) );
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
