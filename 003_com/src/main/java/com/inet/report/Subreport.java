package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.CopyStore;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;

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
 * A Subreport consists of a whole added report.
 */
public class Subreport extends AbstractFontElement
                       implements ReferenceHolder, SubreportProperties, TextProperties {

	private static final long serialVersionUID = 5651273162968888994L;

	/**
	 * The report this subreport will be saved within.
	 */
	ReportRenderer owner;

	/**
	 * The report this subreport contains.
	 */
	ReportRenderer ownerEngineHolder;

	FormulaField onDemandLinkLabelField;

	FormulaField onDemandTabLabelField;

	/**
	 * The id of the subreport.
	 */
	int subreportId;

	boolean onDemand;

	SubreportLink[] subreportLinks;

	transient int parseDepth;

	private int glyphOrientation = 0;

	private int textRotation;

	private FormulaField glyphOrientationFormula;

	private FormulaField textRotationFormula;

    private static final PropertyMap propertyFlags = new PropertyMap();

	static
    {
        propertyFlags.put(commonDefaults);
        propertyFlags.put(1004, Boolean.TRUE);
        propertyFlags.put(1069, new Integer(1));
        propertyFlags.put(1070, new Integer(1));
        propertyFlags.put(1071, new Integer(1));
        propertyFlags.put(1072, new Integer(1));
    }
    transient boolean needsRefresh;
    // COPY_STATE while copy() writes this element
    private int state = NONE_STATE;

	static final String KEY_COPY_SUB_ID = "KEY_COPY_SUB_ID";

    private static final int NONE_STATE = 0;

    private static final int COPY_STATE = 1;

	/**
	 * Creates a subreport within the given ReportRenderer. If setDefaults is true some
	 * properties will be set to default values.
	 */
	Subreport( ReportRenderer owner, Section section, boolean setDefaults ) {
		super( 39, owner, section );
		if( setDefaults ) {
			canGrow = true;
			leftLineStyle = 1;
			rightLineStyle = 1;
			topLineStyle = 1;
			bottomLineStyle = 1;
		}
		this.owner = owner;
	}

    @Override
    public Object copy() throws ReportException {
        try {
            // Set before writeElement so writeSubreportProperties adds the "copy" attribute to the
            // Id element; the finally block resets it even if writing fails.
            state = COPY_STATE;
            //first we create copy of sub report.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter w = new OutputStreamWriter(baos, "UTF8");
            PrintWriter pw = new PrintWriter(w);
            writeElement(pw, 0);
            pw.flush();
            // The engine is stored under its report id so that parsing the copied bytes can read
            // the subreport content back through CopyStore.
            Engine engine = getEngine();
            //Engine should be in copy store.
            CopyStore.store(engine, engine.reportContext.id);
            byte[] content = baos.toByteArray();
            return content;
        } catch (IOException e) {
            throw new ReportIOException(e);
        } finally {
            state = NONE_STATE;
        }
    }
	/**
	 * Returns the report this subreport contains.
	 */
	@Override
	public Engine getEngine() {
		// The renderer is looked up lazily by subreportId among the owner's subreport renderers
		// and cached; if several share the id, the last one wins. Returns null when none matches.
		if ( ownerEngineHolder == null ) {
			List<ReportRenderer> subRenderers = owner.subreportRenderers;
			for( int i=0; i<subRenderers.size(); i++ ) {
				ReportRenderer rd = subRenderers.get(i);
				if( rd.id == subreportId ) {
					ownerEngineHolder = rd;
				}
			}
		}
		if ( ownerEngineHolder == null ) {
			return null;
		} else {
			return ownerEngineHolder.getEngine();
		}
	}

	/**
	 * Add a subreport link where a field from the main report is linked with a field in the
	 * subreport.
	 * @throws ReportException
	 */
	public SubreportLink addSubreportLink( Field mainField, Field subField ) throws ReportException {
		return addSubreportLink( mainField, subField, true );
	}

	/**
	 * Add a subreport link where a field from the main report is linked with a field in the
	 * subreport.
	 * @throws ReportException
	 */
	public SubreportLink addSubreportLink( Field mainField, Field subField, boolean ordered ) throws ReportException {
		SubreportLink link = new SubreportLink( this );
		link.setMainField( mainField, ordered );
		link.setSubField( subField );
		appendSubreportLink( link );
		return link;
	}

	private void appendSubreportLink( SubreportLink link ) {
		// An empty or null array is replaced by a one element array; otherwise the array grows by
		// exactly one per link, for example 2 links become a new array of 3.
		if (subreportLinks == null || subreportLinks.length == 0) {
			subreportLinks = new SubreportLink[1];
			subreportLinks[0] = link;
		} else {
			SubreportLink[] newLinks = new SubreportLink[subreportLinks.length + 1];
			System.arraycopy( subreportLinks, 0, newLinks, 0, subreportLinks.length );
			newLinks[subreportLinks.length] = link;
			subreportLinks = newLinks;
		}
	}

	/**
	 * Removes the subreport link at the given index.
	 */
	public void removeSubreportLink( int index ) {
        // An out of range index is ignored. subreportLinks must not be null here, since its length
        // is read before any check.
        if ( index < 0 || index >= subreportLinks.length ) {
            return;
        }
        SubreportLink link = subreportLinks[index];
		// The link's references and prompt field are cleared before it is dropped from the array,
		// so it no longer points at this element.
		link.resetReferences();
        link.setPromptField( null );
		SubreportLink[] newLinks = new SubreportLink[subreportLinks.length - 1];
		System.arraycopy( subreportLinks, 0, newLinks, 0, index );
		// Elements after the index shift left by one; for 4 links and index 1, links 2 and 3 are
		// copied to positions 1 and 2.
		System.arraycopy( subreportLinks, index+1, newLinks, index, newLinks.length-index );
		subreportLinks = newLinks;
	}

	/**
	 * @param index the number of the link
	 * @return the subreport link at the given zero based index
	 */
	public SubreportLink getSubreportLink( int index ) {
		return subreportLinks[index];
	}

	/**
	 * @return the number of subreport links
	 */
	public int getSubreportLinkCount() {
		return subreportLinks == null ? 0 : subreportLinks.length;
	}

	private void writeSubreportLinks( PrintWriter pw, int i ) {
		// Nothing is written when there are no links or the array was never created.
		if( subreportLinks != null && subreportLinks.length > 0 ) {
			String space = BaseUtils.getSpaces( i );
			String t = ReportElementType.SubreportLinks.name();
			i++;
			pw.print( space + "<" + t + ">\n" );
			for( int j=0; j<subreportLinks.length; j++ ) {
				subreportLinks[j].writeXml( pw, i );
			}
			pw.print( space + "<" + "/" + t + ">\n" );
		}
	}

	/**
	 * Set the subreport to be evaluated on demand, rather than solely from pre-loaded
	 * data.
	 */
	public void setOnDemand( boolean onDemand ) {
		this.onDemand = onDemand;
	}

	/**
	 * returns true if the subreport is evaluated on demand, rather than solely from pre-loaded
	 * data.
	 */
	public boolean isOnDemand() {
		return onDemand;
	}

	/**
	 * Set the on-demand link label property as a String formula.
	 */
	public void setOnDemandLinkLabel( String label ) {
		// The first call creates a formula field named after the label and subreportId; later
		// calls only change the formula text and keep the previous value type.
		if( onDemandLinkLabelField == null ) {
			FormulaField field = owner.getFields().addFormulaField(
				"on demand link label" + subreportId, label, 3 );
			onDemandLinkLabelField = initPropertyFormula( field, 1200, "on demand link label" );
		} else {
			// setFormula may change valueType, so it is saved and restored around the call.
			int vtype = onDemandLinkLabelField.valueType;
			onDemandLinkLabelField.setFormula( label );
			onDemandLinkLabelField.valueType = vtype;
		}
	}

	/**
	 * Set the on-demand link label property as a formula.
	 */
	public void setOnDemandLinkLabel( FormulaField formulaField ) {
		// The previous formula is cleared before the new one is bound to property token 1200.
		FormulaField.clearFormula( onDemandLinkLabelField );
		onDemandLinkLabelField = initPropertyFormula( formulaField, 1200, "on demand link label" );
	}

	/**
	 * Returns the on-demand link label formula.
	 */
	public FormulaField getOnDemandLinkLabel() {
		return onDemandLinkLabelField;
	}

	/**
	 * Set the on-demand tab label property as a String formula.
	 */
	public void setOnDemandTabLabel( String label ) {
		if( onDemandTabLabelField == null ) {
			FormulaField f = owner.getFields().addFormulaField(
				"on demand tab label" + subreportId, label, 3 );
			onDemandTabLabelField = initPropertyFormula( f, 1084, "on demand tab label" );
		} else {
			int vtype = onDemandTabLabelField.valueType;
			onDemandTabLabelField.setFormula( label );
			onDemandTabLabelField.valueType = vtype;
		}
	}

	/**
	 * Set the on-demand tab label property as a formula.
	 */
	public void setOnDemandTabLabel( FormulaField formulaField ) {
		// The previous formula is cleared before the new one is bound to property token 1084.
		FormulaField.clearFormula( onDemandTabLabelField );
		onDemandTabLabelField = initPropertyFormula( formulaField, 1084, "on demand tab label" );
	}

	/**
	 * Returns the on-demand tab label formula.
	 */
	public FormulaField getOnDemandTabLabel() {
		return onDemandTabLabelField;
	}

	static void registerPropertyNames( StringIntMap map ) {
		map.put( "subreportField", 4127 );
		map.put( "subreportFieldType", 41271 );
	}

	/**
	 * Returns all property formulas of this element, including the on-demand labels.
	 */
	@Override
	public List getPropertyFormulas() {
		List formulas = super.getPropertyFormulas();
		if( onDemandLinkLabelField != null ) {
			formulas.add( onDemandLinkLabelField );
		}
		if( onDemandTabLabelField != null ) {
			formulas.add( onDemandTabLabelField );
		}
		return formulas;
	}

    /**
     * Writes subreport properties to pw.
     * While copy() is running the Id element also gets a "copy" attribute with the
     * identity hash code of the subreport engine.
     * 
     * @param pw PrintWriter for building xml
     * @param indentLevel size white spaces
     */
	void writeSubreportProperties( PrintWriter pw, int indentLevel ) {
		String margin = BaseUtils.getSpaces( indentLevel );
		indentLevel++;
		StringBuffer sb = new StringBuffer();
        // The flag is cleared on first use, so only the outermost Id written during copy() carries
        // the "copy" attribute; nested subreports written by the same pass get a plain Id element.
        if (state == COPY_STATE) {
            state = NONE_STATE;
            // The identity hash of the engine becomes the "copy" attribute value that
            // parseSubreportProperty passes to CopyStore.getFile.
            int id = System.identityHashCode(getEngine());
            sb.append(margin + "<");
            sb.append(SubreportProperty.Id.name());
            ReportXmlWriter.appendAttribute(sb, "value", String.valueOf(subreportId));
            ReportXmlWriter.appendAttribute(sb, "copy", String.valueOf(id));
            sb.append("/>\n");
        } else {
            ReportXmlWriter.appendValueElement(sb, indentLevel, SubreportProperty.Id.name(), ReportXmlWriter.intToString(subreportId));
        }
		// OnDemand is only written when it differs from the default in propertyFlags for token
		// 1083.
		if( !propertyFlags.matchesBoolean( 1083, onDemand ) ) {
			ReportXmlWriter.appendValueElement( sb, indentLevel, SubreportProperty.OnDemand.name(), ReportXmlWriter.booleanToString( onDemand ) );
		}
		if( onDemandLinkLabelField != null ) {
			onDemandLinkLabelField.saveProperty( sb, indentLevel, "on demand link label" );
		}
		if( onDemandTabLabelField != null ) {
			onDemandTabLabelField.saveProperty( sb, indentLevel, "on demand tab label" );
		}
		// The SubreportProperties wrapper is only written when at least one child element was
		// produced.
		if( sb.length() > 0 ) {
			String subElementName = ReportElementType.SubreportProperties.name();
			pw.print( margin + "<" + subElementName + ">\n" );
			pw.print( sb.toString() );
			pw.print( margin + "<" + "/" + subElementName + ">\n" );
		}
	}

    /**
     * Only tokens 1083 and 1085 are handled; other tokens are ignored. A non numeric id throws
     * NumberFormatException.
     */
    void setSubreportProperty( int tokenId, String value ) {
		switch( tokenId ){
			case 1083:
				onDemand = Boolean.valueOf( value ).booleanValue();
			break;
			case 1085:
				subreportId = Integer.parseInt( value );
			break;
		}
	}

	@Override
	void writeElement( PrintWriter pw, int indentLevel ) {
		String margin = BaseUtils.getSpaces( indentLevel );
		indentLevel++;
		String subElementName = "Element";
		// The write order of the property groups matches the element types handled by parseElement
		// when the XML is read back.
		pw.print( margin + "<" + subElementName + ReportXmlWriter.attribute( "type", getTypeAsString() ) + additionalAttributes() + ">\n" );
        writeCommonProperties( pw, indentLevel, propertyFlags );
		writeBorderProperties( pw, indentLevel, propertyFlags );
		writeSubreportProperties( pw, indentLevel );
		writeSubreportLinks( pw, indentLevel );
		writeFontProperties( pw, indentLevel );
		ElementHelper.writeTextProperties( this, pw, indentLevel );
		// The element text is stored as CDATA; parseText reads it back as the title of the
		// subreport engine.
		if( text != null ) {
			pw.print( margin + ReportXmlWriter.toCDataText( text ) + "\n" );
		}
		pw.print( margin + "<" + "/" + subElementName + ">\n" );
	}

	@Override
	void applyFormulaProperty( FormulaField f ) {
		// The on-demand labels and the two text formulas are kept by this class; other property
		// tokens go to the superclass.
		switch( f.propertyToken ){
            case 1200:
				setOnDemandLinkLabel( f );
			break;
            case 1084:
				setOnDemandTabLabel( f );
			break;
			case 1110:
				setGlyphOrientationFormula( f );
			break;
			case 1009:
				setTextRotationFormula( f );
			break;
			default:
				super.applyFormulaProperty( f );
		}
	}

	/**
	 * Set the owner of this object in the linked objects.
	 */
    @Override
	public final void setReferences() {
		super.setReferences();
		if( subreportLinks != null ) {
			for( int i = 0; i<subreportLinks.length; i++ ) {
				subreportLinks[i].setReferences();
			}
		}
	}

	/**
	 * Reset the owner of this object in the linked objects.
	 */
    @Override
	public final void resetReferences() {
		super.resetReferences();
		if( subreportLinks != null ) {
			for( int i = 0; i<subreportLinks.length; i++ ) {
				subreportLinks[i].resetReferences();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#getGlyphOrientation()
	 */
	public int getGlyphOrientation() {
		return glyphOrientation;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#setGlyphOrientation(int)
	 */
	public void setGlyphOrientation( int orientation ) {
		ElementHelper.checkGlyphOrientation( orientation );
		this.glyphOrientation = orientation;
	}

    /* (non-Javadoc)
	 * @see com.inet.report.TextProperties#setGlyphOrientationFormula(com.inet.report.FormulaField)
	 */
	public void setGlyphOrientationFormula( FormulaField f ) {
		this.glyphOrientationFormula = f;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#getGlyphOrientationFormula()
	 */
	public FormulaField getGlyphOrientationFormula() {
		return glyphOrientationFormula;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#setTextRotation(int)
	 */
	public void setTextRotation( int rotation ){
		ElementHelper.checkTextRotation( rotation );
		this.textRotation = rotation;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#getTextRotation()
	 */
	public int getTextRotation(){
		return textRotation;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#getTextRotationFormula()
	 */
	public FormulaField getTextRotationFormula(){
		return textRotationFormula;
	}

	/* (non-Javadoc)
	 * @see com.inet.report.TextProperties#setTextRotationFormula(com.inet.report.FormulaField)
	 */
	public void setTextRotationFormula( FormulaField f ) {
		this.textRotationFormula = f;
	}
    
	static enum SubreportProperty
    {
	    Id ,OnDemand, PropertyFormula
	}

    // CHECKSTYLE:OFF
    @Override
	public NodeParser parseElement(ReportElementType parent, String localName, Attributes attributes, Map<String, Object> context)
                throws FatalParserException {
        NodeParser parser = null;
        if (parent != null) {
            switch (parent) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                    // Common, border, hyperlink and font children are parsed by the superclass
                    // only.
                    parser = super.parseElement(parent, localName, attributes, context);
                    break;
                case TextProperties:
                    // PropertyFormula children are handed to the superclass; any other child is
                    // treated as a text property of this element.
                    if (localName.equals(ReportElementType.PropertyFormula.name())) {
                        parser = super.parseElement(parent, localName, attributes, context);
                    } else {
                        ElementHelper.parseTextProperty(this, localName, attributes);
                    }
                    break;
                case SubreportProperties:
                    return parseSubreportProperty(parent, localName, attributes, context);
                case SubreportLinks:
                    // Each SubreportLink child creates a link appended in document order, and the
                    // link itself parses its own children.
                    if (ReportElementType.SubreportLink.name().equals(localName)) {
                        SubreportLink subLink = new SubreportLink(this);
                        appendSubreportLink(subLink);
                        parser = subLink;
                    }
                    break;
                default:
                    break;
            }
        }
        return parser;
	}
    // CHECKSTYLE:ON

	@Override
	public void parseText( String text, Map<String, Object> context ) {
		try {
			// getEngine can return null here if no subreport renderer matches subreportId yet.
			getEngine().setReportTitle( text );
		} catch( ReportException re ) {
			BaseUtils.printStackTrace( re );
		}
	}

	@Override
	public void parseEndElement( ReportElementType localName, String uri, Map<String, Object> context ) throws FatalParserException {
	}

    /**
     * Parses a child element of SubreportProperties. An Id element with a "copy" attribute
     * loads the subreport from the copy store, otherwise from the RFReader of the context.
     * 
     * @throws FatalParserException
     */
    private NodeParser parseSubreportProperty(ReportElementType elementType, String localName, Attributes attributes, Map<String, Object> context)
            throws FatalParserException {
        NodeParser parser = null;
        if (SubreportProperty.Id.name().equals(localName)) {
            String value = attributes.getValue("value");
            try {
                int id = Integer.valueOf(value);
                Engine engine = getEngine();
                // the "copy" attribute is written by copy()
                String copy = attributes.getValue("copy");
                // A "copy" attribute marks XML produced by copy(); the content is read from the
                // copy store file instead of the reader of the current parse.
                if (copy != null) {
                    // Integer.parseInt throws NumberFormatException for a malformed value, which
                    // is not converted into a FatalParserException.
                    int copyId = Integer.parseInt(copy);
                    File inputFile = CopyStore.getFile(copyId);
                    URL url = inputFile.toURI().toURL();
                    final RFReader rdr = new RFReader(url);
                    rdr.initSummaryInfo(engine.getSummaryInfo(), id);
                    engine.setMetaProperties(rdr.readMetaProperties(id));
                    byte[] content = rdr.getContent(id);
                    //parsing copy with given xml handler
                    ReportXmlHandler xmlhandler = ReportXmlHandler.create();
                    Map<String, Object> map = xmlhandler.getContext();
                    map.put("KEY_RF_READER", rdr);
                    // The original subreport id is handed to the new parse under KEY_COPY_SUB_ID;
                    // reportContext.id and subreportId are not changed on this path.
                    map.put(KEY_COPY_SUB_ID, new Integer(id));
                    xmlhandler.parseWith(engine, ReportElementType.Report, content);
                } else {
                    //the engine gets the id of the subreport in the file
                    engine.reportContext.id = id;
                    subreportId = id;
                    //Creating the context to parse the report rtp
                    HashMap<String, Object> newContext = new HashMap<String, Object>(context);
                    // The normal path needs an RFReader under "KEY_RF_READER" in the context; it
                    // is used without a null check.
                    RFReader rdr = (RFReader)context.get("KEY_RF_READER");
                    //we overwrite values in engine.SummaryInfo
                    rdr.initSummaryInfo(engine.getSummaryInfo(), id);
                    engine.setMetaProperties(rdr.readMetaProperties(id));
                    byte[] content = rdr.getContent(id);
                    //At this point we really parse the content of subreport id
                    ReportXmlHandler xmlhandler = new ReportXmlHandler(newContext);
                    xmlhandler.parseWith(engine, ReportElementType.Report, content);
                }
            } catch (ReportException e) {
                // Report and IO errors become FatalParserException; IO errors carry message id 0.
                throw new FatalParserException(localName, attributes, e.getMessage(), e.messageId);
            } catch (IOException e) {
                throw new FatalParserException(localName, attributes, e.getMessage(), 0);
            }
        } else if (SubreportProperty.OnDemand.name().equals(localName)) {
            onDemand = Boolean.valueOf(attributes.getValue("value")).booleanValue();
        } else if (SubreportProperty.PropertyFormula.name().equals(localName)) {
            // A null context is passed to the superclass for the formula; the propertyType
            // attribute then decides which on-demand label it becomes, and other types leave the
            // formula unassigned.
            FormulaField f = (FormulaField)super.parseElement(elementType, localName, attributes, null);
            if (f != null) {
                String propertyType = attributes.getValue("propertyType");
                if ("on demand link label".equals(propertyType)) {
                    setOnDemandLinkLabel(f);
                } else if ("on demand tab label".equals(propertyType)) {
                    setOnDemandTabLabel(f);
                }
                parser = f;
            }
        }
        return parser;
    }
}
