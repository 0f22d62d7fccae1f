package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.AttributeIds;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A column definition as part of a CrossTab object. A column definition is either 
 * information, displayed in a cell in the column header (a Text), or it is part of
 * the grouping hierarchy of columns. In the latter case the column holds a 
 * FieldElement whose field is a GroupField with its own Group.
 */
public class CrossTabColumn extends Element {      
       
    Engine engine = null;
   
    /** The FieldElement of a group column. */
    FieldElement fieldElement;
    
    /** The Text object of an information column. This text is display in the column header. */
    Text textElement;
    
    // Optional settings for the column
    boolean suppressSubTotal;
    boolean suppressGroupLabel;
  
    private FormulaField suppressSubTotalFormula;
    private FormulaField suppressGroupLabelFormula;

    /** Additional insets at the left side */ 
    int leftInset = 0;
    /** Additional insets at the right side */ 
    int rightInset = 0;
    /** Additional insets at the top */ 
    int topInset = 0;
    /** Additional insets at the bottom */ 
    int bottomInset = 0;
	
	HashMap groupMap;
	
	Element[] elements ;

	/**
	 * Creates a new Element
	 * @param rc The ReportContext2 this element belongs to
	 * @param section The section this element belongs to
	 */
	CrossTabColumn(ReportContext2 rc, Section section) {
        super(52, rc, section);       
    }	
	
	/** 
	 * creates a FieldElement for a specified field. The FieldElement shows a GroupField 
	 * of a new summary group for the field.
	 * 
	 * @param x x location of Element
	 * @param y y location of Element
	 * @param width width of Element
	 * @param height height of Element
	 * @param field Field to display
	 * @return FieldElement for field
	 */
	FieldElement createFieldElement( int x, int y, int width, int height, Field field ) {
		// The column's own field is set before the field element is built, so the column and its
		// field element refer to the same source field.
		setField( field ); 
        fieldName = field.name;
        
        FieldElement e = new FieldElement( reportContext, section );
		e.elementKind = 1;
		e.x = x;
		e.y = y;
		e.width = width;
		e.height = height;
        fieldElement = e;
        fieldElement.parent = this;
        // The parent must already be a CrossTab here; a column without a CrossTab parent fails
        // with a ClassCastException.
        fieldElement.addPropertyChangeListener( ((CrossTab) parent).propertyListener );
        fieldElement.addVetoableChangeListener( ((CrossTab) parent).vetoListener );
        
        // create group of type summary for calculation
        Group group = new Group( field, engine, 2 );
        EngineState engineState = engine.engineState;
        GroupField gf = new GroupField( engineState, group );
        e.setField( gf ); 
        // The content field is now the GroupField set just above, so its group gets a label field
        // of its own.
        e.contentField.groupNumber = 1;
        e.contentField.getGroup().labelField = new GroupField( reportContext, group ); 
        return e;
    }
	
    /**
     * Creates a Text object for this element.
     * @param x x location of Element
     * @param y y location of Element
     * @param width width of Element
     * @param height height of Element
     * @return The new Text object
     */
	Text createTextElement( int x, int y, int width, int height ) {
		Text t = new Text( reportContext, section );
		t.elementKind = 1;
        // A new Text starts with no paragraphs, not null, so later code can loop over it.
        t.paragraphs = new Paragraph[0];     
        t.x = x;
        t.y = y; 
        t.width = width;
        t.height = height;
        textElement = t;
        textElement.parent = this;
        textElement.addPropertyChangeListener( ((CrossTab) parent).propertyListener );
        textElement.addVetoableChangeListener( ((CrossTab) parent).vetoListener );
        return t;
    }
	
	/**
	 * Returns the Text object for this element.
	 * @return The Text object for this element.
	 */
	public Text getTextElement() {
		return textElement;
	}

	/**
	 * Returns the FieldElement object for this element.
	 * @return The FieldElement object for this element.
	 */
	public Element getFieldElement() {
		// The field element is refreshed before it is returned so callers see its current state.
		if( fieldElement != null ) fieldElement.refresh();
		return fieldElement;
	}
	
    /**
     * Returns the group for a FieldElement or null if the column display textual information
     * @return The group for a FieldElement or null if the column display textual information
     */
    public Group getGroup() {
        if (fieldElement == null) return null;
        if (fieldElement.contentField == null) return null;
        return fieldElement.contentField.getGroup();
    }

    /**
     * Has no effect for a CrossTabColumn.
     * @param nx Not used 
     */
    @Override
    public void setX(int nx) {
        // the position is not changeable
    }
	
	/**
	 * Has no effect for a CrossTabColumn.
	 * @param y Not used
	 */
	@Override
	public void setY(int y) {
        // the position is not changeable
	}
        
    /**
     * Returns the SuppressSubTotal property value
     * @return The SuppressSubTotal property value
     */    
    public boolean getSuppressSubTotal() {
        return suppressSubTotal;
    }	
    
    /**
     * Returns the SuppressSubTotal property formula
     * @return The SuppressSubTotal property formula
     */        
    public FormulaField getSuppressSubTotalFormula() {
        return suppressSubTotalFormula;
    }	

    /**
     * Sets the SuppressSubTotal property value
     * value
     * @param ss The new SuppressSubTotal property value
     */    
    public void setSuppressSubTotal(boolean ss) {
        suppressSubTotal = ss;
    }	
    
    /**
     * Sets the SuppressSubTotal property formula
     * value
     * @param field The new SuppressSubTotal property formula
     */        
    public void setSuppressSubTotalFormula(FormulaField field) {
    	// The previous formula is released before it is replaced; the new one is registered under
    	// property token 452.
    	FormulaField.release(suppressSubTotalFormula);
        suppressSubTotalFormula = createPropertyFormula(field, 452, 
        															   "suppressGroupTotal");
    }
    
    /**
     * Sets the SuppressGroupLabel property value
     * value
     * @param gl The new SuppressGroupLabel property value
     */    
    public void setSuppressGroupLabel(boolean gl) {
        suppressGroupLabel = gl;
    }	    
    
    /**
     * Sets the SuppressGroupLabel property formula
     * value
     * @param field The new SuppressGroupLabel property formula
     */       
    public void setSuppressGroupLabelFormula(FormulaField field) {
    	// The previous formula is released before it is replaced; the new one is registered under
    	// property token 451.
    	FormulaField.release(suppressGroupLabelFormula);
        suppressGroupLabelFormula = createPropertyFormula(field, 451, 
        																 "suppressGroupLabel");
    }
    
    /**
     * Returns the SuppressGroupLabel property value
     * @return The SuppressGroupLabel property value
     */            
    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }	
	
    /**
     * Returns the SuppressGroupLabel property formula
     * @return The SuppressGroupLabel property formula
     */               
    public FormulaField getSuppressGroupLabelFormula() {
        return suppressGroupLabelFormula;
    }	
	
	/**
	 * The formula, if set, takes precedence over the fixed suppressSubTotal flag when evaluated
	 * against the given context.
	 */
	boolean isSubTotalSuppressed(ReportContext2 rc) {
		return evaluateBooleanProperty(rc, suppressSubTotalFormula, suppressSubTotal, null);
	}
	
	 /**       
     * Reads a property value from a string into the specific field       
     *       
     * @param token A token identifying the property       
     * @param value The content of the property       
     */       
    public void readCrossTabColumnProps(int token, String value) {    	
        // Tokens 451 and 452 match the property tokens used by the formula setters and
        // applyFormula; unknown tokens are ignored.
        switch(token) {        	         
        case 451:
            suppressGroupLabel = Boolean.valueOf( value ).booleanValue();      
            break; 
        case 452:                        
            suppressSubTotal = Boolean.valueOf( value ).booleanValue();      
            break;  
        case 470:                        
        	leftInset = Integer.parseInt( value );      
            break;
        case 471:                        
            rightInset = Integer.parseInt( value );      
            break;
        case 472:                        
        	topInset = Integer.parseInt( value );      
            break;
        case 473:                        
            bottomInset = Integer.parseInt( value );      
            break;       
        default:
           break;
        }
    }	
    
    @Override
    void applyFormula(FormulaField formula) {
        // Formulas for properties other than the two suppress flags are handled by Element.
        switch(formula.referenceHolders) {
        case 451:                        
            suppressGroupLabelFormula = formula;                    
            break;
        case 452:
            suppressSubTotalFormula = formula;                    
            break;
        default:
            super.applyFormula(formula);
            break;
        }
    }
	
	@Override
	void writeXml(PrintWriter pw, int depth) throws ReportException {
		String tab = BaseUtils.indent( depth );
        depth++;
        pw.print( tab + "<" + "Element"
        					            + XmlWriter.attribute( "type", getTypeAsString() )
        					            + XmlWriter.attribute( "count", (elements == null) ? XmlWriter.toString( 0 ) 
        																						: XmlWriter.toString( elements.length ) )
        						            + getExtraAttributes() + ">\n" );
        writeProperties( pw, depth );
        writeFormulas( pw, depth, options );
        writeFormulaDetails( pw, depth, options );
        if(textElement != null) {
        	// forceWrite is set on both the column and its child so the child is always written
        	// out, even without changes.
        	forceWrite = textElement.forceWrite = true;
        	textElement.writeXml( pw, depth );
        }
        if(fieldElement != null) {
        	forceWrite = true;
        	fieldElement.forceWrite = true;
        	// The group column's field element is written one level deeper than the text element.
        	fieldElement.writeXml( pw, depth + 1 );        	
        }
        if (extraXml != null) {
        	pw.print( tab + XmlWriter.comment( extraXml ) + "\n" );
        }  

        // A formula of kind 3 on a field of type 13 is marked unwritten so it is not exported as a
        // field of this column.
        if (contentField != null && contentField.fieldType == 13 && ((FormulaField) contentField).formulaKind == 3) {
        	((FormulaField) contentField).written = false;
        }
        // formulas are exported individual, it is not allowed to export the fieldelement                
        if (contentField != null && (!(contentField instanceof FormulaField) || ((FormulaField) contentField).written)) {
            StringBuffer sb = new StringBuffer();           
            XmlWriter.appendElement(sb, depth, contentField, "field");
            pw.print(sb);
        }
        
        if( elements != null ) {
			for( int index = 0; index < elements.length; index++ )
				elements[index].writeXml( pw, depth );
		}
		
        pw.print( tab + "<" + "/" + "Element" + ">\n");
	}
	
	   void writeProperties(PrintWriter pw, int depth) {
	        String tab = BaseUtils.indent( depth );
	        depth++;       
	        StringBuffer sb = new StringBuffer();          
	    
	        // The subtotal flag is saved under the name "suppressGroupTotal", the same name
	        // createPropertyFormula uses for its formula.
	        XmlWriter.appendElement(sb, depth,  "suppressGroupLabel", 
	        						XmlWriter.toString(suppressGroupLabel) );	
	        if(suppressGroupLabelFormula != null) {
	        	suppressGroupLabelFormula.writeContent(sb, depth, "suppressGroupLabel");
	        }
	        
	        XmlWriter.appendElement(sb, depth,  "suppressGroupTotal", 
					XmlWriter.toString(suppressSubTotal) );	
	        if(suppressSubTotalFormula != null) {
	        	suppressSubTotalFormula.writeContent(sb, depth, "suppressGroupTotal");
	        }	        	        
	        
	        // Insets are written only when positive; a zero or negative inset is not saved and is
	        // read back as the default 0.
	        if (leftInset > 0)
	            XmlWriter.appendElement(sb, depth, "leftInset", XmlWriter.toString(leftInset));
	        if (rightInset > 0)
	            XmlWriter.appendElement(sb, depth, "rightInset", XmlWriter.toString(rightInset));
	        if (topInset > 0) 
	            XmlWriter.appendElement(sb, depth, "topInset", XmlWriter.toString(topInset));
	        if (bottomInset > 0)
	            XmlWriter.appendElement(sb, depth, "bottomInset", XmlWriter.toString(bottomInset));     

	        // The properties block is written only if there is content; with the two suppress
	        // flags always appended it is never empty.
	        if(sb.length() > 0) {
		        pw.print( tab + "<" 
		        			+ "CrossTabColumnProperties" + ">\n");
		        pw.print(sb);    	            
		        pw.print( tab + "<" + "/"
		            + "CrossTabColumnProperties" + ">\n");   
	        }    
	    }	
	
	@Override
	public List getPropertyFormulas() {
		List list = super.getPropertyFormulas();
        if(suppressSubTotalFormula != null) {
        	list.add(suppressSubTotalFormula);
        }
        if(suppressGroupLabelFormula != null) {
        	list.add(suppressGroupLabelFormula);
        }
        return list;
	}
	
	@Override
	public void setReferences() {
		super.setReferences();
        if ( fieldElement != null ) {
        	fieldElement.setReferences();
            // Only a group column has a field element, and its content field is a GroupField, so
            // the group is assumed to exist here.
            fieldElement.contentField.getGroup().setReferences();
        }
        if ( contentField != null && contentField instanceof FormulaField ) {
        	((FormulaField)contentField).setReferences(); 
        }
        if ( textElement != null ) {
        	textElement.setReferences();
        }
	}

	@Override
	public void resetReferences() {
		super.resetReferences();
        if ( fieldElement != null ) {
        	fieldElement.resetReferences();
            // Unlike setReferences, this checks the type and group, so it also works on a partly
            // built column.
            if (fieldElement.contentField instanceof GroupField && fieldElement.contentField.getGroup() != null)
                fieldElement.contentField.getGroup().resetReferences();
        }
        if ( contentField != null && contentField instanceof FormulaField ) {
        	((FormulaField)contentField).resetReferences();
        }
        if ( textElement != null ) {
        	textElement.resetReferences();
        }
	}

	/** 
     * Replaces the old source by the new source in all references of the report object including 
     * all sub report objects 
     * @param oldName name of the old source 
     * @param newName name of the new source 
     * @param source in this source is search 
     * @throws ReportException on error 
     */ 
	@Override
	void replaceReferences(String oldName, String newName, Datasource source) throws ReportException { 
		// Only group columns have a group; for a text column only Element's own references are
		// replaced.
		Group group = getGroup();
        if (group != null)
            group.replaceSource(oldName, newName, source);
		super.replaceReferences(oldName, newName, source);
	}

	@Override
	public NodeParser parseElement(ReportElement tagid, String tagName, Attributes attrs, Map attributes) 
								   throws ElementParseException {
		Element child = null;
		if (tagid != null) {
			switch (tagid) {
				case CommonProperties:
				case BorderProperties:
				case HyperlinkProperties:
					// Shared property blocks are parsed by Element; only the column's own block is
					// parsed here.
					return super.parseElement(tagid, tagName, attrs, attributes);
				case CrossTabColumnProperties:
					return parseAttribute(tagName, attrs);
				default:
					break;
			}
		}

		switch (ReportElement.fromName(tagName)) {
			case Element: {
				int[] bounds = AttributeIds.readIntArray(attrs);
				String typeAttr = attrs.getValue( "type" );
				// An Element tag without a type attribute creates no child.
				if (typeAttr == null )
					return null;
				ElementTypes type = ElementTypes.defaultElementType;
				try {
				    // An unknown type falls back to the default type, which matches neither case
				    // below and creates no child.
				    type = ElementTypes.valueOf( typeAttr );
				}
				catch (IllegalArgumentException ill) {
				}
                switch (type) {
                case Text:
                    // The bounds array is expected to hold at least x, y, width and height in that
                    // order.
                    child = createTextElement(bounds[0], bounds[1], bounds[2], bounds[3]);
                    child.forceWrite = true;
                    break;
                case FieldElement:
                    try {
                    // A placeholder formula is needed because createFieldElement requires a field;
                    // its name and parameters are not taken from the parsed XML, and the real
                    // content field is set from the parsed content in parseEndElement.
                    FormulaField field = reportContext.getReport().getFields().addFormulaField( "Error: Field", "123", 3 );
                    FieldElement fieldElementReal = createFieldElement( bounds[0], bounds[1], bounds[2], bounds[3], field );
                    fieldElementReal.forceWrite = true;
                    int oldValueType = fieldElementReal.contentField.valueType;
                    // The result type is set to 255 only for this refresh and restored right
                    // after, so the refresh runs without the placeholder formula's own type and
                    // the element keeps the type it had.
                    fieldElementReal.contentField.valueType = 255;
                    fieldElementReal.refresh();
                    fieldElementReal.contentField.valueType = oldValueType;
                    child = fieldElementReal;
                    } catch (Exception ex) {
                        child = null;
                    }
                    break;
                default:
                    break;
                }
            }
            break;
			default:
				break;
		}
		return child;
	}

	@Override
	public void parseEndElement(ReportElement tagid, String tagName, Map attributes) throws ElementParseException {
		if (ReportElement.fromName(tagName) == ReportElement.Element) {
			if (fieldElement != null && fieldElement.contentField != null) {
				// Once the nested Element closes, the column's own content field becomes the field
				// the group column displays.
				contentField = fieldElement.contentField.getField();
				Group group = getField().getGroup();
				if (group != null && group.baseField != null) {
					int valueType = group.baseField.valueType;
					if (group.groupField instanceof FormulaField) {
						// formula with field value as result
                        if (valueType == 9 || valueType == 15 || valueType == 10)
							group.groupField = group.baseField;
					}
				}
				// Marks the field element as fully parsed.
				fieldElement.resolved = true;
			}
		}
	}

	NodeParser parseAttribute (String tagName , Attributes attrs) {
		String value = attrs.getValue( "value" );
		CrossTab.CTAttributeTag token = CrossTab.CTAttributeTag.DefaultAttribute;
		try {
			// An unknown tag name stays DefaultAttribute and falls through to return null.
			token = CrossTab.CTAttributeTag.valueOf( tagName );
		}
		catch(IllegalArgumentException ex) {
		}
		// A PropertyFormula tag carries no value attribute, so it is the one token accepted when
		// value is null; other tags without a value are ignored.
		if(token.equals(CrossTab.CTAttributeTag.PropertyFormula) || value != null) {
			switch(token) {
				case SuppressGroupLabel:
					// Boolean.valueOf yields false for anything other than "true", ignoring case,
					// including null.
					suppressGroupLabel = Boolean.valueOf( value ).booleanValue();
					break;
				case SuppressSubTotal:
					suppressSubTotal = Boolean.valueOf( value ).booleanValue();
					break;
				case LeftInset:
					// Integer.parseInt throws NumberFormatException on a non-numeric value; it is
					// not caught here.
					leftInset = Integer.parseInt( value );
					break;
				case RightInset:
					rightInset = Integer.parseInt( value );
					break;
				case TopInset:
					topInset = Integer.parseInt( value );
					break;
				case BottomInset:
					bottomInset = Integer.parseInt( value );
					break;
				case PropertyFormula:
					try {
						FormulaField field = new FormulaField(reportContext);
						field.setFormulaType( 3 );
						field.setRawFormula("0");
						createPropertyFormula(field, 3, "");
						// The raw formula is "0" only while createPropertyFormula registers the
						// field; it is then emptied so the parsed formula text can fill it.
						field.setRawFormula(""); // must be reset after it is added to the formula
						String formulaFor = attrs.getValue( "propertyType" );
						if(formulaFor != null) {
							// referenceHolders decides in applyFormula which property receives
							// this formula: 451 for the group label, 452 for the subtotal.
							field.referenceHolders = PropertyConstants.toToken( formulaFor );
						}
						return field;        		
					} catch(Exception ex) { // to couch the error, to continue with another elements
					}
					break;
				default:
					break;
			}
		}
		return null;
	}

	void writeAttributes (PrintWriter pw, int depth) {
		String tab = BaseUtils.indent( depth );
		depth++;
		StringBuffer sb = new StringBuffer();
		
		XmlWriter.appendTagged(sb, depth,  CrossTab.CTAttributeTag.SuppressGroupLabel.name(), 
				XmlWriter.toString(suppressGroupLabel) );	
		if(suppressGroupLabelFormula != null) {
			suppressGroupLabelFormula.writeTagged(sb, depth, "suppressGroupLabel");
		}
			
		XmlWriter.appendTagged(sb, depth,  CrossTab.CTAttributeTag.SuppressSubTotal.name(), 
				XmlWriter.toString(suppressSubTotal) );	
		if(suppressSubTotalFormula != null) {
			suppressSubTotalFormula.writeTagged(sb, depth, "suppressGroupTotal");
		}	        	        
		
		if (leftInset > 0)
			XmlWriter.appendTagged(sb, depth, CrossTab.CTAttributeTag.LeftInset.name(), XmlWriter.toString(leftInset));
		if (rightInset > 0)
			XmlWriter.appendTagged(sb, depth, CrossTab.CTAttributeTag.RightInset.name(), XmlWriter.toString(rightInset));
		if (topInset > 0) 
			XmlWriter.appendTagged(sb, depth, CrossTab.CTAttributeTag.TopInset.name(), XmlWriter.toString(topInset));
		if (bottomInset > 0)
			XmlWriter.appendTagged(sb, depth, CrossTab.CTAttributeTag.BottomInset.name(), XmlWriter.toString(bottomInset));
		
		if(sb.length() > 0) {
			pw.print( tab + "<" 
					+ "CrossTabColumnProperties" + ">\n");
			pw.print(sb);
			pw.print( tab + "<" + "/"
					+ "CrossTabColumnProperties" + ">\n");
		}
	}

	@Override
	void writeXmlFormatted(PrintWriter pw, int depth) throws ReportException {
		String tab = BaseUtils.indent( depth );
		depth++;
		pw.print( tab + "<" + "Element"
				+ XmlWriter.attribute( "type", getTypeAsString() )
				+ XmlWriter.attribute( "count", (elements == null) ? XmlWriter.toString( 0 )
					: XmlWriter.toString( elements.length ) )
				+ getExtraAttributes() + ">\n" );
		writeAttributes( pw, depth );
		writeFormattedFormulas( pw, depth, options );
        writeFormulaAttributes(pw, depth, options);
        writeBorders( pw, depth );
		if(textElement != null) {
			forceWrite = textElement.forceWrite = true;
			textElement.writeXmlFormatted( pw, depth );
		}
		if(fieldElement != null) {
			forceWrite = true;
			fieldElement.forceWrite = true;
			fieldElement.writeXmlFormatted( pw, depth + 1 );
		}
		pw.print( tab + "<" + "/" + "Element" + ">\n");
	}
	
}
