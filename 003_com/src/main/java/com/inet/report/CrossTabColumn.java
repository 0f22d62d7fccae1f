package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is a helper class for the CrossTab Object. It defines and controls a
 * cell for a given column.
 */
public class CrossTabColumn extends Element {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 2512812259038371600L;

    Engine engine = null; // A reference to the Report Engine.
    FieldElement fieldElement; // The associated FieldElement for this Group Column.

    Text textElement; // The associated Text for this column.
    boolean suppressSubTotal;
    boolean suppressGroupLabel;

    private FormulaField suppressSubTotalFormula;
    private FormulaField suppressGroupLabelFormula;

    // insets
    int leftInset = 0;
    int rightInset = 0;
    int topInset = 0;
    int bottomInset = 0;

    HashMap propertyMap; //  Internal HashMap for property coordination.
    Element[] elements; // The elements array for this Crosstab Column.

    /** Constructor for a new CrossTab Column Object.
     *  @param owner The owning Report Renderer for the new CrossTabColumn.
     *  @param section The associated section for this Group column.
     **/
    CrossTabColumn( ReportRenderer owner, Section section ) {
        // Element kind 52 is passed to the base constructor. The engine stays null until it is
        // assigned elsewhere, and createFieldElement dereferences it.
        super( 52, owner, section );
    }

    /** Create and populate a FieldElement for this column.
     * @param x The x coordinate for the FieldElement.
     * @param y The y coordinate for the FieldElement.
     * @param width The width of the field element.
     * @param height The height of the field element.
     * @param fieldInstance The Field Instance to be imported into the field element.
     * @return The newly created FieldElement.
     */
    FieldElement createFieldElement( int x, int y, int width, int height, Field fieldInstance ) {
        // The column takes the given field before the group is built. At this point fieldElement
        // may still be the previous one, or null, and setField only updates a group that already
        // exists.
        this.setField( fieldInstance ); // Set the field object for this column.
        this.fieldName = fieldInstance.name;

        FieldElement element = new FieldElement( report, section ); //  Create a new FieldElement object.
        element.elementKind = 1;

        //  Set Standard coordinates
        element.x = x; //  x-coord of newly copied Field Element.
        element.y = y; //  y-coord of newly copied Field Element.
        element.width = width; //  Width of the newly copied Field Element.
        element.height = height; //  Height of newly copied Field Element.
        this.fieldElement = element;

        // Add this new FieldElement to the owning CrossTab
        this.fieldElement.owner = this;
        // The owner is cast to CrossTab, so this column has to be owned by a CrossTab; otherwise a
        // ClassCastException is thrown here.
        this.fieldElement.addPropertyChangeListener(((CrossTab)this.owner).columnListener);
        this.fieldElement.addVetoableChangeListener(((CrossTab)this.owner).vetoListener);
        this.fieldElement.hidden = true;

        //  Set the group field on this CrossTab Element.
        Group reference = new GroupReferences(this.engine.reportContext, this.owner);

        int valueType = fieldInstance.getValueType();
        // The section-printing mode depends on the field's value type: type 10 maps to 10, types 9
        // and 15 map to 0, and all other types leave the group's default in place. setField below
        // uses the same mapping.
        if (valueType == 10) {
            reference.setSectionWillBePrinted(10);
        }
        else {
            if (valueType == 9 || valueType == 15) {
                reference.setSectionWillBePrinted(0);
            }
        }

        reference.setField(fieldInstance);
        reference.setGroupType(2);
        // The field element shows a GroupField wrapping the new group rather than the raw field.
        // The raw field is stored inside the group.
        this.fieldElement.setField(new GroupField(this.engine.reportContext, reference));

        this.fieldElement.field.groupNumberType = 1;
        this.fieldElement.field.getGroup().groupNameField = new GroupField(report, reference);

        return element;
    }

    /** Add a text component to the CrossTab Column Header.
     * @param x The x-coordinate of the text component.
     * @param y The y-coordinate of the text component.
     * @param width The width of the text component.
     * @param height The height of the text component.
     * @return The newly created text element.
     */
    Text addText( int x, int y, int width, int height ) {
        // The text starts out with no paragraphs and is connected to the cross-tab listeners in
        // the same way as the field element.
        Text text = new Text( report, section );
        text.elementKind = 1;
        text.paragraphs = new Paragraph[0];
        text.x = x;
        text.y = y;
        text.width = width;
        text.height = height;
        this.textElement = text;
        this.textElement.owner = this;
        this.textElement.addPropertyChangeListener(((CrossTab)this.owner).columnListener);
        this.textElement.addVetoableChangeListener(((CrossTab)this.owner).vetoListener);
        return text;
    }

    /** Return the Text Element held by this CrossTab Column.
     * @return The text element held by this cross tab column.
     */
    public Text getTextElement() {
        return this.textElement;
    }

    /** Return the FieldElement Element held by this CrossTab Column.
     * @return The field element held by this cross tab column.
     */
    public Element getFieldElement() {
        // Values are loaded lazily each time the element is accessed. A null fieldElement is
        // returned as it is.
        if ( fieldElement != null ) fieldElement.ensureValuesLoaded();
        return this.fieldElement;
    }

    /** Return the Group Element held by this CrossTab Column.
     * @return The group held by this cross tab column.
     */
    public Group getGroup() {
        // Returns null when either the element or its field is not there yet, as happens before
        // createFieldElement has run.
        if (this.fieldElement == null) {
            return null;
        }

        if (this.fieldElement.field == null) {
            return null;
        }

        return this.fieldElement.field.getGroup();
    }

    @Override
    public void setX( int x ) {
    }

    @Override
    public void setY( int y ) {
    }

    public boolean getSuppressSubTotal() {
        return suppressSubTotal;
    }

    public FormulaField getSuppressSubTotalFormula()
    {
      return suppressSubTotalFormula;
    }

    public void setSuppressSubTotal( boolean suppressSubTotal ) {
        this.suppressSubTotal = suppressSubTotal;
    }

    public void setSuppressSubTotalFormula( FormulaField formulaField )
    {
      FormulaField.clearFormula( suppressSubTotalFormula );
      // The old formula is cleared before it is replaced. Token 452 and the name
      // "suppressGroupTotal" have to match the case in assignFormula and the name written by
      // writeColumnProperties.
      suppressSubTotalFormula = setPropertyFormula( formulaField, 452, "suppressGroupTotal" );
    }

    public void setSuppressGroupLabel( boolean suppressGroupLabel ) {
        this.suppressGroupLabel = suppressGroupLabel;
    }

    public void setSuppressGroupLabelFormula( FormulaField formulaField )
    {
      FormulaField.clearFormula( suppressGroupLabelFormula );
      // Token 451 has to match the suppressGroupLabel case in assignFormula.
      suppressGroupLabelFormula = setPropertyFormula( formulaField, 451, "suppressGroupLabel" );
    }

    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    public FormulaField getSuppressGroupLabelFormula()
    {
      return suppressGroupLabelFormula;
    }

    /**
     * gets the value of the suppress subtotal, which suppresses all subtotals of this column
     * @return true if subtotals of this column should be suppressed, false otherwise
     */
    boolean shouldSuppressSubTotal( ReportRenderer renderer ) {
      // The formula, when one is set, takes the place of the plain flag; the renderer argument is
      // not used.
      return FormulaEvaluator.evaluateBoolean( suppressSubTotalFormula, suppressSubTotal, null);
    }


    /** Set local properties from deserialized value
     * @param token The property.
     * @param value The deserialized value for the given property.
     */
    public void readCrossTabColumnProps( int token, String value ) {
        switch ( token ) {
            case 451:
                // Any value other than "true" (compared without regard to case) reads as false.
                // The inset tokens throw NumberFormatException on text that is not an integer.
                suppressGroupLabel = Boolean.valueOf(value).booleanValue();
            break;         
            case 452:
                suppressSubTotal = Boolean.valueOf(value).booleanValue();
            break;         
            case 470:
                leftInset = Integer.parseInt(value);
            break;         
            case 471:
                rightInset = Integer.parseInt(value);
            break;         
            case 472:
                topInset = Integer.parseInt(value);
            break;         
            case 473:
                bottomInset = Integer.parseInt(value);
            break;         
        }


    }

    /* (non-Javadoc)
     * @see com.inet.report.Element#assignFormula(com.inet.report.FormulaField)
     */
    @Override
    void assignFormula( FormulaField formula )
    {
      // Only the two suppress tokens are stored here; every other token goes to Element.
      switch ( formula.propertyToken )
      {
        case 451:
          suppressGroupLabelFormula = formula;
          break;
        case 452:
            suppressSubTotalFormula = formula;
          break;
        default:
          super.assignFormula( formula );
      }
    }

    /* (non-Javadoc)
     * @see com.inet.report.Element#getPropertyFormulas()
     */
    @Override
    public List getPropertyFormulas()
    {
      // Adds to the list returned by the base class instead of building a new one.
      List list = super.getPropertyFormulas();
      
      if( suppressSubTotalFormula != null )
      {
        list.add(suppressSubTotalFormula);
      }
      if( suppressGroupLabelFormula != null )
      {
        list.add(suppressGroupLabelFormula);
      }
      
      return list;
    }

    @Override
    public void setReferences() {
      super.setReferences();
      if( fieldElement != null )
      {
        fieldElement.setReferences();
        // set also the references of the group
        if ( fieldElement.field instanceof GroupField && fieldElement.field.getGroup() != null ) {
          fieldElement.field.getGroup().setReferences();
        }
      }
      // Formula type 3 is left out here, while resetReferences handles only type 3, so the two
      // methods do not mirror each other.
      if( field instanceof FormulaField && ((FormulaField)field).getFormulaType() != 3 )
      {
        ((FormulaField)field).setReferences();
      }
      
      if( textElement != null )
      {
        textElement.setReferences();
      }
    }
    
    @Override
    public void resetReferences() {
      super.resetReferences();
      if( fieldElement != null )
      {
        fieldElement.resetReferences();
        // Guarded because the field element may still carry a field that is not a GroupField, or
        // one without a group.
        if ( fieldElement.field instanceof GroupField && fieldElement.field.getGroup() != null) {
          fieldElement.field.getGroup().resetReferences();         
        }
      }      
      
      if( field instanceof FormulaField && ((FormulaField)field).getFormulaType() == 3 )
      {
        ((FormulaField)field).resetReferences();
      }
      if( textElement != null )
      {
        textElement.resetReferences();
      }
    }

    /* (non-Javadoc)
     * @see com.inet.report.Element#changeAllAliases(java.lang.String, java.lang.String, com.inet.report.Datasource)
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException
	{
    Group group = getGroup();
    if( group != null )
    {
      // The group is updated before the base element, so both refer to the new alias.
      group.changeAllAliases( oldAlias, newAlias, ds );
    }
		super.changeAllAliases( oldAlias, newAlias, ds );
	}

    @Override
    public NodeParser parseElement( ReportElementType type, String qualifiedName, Attributes attributes, Map<String, Object> userData ) throws FatalParserException {
        NodeParser result = null;
        if ( type != null ) {
            switch ( type ) {
                case CommonProperties :
                case BorderProperties:
                case HyperlinkProperties :
                    return super.parseElement( type, qualifiedName, attributes, userData );
                case CrossTabColumnProperties:
                    return parseColumnProperty( qualifiedName, attributes ); 
            }
        }
        ReportElementType realType = ReportElementType.fromName( qualifiedName );
        switch ( realType ) {
            case Element:
                int[] modifiers_in = AttributeUtils.getBounds( attributes );
                String propType = attributes.getValue( "type" );
                if ( propType != null ) {
                    ElementType elementType = ElementType.defaultElementType;
                    try {
                        elementType = ElementType.valueOf( propType );
                    }
                    catch ( IllegalArgumentException e ) {
                        // noop
                    }
                    switch ( elementType ) {
                        case Text :
                            result = addText( modifiers_in[0], modifiers_in[1], modifiers_in[2], modifiers_in[3]);
                            ((Text)result).hidden = true;
                            break;
                        case FieldElement :
                            try {
                                // A placeholder formula field stands in for the real field until
                                // parseEndElement binds it. Any failure is swallowed, and the
                                // result then stays null.
                                FormulaField formulaField = report.getFields().addFormulaField( "Error: Field", "123", 3 );
                                final FieldElement fieldElement = createFieldElement( modifiers_in[0], modifiers_in[1], modifiers_in[2], modifiers_in[3], formulaField );
                                fieldElement.hidden = true;
                                int oldValueType = fieldElement.field.valueType; // need to change it to trigger value translation
                                // The value type is changed for a moment and then restored, so
                                // that ensureValuesLoaded sees a changed type and translates the
                                // stored values.
                                fieldElement.field.valueType = 255;
                                fieldElement.ensureValuesLoaded();
                                fieldElement.field.valueType = oldValueType;
                                result = fieldElement;
                            } catch( Exception ex ){}                             
                            break;
                    }
                }
            }
        return result;
    }
     
    @Override
    public void parseEndElement( ReportElementType type, String qualifiedName, Map<String, Object> userData ) throws FatalParserException {
        if (ReportElementType.fromName( qualifiedName )==ReportElementType.Element&&fieldElement!=null&&fieldElement.field!=null) {
            // When an Element tag closes, the column takes over the field wrapped by its group
            // field, and the element is marked as bound.
            field = fieldElement.field.getField(); 
            fieldElement.fieldBound = true;
        }
    }

    NodeParser parseColumnProperty( String elementName, Attributes attributes ) {
        String value = attributes.getValue( "value" );
        CrossTab.Attribute propType = CrossTab.Attribute.DefaultAttribute;
        try {
            propType = CrossTab.Attribute.valueOf( elementName );
        }
        catch ( IllegalArgumentException iae ) {
        }
        // PropertyFormula carries no value attribute, so only that case goes on when the value is
        // missing.
        if ( !propType.equals( CrossTab.Attribute.PropertyFormula ) ) {
            if ( value == null ) return null;
        }
        switch ( propType ) {
            case SuppressGroupLabel :
                // A value other than "true" (compared without regard to case) becomes false. The
                // inset cases throw NumberFormatException on text that is not an integer.
                suppressGroupLabel = Boolean.valueOf( value );
            break;
            case SuppressSubTotal :
                suppressSubTotal = Boolean.valueOf( value );
            break;
            case LeftInset :
                leftInset = Integer.parseInt( value );
            break;
            case RightInset :
                rightInset = Integer.parseInt( value );
            break;
            case TopInset :
                topInset = Integer.parseInt( value );
            break;
            case BottomInset :
                bottomInset = Integer.parseInt( value );
            break;
            case PropertyFormula :
                try {
                    FormulaField dummy = new FormulaField( report );
                    // The dummy formula is registered with the temporary text "0" and token 3, and
                    // then emptied. The real token comes from propertyType, and the dummy is
                    // returned as the child parser so it can be filled in. Any exception leads to
                    // null.
                    dummy.setFormulaType( 3 );
                    dummy.setFormulaText( "0" );
                    setPropertyFormula( dummy, 3, "" );
                    dummy.setFormulaText( "" );
                    String propertyType = attributes.getValue( "propertyType" );
                    if ( propertyType != null ) {
                        dummy.propertyToken = PropertyConstants.toToken( propertyType );
                    }
                    return dummy;
                } catch( Exception ex ){
                    return null;
                }                
        }
        return null;
    }

    void writeColumnProperties( PrintWriter outputStream, int indent ) {
        String spaces = BaseUtils.getSpaces(indent);
        indent++;

        StringBuffer valueElements = new StringBuffer();
        // Both suppress flags are always written, each followed by its formula when one exists.
        // Insets are written only when they are positive, so zero and negative insets are left
        // out.
        XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.SuppressGroupLabel.name(), XmlWriter.booleanToString( suppressGroupLabel ) );
        if ( suppressGroupLabelFormula != null )
        {
          suppressGroupLabelFormula.saveProperty( valueElements, indent, "suppressGroupLabel" );
        }
        XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.SuppressSubTotal.name(), XmlWriter.booleanToString( suppressSubTotal ) );
        if ( suppressSubTotalFormula != null )
        {
          suppressSubTotalFormula.saveProperty( valueElements, indent, "suppressGroupTotal" );
        }
        
        if( leftInset > 0 )
        	XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.LeftInset.name(), XmlWriter.intToString( leftInset ) );
        if( rightInset > 0 )
        	XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.RightInset.name(), XmlWriter.intToString( rightInset ) );
        if( topInset > 0 )
        	XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.TopInset.name(), XmlWriter.intToString( topInset ) );
        if( bottomInset > 0 )
        	XmlWriter.appendValueElement( valueElements, indent, CrossTab.Attribute.BottomInset.name(), XmlWriter.intToString( bottomInset ) );

        if ( valueElements.length() > 0 ) {
            outputStream.print( spaces + "<" + "CrossTabColumnProperties" + ">\n" );
            outputStream.print( valueElements );
            outputStream.print( spaces + "<" + "/" + "CrossTabColumnProperties" + ">\n" );
        }
    }

    /**
     * Method to write a CrossTab Column Element out to the supplied output stream.
     * @param outputStream The stream to write the CrossTab Column to.
     */
    @Override
    void writeXml( PrintWriter outputStream, int indent ) {
        String spaces = BaseUtils.getSpaces(indent);
        indent++;

        // Write the starting CrossTab Column tag.
        outputStream.print( spaces + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", elements == null ? XmlWriter.intToString( 0 ) : XmlWriter.intToString( elements.length ) ) + getExtraAttributes() + ">\n" );
        writeColumnProperties( outputStream, indent );
        writeCommonProperties( outputStream, indent, commonProperties );
        writeBorderProperties( outputStream, indent, commonProperties );
        writeHyperlinkProperties( outputStream, indent );

       // if there is a text on the column, Write that text portion
       if (textElement != null){
           // The column and its children are marked hidden as a side effect of writing. The field
           // element is written one level deeper than the text.
           this.hidden = true;
           textElement.hidden = true;
           textElement.writeXml( outputStream, indent );
       }

      // if there is a field on the column, Write that field portion
       if (fieldElement != null){
           this.hidden = true;
           fieldElement.hidden = true;
           fieldElement.writeXml( outputStream, indent + 1);
       }

        // Write the closing CrossTab Column tag.
        outputStream.print( spaces + "<" + "/" + "Element" + ">\n" );

    }

    /**
     * Updates the field and the group of this column.
     *
     * @param field The Field Instance to be imported into the field
     *        element.
     */
    @Override
    public void setField( Field field ) {
        super.setField( field ); // Set the field object for this column.

        // The group is rebuilt only when a group exists and the field's value type is 9, 10 or 15.
        // For other types only super.setField applies. A null field throws NullPointerException
        // when a group exists.
        Group group = this.getGroup();
        if ( group != null ) {
            int valueType = -1;
            valueType = field.getValueType();
            if (valueType == 9 || valueType == 15 || valueType == 10) {
                if (valueType == 10) {
                    group.setSectionWillBePrinted(10);
                }
                else {
                    if (valueType == 9 || valueType == 15) {
                        group.setSectionWillBePrinted(0);
                    }
                }
                group.setField(field);
                // The field and the group are linked both ways, so each can reach the other.
                field.setGroup( group );
                this.field = field; // Set the field object for this column.
            }
        }
    }

}
