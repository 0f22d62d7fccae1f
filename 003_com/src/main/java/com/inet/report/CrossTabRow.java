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

public class CrossTabRow extends Element
{

  private static final long serialVersionUID = 5032885760989356167L;

  Engine engine = null;

  FieldElement fieldElement;

  Text text;

  Element[] elements;

  private boolean suppressSubTotal;

  private boolean suppressGroupLabel;

  private FormulaField suppressSubTotalFormula;

  private FormulaField suppressGroupLabelFormula;

  int leftInset = 0;

  int rightInset = 0;

  int topInset = 0;

  int bottomInset = 0;

  int extraInset = 0;

  HashMap attributeMap;

  CrossTabRow( ReportRenderer report, Section section )
  {
    super( 51, report, section );
  }

  //**********************************************************************
  //** crosstab methods
  //**********************************************************************

  /**
   * Creates a populated FieldElement object. (Also creates and sets the field
   * and group members.)
   */
  FieldElement createFieldElement( int x, int y, int width, int height, Field field )
  {
    // setField runs before the field element exists, so getGroup returns null there and only the
    // base field is set.
    setField( field );
    this.fieldName = field.name;

    FieldElement fe = new FieldElement( report, section );
    fe.containerType = 1;
    fe.x = x;
    fe.y = y;
    fe.width = width;
    fe.height = height;

    fieldElement = fe;
    fieldElement.parent = this;
    // Field element and text share the crosstab listeners, which requires the parent to already be
    // a CrossTab; otherwise this cast throws ClassCastException.
    fieldElement.addPropertyChangeListener( ( (CrossTab) parent ).rowListener );
    fieldElement.addVetoableChangeListener( ( (CrossTab) parent ).vetoListener );
    fieldElement.hidden = true;

    // The new group takes the crosstab parent as its owner and is always of group type 2; value
    // type 10 prints sections with 10, and types 9 and 15 with 0.
    Group group = new GroupReferences( engine.reportContext, parent );
    int type = field.getValueType();
    if( type == 10 )
    {
      group.setSectionWillBePrinted( 10 );
    }
    else if( type == 9 || type == 15 )
    {
      group.setSectionWillBePrinted( 0 );
    }
    group.setField( field );
    group.setGroupType( 2 );
    
    fe.setField( new GroupField( engine.reportContext, group ) );
    // Group name field is built with the renderer while the group field uses the engine context,
    // so engine must be non-null here.
    fe.field.groupNumberType = 1;

    // create group name field
    fe.field.getGroup().groupNameField = new GroupField( report, group );

    return fe;
  }

  Text addText( int x, int y, int width, int height )
  {
    Text t = new Text( report, section );
    t.containerType = 1;
    t.x = x;
    t.y = y;
    t.width = width;
    t.height = height;
    text = t;
    text.parent = this;
    text.addPropertyChangeListener( ( (CrossTab) parent ).rowListener );
    text.addVetoableChangeListener( ( (CrossTab) parent ).vetoListener );
    return t;
  }

  /**
   * Indicates if the sub totals for this group should be suppressed.
   */
  public boolean getSuppressSubTotal()
  {
    return suppressSubTotal;
  }

  /**
   * Gets the FormulaField that is evaluated to determine whether the sub
   * totals for this group should be suppressed.
   * 
   * @return The formula, or null if the static setting should be used for
   *         suppressing sub totals.
   */
  public FormulaField getSuppressSubTotalFormula()
  {
    return suppressSubTotalFormula;
  }

  /**
   * Sets whether to suppress sub totals for this group.
   */
  public void setSuppressSubTotal( boolean suppressSubTotal )
  {
    this.suppressSubTotal = suppressSubTotal;
  }

  /**
   * Sets the FormulaField to evaluate to determine whether the sub totals for
   * this group should be suppressed.
   * 
   * @param suppressSubTotalFormula
   *            If null, then the <code>suppressSubTotal</code> setting is
   *            used to specify whether the sub totals should be suppressed.
   */
  public void setSuppressSubTotalFormula( FormulaField suppressSubTotalFormula )
  {
    // The previous formula is cleared before the new one is registered under token 452; 452 and
    // "suppressGroupTotal" must match what setFormulaField and writeProperties use.
    FormulaField.clearFormula( this.suppressSubTotalFormula );
    this.suppressSubTotalFormula = setPropertyFormula( suppressSubTotalFormula, 452, "suppressGroupTotal" );
  }

  /**
   * Sets whether to suppress the group label.
   * 
   * @param suppressGroupLabel
   *            true to suppress the group label.
   */
  public void setSuppressGroupLabel( boolean suppressGroupLabel )
  {
    this.suppressGroupLabel = suppressGroupLabel;
  }

  /**
   * Sets the FormulaField that is evaluated to determine whether the group
   * label should be suppressed.
   */
  public void setSuppressGroupLabelFormula( FormulaField field )
  {
    FormulaField.clearFormula( suppressGroupLabelFormula );
    // Token 451 with "suppressGroupLabel" must stay in step with setFormulaField and
    // writeProperties.
    suppressGroupLabelFormula = setPropertyFormula( field, 451, "suppressGroupLabel" );
  }

  /**
   * Gets whether the group label is suppressed.
   * 
   * @return true if the group label is suppressed.
   */
  public boolean getSuppressGroupLabel()
  {
    return suppressGroupLabel;
  }

  /**
   * Gets the FormulaField that is evaluated to determine whether the group
   * label should be suppressed.
   * 
   * @return The suppress formula.
   * @see #setSuppressGroupLabelFormula(FormulaField)
   */
  public FormulaField getSuppressGroupLabelFormula()
  {
    return suppressGroupLabelFormula;
  }

  /**
   * Returns the Group of this CrossTabRow
   * 
   * @return The Group of this CrossTabRow
   */
  public Group getGroup()
  {
    if( fieldElement == null )
      return null;
    if( fieldElement.field == null )
      return null;
    return fieldElement.field.getGroup();
  }

  /**
   * Gets the text element that is contained within this row, if this element
   * represents a static group label. Returns null if this row is not a static
   * group label.
   * 
   * @return The text element that is contained within this row, or null if this
   *         row is a grouping field.
   */
  public Text getTextElement()
  {
    return text;
  }

  /**
   * Gets the FieldElement associated with this row if the row uses a
   * field from the database, specifying a grouping. If the CrossTabRow object
   * represents a static label then null is returned.
   * 
   * @return FieldElement object containing the Field associated with this
   *         row, or null if this object represents a static group row.
   * @see #getTextElement()
   */
  public FieldElement getFieldElement()
  {
    if( fieldElement != null )
      fieldElement.ensureValuesLoaded();
    return fieldElement;
  }

  /**
   * Tests to see if the group label should be suppressed based on
   * the suppressGroupLabelFormula property. If no formula is set, then the
   * value of the suppressGroupLabel property is returned.
   * 
   * @return true if the group label should be suppressed, otherwise false.
   * @see #setSuppressGroupLabelFormula(FormulaField)
   */
  boolean isGroupLabelSuppressed( ReportRenderer report2 )
  {
    // With a formula set its result wins; with null formula the static flag is returned. The
    // renderer argument is not used.
    return FormulaEvaluator.evaluateBoolean( suppressGroupLabelFormula, suppressGroupLabel, null );
  }

  /**
   * Gets whether to suppress sub totals based on the suppressSubTotal setting
   * or the suppressSubTotalFormula, if set.
   * 
   * @param report2
   *            The renderer currently in use.
   * @return true if the sub totals should be suppressed.
   */
  boolean isSubTotalSuppressed( ReportRenderer report2 )
  {
    return FormulaEvaluator.evaluateBoolean( suppressSubTotalFormula, suppressSubTotal, null );
  }

  //**********************************************************************
  //** other methods
  //**********************************************************************

  @Override
  public void setX( int x )
  {
    // can't do.
  }

  @Override
  public void setY( int y )
  {
    // can't do.
  }

  // POST: Formula field added (properties)
  @Override
  void setFormulaField( FormulaField field )
  {
    // Tokens 451 and 452 route loaded formulas to the two suppress properties; every other token
    // goes to the base element.
    switch( field.propertyToken )
    {
      case 451:
        suppressGroupLabelFormula = field;
        break;
      case 452:
        suppressSubTotalFormula = field;
        break;
      default:
        super.setFormulaField( field );
        break;
    }
  }

  @Override
  public List getPropertyFormulas()
  {
    List v = super.getPropertyFormulas();
    if( suppressSubTotalFormula != null )
    {
      v.add( suppressSubTotalFormula );
    }
    if( suppressGroupLabelFormula != null )
    {
      v.add( suppressGroupLabelFormula );
    }
    return v;
  }

  /**
   * Subclasses must implement this method to set appropriate references to
   * formulas and other objects. These references prevent unused objects from
   * being saved to the report file.
   */
  @Override
  public void setReferences()
  {
    super.setReferences();
    if( fieldElement != null )
    {
      fieldElement.setReferences();
      // This assumes the field element always has a field once it exists; a null field would throw
      // here, whereas resetReferences checks for a GroupField first.
      if( fieldElement.field.getGroup() != null )
      {
        fieldElement.field.getGroup().setReferences();
      }
    }
    if( field instanceof FormulaField )
    {
      // Property formulas (type 3) are left out here, yet resetReferences handles only type 3, so
      // the two methods do not mirror each other.
      if( ( (FormulaField) field ).getFormulaType() != 3 )
      {
        ( (FormulaField) field ).setReferences();
      }
    }
    if( text != null )
    {
      text.setReferences();
    }
  }

  /**
   * Subclasses must implement this method to reset appropriate references to
   * formulas and other objects. These references prevent unused objects from
   * being saved to the report file.
   */
  @Override
  public void resetReferences()
  {
    super.resetReferences();
    if( fieldElement != null )
    {
      fieldElement.resetReferences();
      if( fieldElement.field instanceof GroupField )
      {
        if( fieldElement.field.getGroup() != null )
        {
          fieldElement.field.getGroup().resetReferences();
        }
      }
    }
    if( field instanceof FormulaField )
    {
      if( ( (FormulaField) field ).getFormulaType() == 3 )
      {
        ( (FormulaField) field ).resetReferences();
      }
    }
    if( text != null )
    {
      text.resetReferences();
    }
  }

  /**
   * Changes the aliases for all fields currently in use.
   * 
   * @param oldAlias
   *            The current alias for the columns that should be changed.
   * @param newAlias
   *            The new alias for the columns that should be changed.
   * @param db
   *            Used to access the database fields that are currently in use.
   * @throws ReportException
   */
  @Override
  void changeAllAliases( String oldAlias, String newAlias, Datasource db ) throws ReportException
  {
    Group group = getGroup();
    if( group != null )
    {
      group.changeAllAliases( oldAlias, newAlias, db );
    }
    // The group aliases are changed before those of the base element.
    super.changeAllAliases( oldAlias, newAlias, db );
  }

  //############### Loading and saving
  //**********************************************************************
  //** methods to write/read XML
  //**********************************************************************

  @Override
  public NodeParser parseElement( ReportElementType type, String localName, Attributes attrs, Map<String, Object> lineNumber ) throws FatalParserException
  {
    Element subElement = null;
    // Common, border, hyperlink and row property blocks are handled before the element name is
    // looked at; any other type falls through to the name switch.
    if( type != null )
    {
      switch( type )
      {
        //Basic type - parse with superclass
        case CommonProperties :
        case BorderProperties :
        case HyperlinkProperties :
        {
          return super.parseElement( type, localName, attrs, lineNumber );
        }
        //row properties and property formulas are parsed here
        case CrossTabRowProperties :
        {
          return parsePropertyFormula( localName, attrs );
        }
      }
    }

    ReportElementType elementType = ReportElementType.fromName( localName );
    switch( elementType )
    {
      case Element :
      {
        int[] rect = AttributeUtils.readBounds( attrs );
        String elType = attrs.getValue( "type" );
        if( elType != null )
        {
          ElementType elementSubType = ElementType.defaultElementType;
          try
          {
            // An unknown type name leaves the default element type, which matches neither case, so
            // no sub element is made and null is returned.
            elementSubType = ElementType.valueOf( elType );
          }
          catch( IllegalArgumentException e )
          {
            //keep going; we'll eventually return a "null" subelement
            //because the element does not get created.
          }
          
          switch( elementSubType )
          {
            case Text :
            {
              subElement = addText( rect[0], rect[1], rect[2], rect[3] );
              ( (Text) subElement ).hidden = true;
            }
            break;
            case FieldElement :
            {
              try
              {
                //create a blank FieldElement, and hide it, 
                //since it will get overwritten eventually.
                FormulaField ff = report.getFields().addFormulaField( "Error: Field", "123", 3 );
                FieldElement fotherElement = createFieldElement( rect[0], rect[1], rect[2], rect[3], ff );
                fotherElement.hidden = true;
                //Tricky! Make sure that the field element does not load values.
                int valueType = fotherElement.field.valueType;
                // Setting the value type to 255 before ensureValuesLoaded keeps the placeholder
                // field from loading real values; the original type is put back right after, so
                // this line, the next and the restore must stay together.
                fotherElement.field.valueType = 255;
                fotherElement.ensureValuesLoaded();
                fotherElement.field.valueType = valueType;
                subElement = fotherElement;
              }
              catch( Exception e )
              {
                //keep going; we'll eventually return a "null" subelement
                //because the element does not get created.
              }
            }
            break;
          }
        }
      }
      break;
      case Reference :
      {
        Field foundField = null;
        try
        {
          // A failed lookup is only printed; the row then keeps its previous field.
          foundField = Fields.readFieldReference( attrs, engine.reportContext );
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
        if( foundField != null )
        {
          // A referenced formula is disabled when linked to the row.
          if( foundField instanceof FormulaField )
          {
            ( (FormulaField) foundField ).enabled = false;
          }
          setField( foundField );
        }
      }
      break;
    }
    return subElement;
  }

  /**
   * Links this row to the field of its field element when the element has been read. <br>
   * THIS METHOD CLOBBERS the parent field.
   */
  @Override
  public void parseEndElement( ReportElementType type, String localName, Map<String, Object> lineNumber ) throws FatalParserException
  {
    // Only the end of an Element child triggers linking, and only when a field element with a
    // field exists; rows holding a static text keep their field unchanged.
    if( ReportElementType.fromName( localName ) == ReportElementType.Element && fieldElement != null && fieldElement.field != null )
    {
      // link the actual field
      this.field = fieldElement.field.getField();
      fieldElement.fieldSet = true;
    }
  }

  /**
   * Unknown tokens are ignored; inset values that are not numbers throw NumberFormatException.
   */
  void setPropertyValue( int propertyToken, String value )
  {
    switch( propertyToken )
    {
      case 451:
        suppressGroupLabel = Boolean.valueOf( value ).booleanValue();
        return;
      case 452:
        suppressSubTotal = Boolean.valueOf( value ).booleanValue();
        return;
      case 470:
        leftInset = Integer.parseInt( value );
        return;
      case 471:
        rightInset = Integer.parseInt( value );
        return;
      case 472:
        topInset = Integer.parseInt( value );
        return;
      case 473:
        bottomInset = Integer.parseInt( value );
        return;
      default:
        return;
    }
  }

  /**
   * Reads a row property value or creates a property formula. <br>
   * Returns the new property formula, otherwise null.
   */
  NodeParser parsePropertyFormula( String localName, Attributes attrs )
  {
    String propertyName = attrs.getValue( "value" );
    CrossTab.Attribute attr = CrossTab.Attribute.DefaultAttribute;
    try
    {
      attr = CrossTab.Attribute.valueOf( localName );
    }
    catch( IllegalArgumentException e )
    {
      //do nothing
    }
    // Apart from PropertyFormula every attribute needs a value attribute; without one nothing is
    // read and null is returned.
    if( !attr.equals( CrossTab.Attribute.PropertyFormula ) )
    {
      if( propertyName == null )
      {
        return null;
      }
    }

    switch( attr )
    {
      case SuppressGroupLabel:
        suppressGroupLabel = Boolean.valueOf( propertyName ).booleanValue();
        break;
      case SuppressSubTotal:
        suppressSubTotal = Boolean.valueOf( propertyName ).booleanValue();
        break;
      case LeftInset:
        // Integer.parseInt throws NumberFormatException on a value that is not a number, and that
        // exception is not caught here.
        leftInset = Integer.parseInt( propertyName );
        break;
      case RightInset:
        rightInset = Integer.parseInt( propertyName );
        break;
      case TopInset:
        topInset = Integer.parseInt( propertyName );
        break;
      case BottomInset:
        bottomInset = Integer.parseInt( propertyName );
        break;
      case PropertyFormula:
        try
        {
          // add property formula
          FormulaField formula = new FormulaField( report );
          formula.setFormulaType( 3 );
          // Formula text "0" is set only so setPropertyFormula accepts the formula; it is emptied
          // again right after, and the parser fills in the real text.
          formula.setFormulaText( "0" ); // just to initialize
          setPropertyFormula( formula, 3, "" );
          formula.setFormulaText( "" );
          String propType = attrs.getValue( "propertyType" );
          if( propType != null )
          {
            // Without a propertyType attribute the token stays unset, so setFormulaField later
            // passes the formula on to the base element.
            formula.propertyToken = PropertyConstants.toToken( propType );
          }
          return formula;
        }
        catch( Exception e )
        {
          // creation failed; nothing is returned
        }
      // A failed creation falls through to default and null is returned.
      default:
        break;
    }
    return null;
  }

  /**
   * Writes the row properties as XML.
   */
  void writeProperties( PrintWriter w, int level )
  {
    String spaces = BaseUtils.getSpaces( level );
    level++;

    StringBuffer sb = new StringBuffer();
    XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.SuppressGroupLabel.name(), XmlWriter.booleanToString( suppressGroupLabel ) );
    if( suppressGroupLabelFormula != null )
    {
      suppressGroupLabelFormula.saveProperty( sb, level, "suppressGroupLabel" );
    }
    XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.SuppressSubTotal.name(), XmlWriter.booleanToString( suppressSubTotal ) );
    if( suppressSubTotalFormula != null )
    {
      suppressSubTotalFormula.saveProperty( sb, level, "suppressGroupTotal" );
    }
    // Insets are written only when positive, so a zero or negative inset is dropped and reads back
    // as 0.
    if( leftInset > 0 )
    {
      XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.LeftInset.name(), XmlWriter.intToString( leftInset ) );
    }
    if( rightInset > 0 )
    {
      XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.RightInset.name(), XmlWriter.intToString( rightInset ) );
    }
    if( topInset > 0 )
    {
      XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.TopInset.name(), XmlWriter.intToString( topInset ) );
    }
    if( bottomInset > 0 )
    {
      XmlWriter.appendValueElement( sb, level, CrossTab.Attribute.BottomInset.name(), XmlWriter.intToString( bottomInset ) );
    }

    // The properties block is skipped when empty, though the two suppress flags are always
    // appended, so in practice it is always written.
    if( sb.length() > 0 )
    {
      w.print( spaces + "<" + "CrossTabRowProperties" + ">\n" );
      w.print( sb );
      w.print( spaces + "<" + "/" + "CrossTabRowProperties" + ">\n" );
    }
  }

  /**
   * Writes XML for this row.
   */
  @Override
  void writeElement( PrintWriter w, int level )
  {
    String spaces = BaseUtils.getSpaces( level );
    level++;
    // The count attribute is the length of elements, or 0 when the array is null.
    w.print( spaces + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", elements == null ? XmlWriter.intToString( 0 ) : XmlWriter.intToString( elements.length ) ) + getAdditionalAttributes() + ">\n" );

    writeProperties( w, level );
    writeCommonProperties( w, level, propertyDefaults );
    writeBorderProperties( w, level, propertyDefaults );
    writeHyperlinkProperties( w, level );

    if( text != null )
    {
      // Saving marks the row and both children hidden, changing their state as a side effect of
      // writing.
      hidden = true;
      text.hidden = true;
      text.writeElement( w, level );
    }
    if( fieldElement != null )
    {
      hidden = true;
      fieldElement.hidden = true;
      // The field element is indented one level deeper than the text.
      fieldElement.writeElement( w, level + 1 );
    }

    w.print( spaces + "<" + "/" + "Element" + ">\n" );
  }

  //**********************************************************************
  //** methods for designer support
  //**********************************************************************

  /**
   * Links a field to a grouping, replacing the current setting (if any)
   */
  @Override
  public void setField( Field field )
  {
    // The call to super comes first; the group is then looked up from the field element, so with
    // no field element the group is left untouched.
    super.setField( field );
    Group group = getGroup();
    if( group != null )
    {
      int type = -1;
      int valueType = field.getValueType();
      // Only value types 9, 15 and 10 update the group; for any other type the group keeps its old
      // field and this.field is still the value set by super.setField.
      if( valueType == 9 || valueType == 15 || valueType == 10 )
      {
        if( valueType == 10 )
        {
          group.setSectionWillBePrinted( 10 );
        }
        else if( valueType == 9 || valueType == 15 )
        {
          group.setSectionWillBePrinted( 0 );
        }
        // The field and group point at each other, so both links are set together.
        group.setField( field );
        field.setGroup( group );
        this.field = field;
      }
    }
  }
}
