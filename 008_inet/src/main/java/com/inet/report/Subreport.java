package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeNameHelper;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElement;
import com.inet.report.parser.XmlNodeHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class Subreport extends AbstractFontElement implements SubreportProperties, TextProperties, ReferenceHolder {

    /**
     * The report context that contains this element.
     */
    ReportContext2 engineRef = null;
    ReportContext2 cachedEngine = null;
    FormulaField onDemandLinkLabel = null;
    FormulaField onDemandTabLabel = null;

    /**
     * The id of the referenced subreport engine.
     */
    int reportId;
    boolean onDemand; // whether this subreport is on demand

    SubreportLink[] subreportLinks;

    transient int transientValue;

    private int glyphOrientation = 0;
    private int textRotation;
    private FormulaField glyphOrientationFormula = null;
    private FormulaField textRotationFormula = null;

    /**
     * These defaults decide which properties the writers leave out.
     */
    private static final TypedValueMap defaultProperties = new TypedValueMap(); // default props
    static {
        defaultProperties.put( commonDefaults );
        defaultProperties.put( 1004, Boolean.TRUE );
        defaultProperties.put( 1069, new Integer( 1 ) );
        defaultProperties.put( 1070, new Integer( 1 ) );
        defaultProperties.put( 1071, new Integer( 1 ) );
        defaultProperties.put( 1072, new Integer( 1 ) );
    }

    transient boolean transientFlag = false;

    /**
     * If 1, the next written id tag references the subreport engine by its identity hash code.
     */
    private int copyIdMode = 0;

    /**
     * Creates a new Subreport.
     *
     * @param parent the parent of the object
     * @param parentSection the section the object belongs to
     * @param initProperties Flag, if initial properties were set
     */
    Subreport( ReportContext2 parent, Section parentSection, boolean initProperties ) {
        // The element is created with type code 39.
        super( 39, parent, parentSection );
        if( initProperties ) {
            // When initProperties is set, new subreports wrap words and get padding of 1 on each
            // side, which matches the padding defaults registered in defaultProperties.
            wordWrap = true;
            leftPadding = 1;
            rightPadding = 1;
            topPadding = 1;
            bottomPadding = 1;
        }
        // engineRef is the context whose subEngines are searched by getEngine.
        engineRef = parent;
    }

    /**
     * Creates a copy of this element and its subreport engine as UTF-8 encoded XML.
     */
    @Override
    public Object copy() throws ReportException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are encoded as UTF-8; the returned Object is a byte array.
            OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
            PrintWriter pimw = new PrintWriter( writer );
            writeXML( pimw, 0 );
            // Unlike copyXML2, this writes the full sub engine after the element, so the bytes are
            // self-contained.
            XmlWriteHelper.writeEngine( pimw, getEngine() );
            pimw.flush();
            return out.toByteArray();
        } catch( IOException ex ) {
            throw new ReportWrapperException( ex );
        }
    }

    /**
     * This method will write the element and its sub elements into the XML stream and store only
     * references to external subreports. The XML can than be parsed only in a special method that
     * can handle this XML format.
     *
     * @return an copy of a element internaly as XML format
     * @throws ReportException an exception if something was wrong writing the XML structure
     */
    @Override
    public Object copyXML2() throws ReportException {
        try {
            // This must be set before writeXMLWithCopy. The id tag consumes it, and the finally
            // block resets it even if writing fails.
            copyIdMode = 1;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter( out, "UTF8" );
            PrintWriter pimw = new PrintWriter( writer );
            writeXMLWithCopy( pimw, 0 );
            pimw.flush();
            Engine engine = getEngine();
            // The engine is stored under its engine id after the XML is written. The XML carries
            // only a reference to the engine, not its content.
            NodeNameHelper.storeCopy( engine, engine.context.engineId );
            return out.toByteArray();
        } catch( IOException ex ) {
            throw new ReportWrapperException( ex );
        } finally {
            copyIdMode = 0;
        }
    }

    /**
     * Returns the engine of the referenced subreport.
     *
     * @return the referenced sub report, or null if it is not found.
     */
    @Override
    public Engine getEngine() {
        // The lookup result is cached and reused until cachedEngine is reset. If no sub engine of
        // engineRef has an id equal to reportId, the lookup is repeated on every call and null is
        // returned. If several match, the last one wins.
        if( cachedEngine == null ) {
            ReportContext2 root = engineRef;
            // Only the direct subEngines of engineRef are searched.
            for( int i = 0; i < root.subEngines.size(); i++ ) {
                ReportContext2 eng = (ReportContext2)root.subEngines.get( i );
                if( eng.engineId == reportId ) {
                    cachedEngine = eng;
                }
            }
        }
        if( cachedEngine == null ) {
            return null;
        }
        return cachedEngine.getEngine();
    }

    /**
     * Creates and returns a new link object and adds it to this subreport.
     *
     * @param mainField MainReport field
     * @param subField SubReport field
     * @return the new SubreportLink
     */
    public SubreportLink addSubreportLink(Field mainField, Field subField ) throws ReportException {
        return addSubreportLink( mainField, subField, true );
    }

    /**
     * Creates and returns a new link object and adds it to this subreport.
     *
     * @param mainField MainReport field
     * @param subField SubReport field
     * @param autoSelect passed on as the second argument when setting the main field
     * @return the new SubreportLink
     */
    public SubreportLink addSubreportLink(Field mainField, Field subField, boolean autoSelect ) throws ReportException {
        SubreportLink link = new SubreportLink( this );
        link.setMainField( mainField, autoSelect );
        link.setSubField( subField );
        appendSubreportLink( link );
        return link;
    }

    /**
     * The array grows by exactly one per link, so adding n links costs O(n²) copying. A null array
     * is treated the same as an empty one.
     */
    private void appendSubreportLink(SubreportLink link ) {
        if( subreportLinks == null || subreportLinks.length == 0 ) {
            subreportLinks = new SubreportLink[1];
            subreportLinks[0] = link;
        } else {
            SubreportLink[] temp = new SubreportLink[subreportLinks.length + 1];
            System.arraycopy( subreportLinks, 0, temp, 0, subreportLinks.length );
            temp[subreportLinks.length] = link;
            subreportLinks = temp;
        }
    }

    /**
     * Removes a subreport link from the object. All needed references will be removed.
     *
     * @param index the zero based linke index
     */
    public void removeSubreportLink(int index ) {
        // An out-of-range index is ignored silently. A null array throws NullPointerException
        // here, because the check reads its length.
        if( index < 0 || index >= subreportLinks.length ) {
            return;
        }

        SubreportLink old = subreportLinks[index];
        // The removed link's references are released before it is dropped from the array.
        old.resetReferences();

        SubreportLink[] temp = new SubreportLink[subreportLinks.length - 1];
        System.arraycopy( subreportLinks, 0, temp, 0, index );
        // This copies the tail after index one slot left. For example, with length 4 and index 1,
        // elements 2 and 3 move into slots 1 and 2.
        System.arraycopy( subreportLinks, index + 1, temp, index, temp.length - index );
        subreportLinks = temp;
    }

    /**
     * Returns a subreport link object by the given index.
     *
     * @param index the zero based linke index
     * @return the link object
     */
    public SubreportLink getSubreportLink(int index ) {
        // Throws if subreportLinks is null or the index is out of range.
        return subreportLinks[index];
    }

    /**
     * Returns the number of subreport links.
     *
     * @return The number of subreport links.
     */
    public int getSubreportLinkCount() {
        // Gives 0 if no link was ever added or parsed.
        return subreportLinks == null ? 0 : subreportLinks.length;
    }

    void writeSubreportLinks(PrintWriter pimw, int indent ) {
        if( subreportLinks == null ) {
            return;
        }
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        pimw.print( indentStr + "<" + "SubreportLinks" + XmlWriteHelper.attribute( "count", XmlWriteHelper.formatInt( subreportLinks.length ) ) + ">\n" );
        for( int i = 0; i < subreportLinks.length; i++ ) {
            subreportLinks[i].writeXml( pimw, indent );
        }
        pimw.print( indentStr + "<" + "/" + "SubreportLinks" + ">\n" );
    }

    void writeSubreportLinksIfAny(PrintWriter pimw, int indent ) {
        // Unlike writeSubreportLinks, an empty array writes nothing.
        if( subreportLinks != null && subreportLinks.length > 0 ) {
            String indentStr = BaseUtils.getIndent( indent );
            indent++;
            pimw.print( indentStr + "<" + "SubreportLinks" + ">\n" );
            for( int i = 0; i < subreportLinks.length; i++ ) {
                subreportLinks[i].writeTaggedXml( pimw, indent );
            }
            pimw.print( indentStr + "<" + "/" + "SubreportLinks" + ">\n" );
        }
    }

    /**
     * Sets the on demand flag. If no description is set yet, the report title of the subreport
     * or, if there is none, its report file is used.
     *
     * @param onDemand Flag if sub report is on demand
     */
    public void setOnDemand(boolean onDemand ) {
        // The title and URL lookup dereferences getEngine(), so this throws NullPointerException
        // when no sub engine matches reportId, even if only the flag changes.
        if( description == null ) {
            description = getEngine().context.summaryInfo.getReportTitle();
            if( description == null ) {
                description = getEngine().context.reportUrl.getFile();
            }
        }
        this.onDemand = onDemand;
    }

    /**
     * Returns the value for the property 'on demand'.
     *
     * @return Flag is Sub-report is on demand.
     */
    public boolean getOnDemand() {
        return isOnDemand();
    }

    /**
     * Returns the value for the property 'on demand'.
     *
     * @return Flag is Sub-report is on demand.
     */
    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Sets the Subreport on demand link label text.
     *
     * @param label Text for Subreport on demand tree link
     */
    public void setOnDemandLinkLabel(String label ) {
        if( onDemandLinkLabel == null ) {
            try {
                // The first call creates a formula field named with reportId appended, so each
                // subreport gets its own name. Failures are only logged, and the label stays null.
                onDemandLinkLabel =
                    preparePropertyFormula( engineRef.getEngine().getFields().addFormulaField( "on demand link label" + reportId, label,
                        3 ), 1200, "on demand link label" );
            } catch( Exception e ) {
                // no action possible
                BaseUtils.logError( e );
            }
        } else {
            // Later calls replace the formula text but keep the value type that was there before,
            // because setFormula could change it.
            int type = onDemandLinkLabel.valueType;
            onDemandLinkLabel.setFormula( label );
            onDemandLinkLabel.valueType = type;
        }
    }

    /**
     * Sets the Subreport on demand link formula.
     *
     * @param field FormulaField for Subreport on demand tree link
     */
    public void setOnDemandLinkLabel(FormulaField field ) {
        // The previous formula is released before the new one is prepared, which also replaces it.
        FormulaField.release( onDemandLinkLabel );
        onDemandLinkLabel = preparePropertyFormula( field, 1200, "on demand link label" );
    }

    /**
     * Gets the Subreport on demand link formula.
     *
     * @return label FormulaField formula of Subreport on demand tree link
     */
    public FormulaField getOnDemandLinkLabel() {
        return onDemandLinkLabel;
    }

    /**
     * Sets the Subreport on demand tab label text.
     *
     * @param label Text for Subreport on demand tab
     */
    public void setOnDemandTabLabel(String label ) {
        if( onDemandTabLabel == null ) {
            try {
                // Same scheme as the link label, using property id 1084 instead of 1200.
                onDemandTabLabel =
                    preparePropertyFormula( engineRef.getEngine().getFields().addFormulaField( "on demand tab label" + reportId, label,
                        3 ), 1084, "on demand tab label" );
            } catch( Exception e ) {
                // no action possible
                BaseUtils.logError( e );
            }
        } else {
            // The value type is kept across the formula update.
            int type = onDemandTabLabel.valueType;
            onDemandTabLabel.setFormula( label );
            onDemandTabLabel.valueType = type;
        }
    }

    /**
     * Sets the Subreport on demand tab formula.
     *
     * @param field FormulaField for Subreport on demand tab
     */
    public void setOnDemandTabLabel(FormulaField field ) {
        FormulaField.release( onDemandTabLabel );
        onDemandTabLabel = preparePropertyFormula( field, 1084, "on demand tab label" );
    }

    /**
     * Gets the Subreport on demand tab formula.
     *
     * @return label FormulaField formula of Subreport on demand tab
     */
    public FormulaField getOnDemandTabLabel() {
        return onDemandTabLabel;
    }

    /**
     * Registers the property ids of the subreport.
     *
     * @param ids the map to fill
     */
    static void registerPropertyIds( StringIntMap ids ) {
        ids.put( "subreportField", 4127 );
        ids.put( "subreportFieldType", 41271 );
    }

    /**
     * Returns the list with the properties of this elements which his using cross reference
     * elements. This method used to update the reference or rename the fields on rename of the
     * reference element or parameter field in formulas.
     *
     * @return List of Properties with references
     */
    @Override
    public List getPropertyFormulas() {
        // Both labels are added to the list from the super class so that renames also reach them.
        List list = super.getPropertyFormulas();
        if( onDemandLinkLabel != null ) {
            list.add( onDemandLinkLabel );
        }
        if( onDemandTabLabel != null ) {
            list.add( onDemandTabLabel );
        }
        return list;
    }

    /**
     * Writes the properties of the subreport.
     *
     * @param pimw Printwriter
     * @param indent indent
     */
    void writeSubreportProperties(PrintWriter pimw, int indent ) {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        StringBuffer members = new StringBuffer();
        // Properties equal to the defaults are left out. If nothing is left, the
        // SubreportProperties element is omitted entirely.
        if( !defaultProperties.equalsBoolean( 1083, onDemand ) ) {
            XmlWriteHelper.appendProperty( members, indent, "on demand", XmlWriteHelper.formatBoolean( onDemand ) );
        }
        if( !defaultProperties.equalsInt( 1085, reportId ) ) {
            XmlWriteHelper.appendProperty( members, indent, "report id", XmlWriteHelper.formatInt( reportId ) );
        }
        if( onDemandLinkLabel != null ) {
            onDemandLinkLabel.writeProperty( members, indent, "on demand link label" );
        }
        if( onDemandTabLabel != null ) {
            onDemandTabLabel.writeProperty( members, indent, "on demand tab label" );
        }

        if( members.length() > 0 ) {
            pimw.print( indentStr + "<" + "SubreportProperties" + ">\n" );
            pimw.print( members.toString() );
            pimw.print( indentStr + "<" + "/" + "SubreportProperties" + ">\n" );
        }
    }

    /**
     * Writes the properties of the subreport as tags. In copy mode the id tag also references the
     * subreport engine by its identity hash code instead of writing the engine itself.
     *
     * @param pimw Printwriter
     * @param indent indent
     */
    void writeSubreportPropertiesWithId(PrintWriter pimw, int indent ) {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        StringBuffer members = new StringBuffer();
        // copyIdMode is cleared before the tag is written, so only the first id tag written after
        // copyXML2 sets the mode carries the copy reference.
        if( copyIdMode == 1 ) {
            copyIdMode = 0;
            // The identity hash code of the sub engine is the key under which copyXML2 stores the
            // engine copy. Parsing the "copy" attribute later looks the file up by the same
            // number.
            int copyId = System.identityHashCode( getEngine() );
            members.append( indentStr + "<" );
            members.append( Tags.Id.name() );
            XmlWriteHelper.appendAttribute( members, "value", String.valueOf( reportId ) );
            XmlWriteHelper.appendAttribute( members, "copy", String.valueOf( copyId ) );
            members.append( "/>\n" );
        } else {
            // Outside copy mode the id is always written as a tag, so the SubreportProperties
            // block is never empty here.
            XmlWriteHelper.appendTag( members, indent, Tags.Id.name(), XmlWriteHelper.formatInt( reportId ) );
        }
        if( !defaultProperties.equalsBoolean( 1083, onDemand ) ) {
            XmlWriteHelper.appendTag( members, indent, Tags.OnDemand.name(), XmlWriteHelper.formatBoolean( onDemand ) );
        }
        if( onDemandLinkLabel != null ) {
            onDemandLinkLabel.writePropertyTagged( members, indent, "on demand link label" );
        }
        if( onDemandTabLabel != null ) {
            onDemandTabLabel.writePropertyTagged( members, indent, "on demand tab label" );
        }

        if( members.length() > 0 ) {
            pimw.print( indentStr + "<" + "SubreportProperties" + ">\n" );
            pimw.print( members.toString() );
            pimw.print( indentStr + "<" + "/" + "SubreportProperties" + ">\n" );
        }
    }

    /**
     * Applies a property of the subreport.
     *
     * @param property Property key
     * @param value Property value
     */
    void applyProperty( int property, String value ) {
        switch( property ) {
            case 1083:
                // Any text other than a case-insensitive "true" results in false.
                onDemand = Boolean.valueOf( value ).booleanValue();
                break;
            case 1085:
                // A non-numeric value throws NumberFormatException.
                reportId = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Writes the XML defintion an object.
     *
     * @param pimw printwriter
     * @param indent indent
     */
    @Override
    void writeXML(PrintWriter pimw, int indent ) throws ReportException {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        pimw.print( indentStr + "<" + "Element" + XmlWriteHelper.attribute( "type", getTypeAsString() ) + getXmlAttributes()
            + ">\n" );
        writeCommonProperties( pimw, indent, defaultProperties );
        writeBorderProperties( pimw, indent, defaultProperties );
        // The write order matters: subreport properties come before the links, and the description
        // text comes last.
        writeSubreportProperties( pimw, indent );
        writeSubreportLinks( pimw, indent );
        writeFontProperties( pimw, indent );
        TextPropertiesUtils.writeTextProperties( this, pimw, indent );
        // The description is written as the element text. When it is parsed back, parseText
        // applies it as the sub engine's report title, not as the description.
        if( description != null ) {
            pimw.print( indentStr + XmlWriteHelper.encodeText( description ) + "\n" );
        }
        pimw.print( indentStr + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Writes the XML defintion of an sub report element in which the referenced sub engine is not
     * part of writing it. Only the id of the subreport is written.
     *
     * @param pimw printwriter
     * @param indent indent
     * @throws ReportException exceptions from formula fields
     */
    @Override
    void writeXMLWithCopy(PrintWriter pimw, int indent ) throws ReportException {
        String indentStr = BaseUtils.getIndent( indent );
        indent++;
        pimw.print( indentStr + "<" + "Element" + XmlWriteHelper.attribute( "type", getTypeAsString() ) + getXmlAttributes()
            + ">\n" );
        writeCommonPropertiesTagged( pimw, indent, defaultProperties );
        writeBorderPropertiesTagged( pimw, indent, defaultProperties );
        writeSubreportPropertiesWithId( pimw, indent );
        writeSubreportLinksIfAny( pimw, indent );
        writeFontPropertiesTagged( pimw, indent );
        TextPropertiesUtils.writeTextPropertiesTagged( this, pimw, indent );
        if( description != null ) {
            pimw.print( indentStr + XmlWriteHelper.encodeText( description ) + "\n" );
        }
        pimw.print( indentStr + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    void applyFormulaField( FormulaField field ) {
        // The property id stored in referenceHolders decides which setter receives the formula.
        // Any id not listed falls through to the super class.
        switch( field.referenceHolders ) {
            case 1009:
                setTextRotationFormula( field );
                break;
            case 1084:
                setOnDemandTabLabel( field );
                break;
            case 1110:
                setGlyphOrientationFormula( field );
                break;
            case 1200:
                setOnDemandLinkLabel( field );
                break;
            default:
                super.applyFormulaField( field );
                break;
        }
    }

    /**
     * Sets the references to all dependant objects. This method will be called after all elements
     * will be loaded. Until the children can use the references to the parent.
     */
    @Override
    public final void setReferences() {
        super.setReferences();

        // The link array is null until a link is added or parsed, so it is checked here.
        if( subreportLinks != null ) {
            for( int i = 0; i < subreportLinks.length; i++ ) {
                subreportLinks[i].setReferences();
            }
        }
    }

    /**
     * Removes the references to all dependant objects. This method will be called on delete of an
     * element. Before the report will remove the link to the parent and will than remove all
     * references too.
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

    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    public void setGlyphOrientation(int glyphOrientation ) {
        // The check runs against validationContext before the value is stored, so an invalid value
        // never overwrites the old one.
        TextPropertiesUtils.checkGlyphOrientation( validationContext, glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    public void setGlyphOrientationFormula(FormulaField formula ) {
        glyphOrientationFormula = formula;
    }

    public FormulaField getGlyphOrientationFormula() {
        return glyphOrientationFormula;
    }

    /**
     * Set the text rotation.
     *
     * @param rotation the text rotation
     */
    @Override
    public void setTextRotation(int rotation ) {
        // The rotation is validated before it is stored.
        TextPropertiesUtils.checkTextRotation( validationContext, rotation );
        textRotation = rotation;
    }

    /**
     * Get the text rotation.
     *
     * @return text rotation
     */
    @Override
    public int getTextRotation() {
        return textRotation;
    }

    public FormulaField getTextRotationFormula() {
        return textRotationFormula;
    }

    public void setTextRotationFormula(FormulaField formula ) {
        this.textRotationFormula = formula;
    }

    /**
     * Tag names of the subreport properties.
     */
    enum Tags {
        /**
         * Node for id of the report.
         */
        Id,
        /**
         * Node for OnDemand flag
         */
        OnDemand,
        /**
         * a formula field
         */
        PropertyFormula,
    }

    /**
     * Creates a node parser for the given element
     *
     * @param element element
     * @param name tag name
     * @param attributes attributes
     * @param context a element context
     *
     * @return a NodeParser
     *
     * @throws ElementParseException if the element could not parsed
     */
    @Override
    public NodeParser parseElement(ReportElement element, String name, Attributes attributes, Map context )
    throws ElementParseException {
        NodeParser parser = null;
        // A null element yields no parser.
        if( element != null ) {
            /* common, border, hyperlink and font properties are parsed by the super class */
            switch( element ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                    parser = super.parseElement( element, name, attributes, context );
                    break;
                // The switch breaks only for the common, border, hyperlink, font and text groups.
                // Those reach the PropertyFormula and text-property handling below, and every
                // other case returns early.
                case TextProperties:
                    // the text property tags are parsed below
                    break;
                case SubreportProperties:
                    return parseSubreportTag( element, name, attributes, context );
                case SubreportLinks:
                    // Only SubreportLink tags create a link. The link is appended while it is
                    // being parsed and acts as the parser for its own children.
                    if( ReportElement.SubreportLink.name().equals( name ) ) {
                        parser = new SubreportLink( this );
                        appendSubreportLink( (SubreportLink)parser );
                    }
                    return parser;
                default:
                    return parser;
            }
            // In the groups that fall through, a PropertyFormula goes to the super class. Any
            // other tag name is treated as a text property, even within the font group, and this
            // replaces the parser the super class returned.
            if( name.equals( ReportElement.PropertyFormula.name() ) ) {
                if( element == ReportElement.TextProperties ) {
                    parser = super.parseElement( element, name, attributes, context );
                }
            } else {
                TextPropertiesUtils.parseTextProperty( this, name, attributes );
            }
        }
        return parser;
    }

    /**
     * Parse the text for the element.
     *
     * @param text text
     * @param context a context (map)
     *
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
     */
    @Override
    public void parseText(String text, Map context ) {
        // the text is used as the report title of the subreport
        try {
            // This throws NullPointerException if the sub engine has not been resolved yet. A
            // ReportException is only logged.
            getEngine().setReportTitle( text );
        } catch( ReportException ex ) {
            BaseUtils.logError( ex );
        }
    }

    /**
     * Parse the ending of the element.
     *
     * @param element the description of the tag
     * @param name the name of the tag
     * @param context a context (map)
     *
     */
    @Override
    public void parseEndElement(ReportElement element, String name, Map context ) throws ElementParseException {
        // nothing special here
    }

    /**
     * Parse the Subreport properties.
     *
     * @param element the general name of the tag
     * @param name the name of the tag
     * @param attrs the attributes as a map
     * @param context a context (map)
     *
     */
    private NodeParser parseSubreportTag(ReportElement element, String name, Attributes attrs, Map context )
    throws ElementParseException {
        if( Tags.Id.name().equals( name ) ) {
            String idStr = attrs.getValue( "value" );
            try {
                // A non-numeric or missing value throws NumberFormatException here, which neither
                // catch clause below handles, so it escapes from the parser.
                int id = Integer.valueOf( idStr );
                Engine subEngine = getEngine();
                // is this a request to read via the copy mode?
                String copy = attrs.getValue( "copy" );
                // Copy mode reads the subreport from the file stored under the identity hash code
                // written by writeSubreportPropertiesWithId. It uses a fresh handler whose context
                // holds only the reader and the copied sub id.
                if( copy != null ) {
                    // read the copied report data
                    URL url = NodeNameHelper.getCopyFile( Integer.parseInt( copy ) ).toURI().toURL();
                    RFReader reader = new RFReader( url );
                    reader.initSummaryInfo( subEngine.getSummaryInfo(), id );
                    byte[] data = reader.getContent( id );
                    // use a clean xml parser!
                    XmlNodeHandler xnh = XmlNodeHandler.create();
                    xnh.getContextMap().put( "KEY_RF_READER", reader );
                    xnh.getContextMap().put( "KEY_COPY_SUB_ID", new Integer( id ) );
                    xnh.parseDocument( subEngine, ReportElement.Report, data );
                } else {
                    // In normal mode the sub engine takes the id from the document, and this
                    // element's reportId is set to match. Because getEngine was called before
                    // this, cachedEngine keeps the engine it already resolved.
                    subEngine.context.engineId = id;
                    this.reportId = id;
                    // now get us the RFReader
                    RFReader reader = (RFReader)context.get( "KEY_RF_READER" );
                    reader.initSummaryInfo( subEngine.getSummaryInfo(), id );
                    byte[] data = reader.getContent( id );
                    // parse with a copy of the own context map
                    HashMap<Object, Object> context2 = new HashMap( context );
                    XmlNodeHandler xnh = new XmlNodeHandler( context2 );
                    xnh.parseDocument( subEngine, ReportElement.Report, data );
                }
            } catch( ReportException ex ) {
                throw new ElementParseException( name, attrs, ex.getMessage(), ex.messageId );

            } catch( IOException ex ) {
                throw new ElementParseException( name, attrs, ex.getMessage(), 0 );
            }
        } else if( Tags.OnDemand.name().equals( name ) ) {
            onDemand = Boolean.valueOf( attrs.getValue( "value" ) ).booleanValue();
        } else if( Tags.PropertyFormula.name().equals( name ) ) {
            // The context is passed as null, so the super class parses the formula without the
            // outer parse context. A formula whose propertyType matches neither label is still
            // returned as the parser but is not assigned.
            FormulaField ff = (FormulaField)super.parseElement( element, name, attrs, null );
            if( ff != null ) {
                String propertyType = attrs.getValue( "propertyType" );
                if( "on demand link label".equals( propertyType ) ) {
                    setOnDemandLinkLabel( ff );
                } else if( "on demand tab label".equals( propertyType ) ) {
                    setOnDemandTabLabel( ff );
                }
            } else {
                return null;
            }
            return ff;
        }
        return null;
    }

}
