package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * <p>
 * This class manages the specified order for a group: a list of named groups (Value
 * Range Groups), each defined by a formula. Group names must be unique. <br>
 * The last option is the handling for all records that cannot be grouped in one of the
 * named groups. These are called other records. There are three possible states:
 * <ul>
 * <li>Create a group with the name specified in "OtherName", or</li>
 * <li>discard these records, or</li>
 * <li>the records are left in the "own" innermost group.</li>
 * </ul>
 * </p>
 */
public class SpecifiedOrder implements Serializable, NodeParser {

  /**
   * names and formulas are parallel arrays of equal length: names[i] is the group defined by
   * formulas[i]. Every change replaces or updates both together.
   */
  private String[] names = new String[0]; // never null
  private FormulaField[] formulas = new FormulaField[0]; // never null
  /**
   * Built anew by every call of appendNotFormulas.
   */
  private StringBuffer combinedFormula;
  /**
   * New orders group other records under otherName, which defaults to "Other".
   */
  private int otherType = OTHER_RECORDS_GROUP_TO_OTHERS;
  private String otherName = "Other";
  private Engine engine;

  /**
   * Other records are grouped to the others. This is the initial default value.
   */
  public final static int OTHER_RECORDS_GROUP_TO_OTHERS = 0;

  /**
   * Other records will be discarded and not used to print in the output.
   */
  public final static int OTHER_RECORDS_DISCARD = 1;

  /**
   * Other records will be kept in the inner most group.
   */
  public final static int OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2;

  void setEngine( Engine engine ) {
    this.engine = engine;
  }

  /**
   * Returns the actual number of groups added to the specified order specifier.
   * 
   * @return the number of groups
   */
  public final int getCount() {
    if( names == null ) {
      return 0;
    }
    return names.length;
  }

  /**
   * Return the name (Value Range Group) at the given index.
   * 
   * @param index 0-based index number, must not be negative.
   * @return the group name
   */
  public String getName( int index ) {
    // checkIndex rejects only negative values. An index at or past getCount() fails on the array
    // access with ArrayIndexOutOfBoundsException.
    checkIndex( index );
    return names[index];
  }

  /**
   * Returns the formula from the formula field reference representing the group
   * definition. The state from the field is not changed.
   * 
   * @param index 0-based index number, must not be negative.
   * @return The formula
   */
  public String getFormula( int index ) {
    checkIndex( index );
    return formulas[index].getFormula();
  }

  /**
   * Return all "not <formula>" formulas chained with 'AND'. If there is only one
   * group, there is no 'AND' added to the formulas. Scientific writing:
   * "f1 AND f2 AND f3...", where f is the formula "NOT (<valueOfGroup>)". The result is
   * built on every call.
   * 
   * @param allNots the completing formula for an other group.
   */
  void appendNotFormulas( StringBuffer allNots ) {
    // For groups with formulas a and b this yields " NOT (a) AND  NOT (b)", with two spaces after
    // AND. With no groups, nothing is appended.
    combinedFormula = null;
    if( combinedFormula == null ) {
      combinedFormula = new StringBuffer();
      for( int i = 0; i < names.length; i++ ) {
        combinedFormula.append( " NOT (" );
        combinedFormula.append( formulas[i].getFormula() );
        combinedFormula.append( ")" );
        if( i < names.length - 1 ) {// is not the last entry
          combinedFormula.append( " AND " );
        }
      }
    }
    allNots.append( combinedFormula );
  }

  /**
   * Returns the formula field reference at the given index. The state from the field
   * is not changed.
   * 
   * @param index 0-based index number, must not be negative.
   * @return The formula field reference
   */
  public FormulaField getFormulaField( int index ) {
    checkIndex( index );
    return formulas[index];
  }

  /**
   * Add a new formula field reference to the end of list of groups. <br>
   * 
   * @param groupName the name of the new group. It cannot be null or a name which is
   *            already set to another group.
   * @param formula The formula which is the definition for the group. It cannot be
   *            null and must be a property formula field.
   * @return Returns the index number in the list of the added group.
   */
  public int add( String groupName, FormulaField formula ) {
    if( groupName == null ) {
      throw new IllegalArgumentException( "Parameter 'name' is null." );
    }
    if( formula == null ) {
      throw new IllegalArgumentException( "Parameter 'formula' is null." );
    }
    // Type 3 is the property formula type named in the message. Other formula types are rejected.
    if( formula.formulaType != 3 ) {
      throw new IllegalArgumentException( "A property formula field is required here, but "
          + FormulaField.getFormulaTypeName( formula.formulaType ) + " found." );
    }
    // Checked here and again in insertFormula, so a duplicate is reported before anything changes.
    if( findName( groupName ) >= 0 ) {
      throw ArgumentExceptions.nameAlreadyExistsException( engine, "SpecifiedOrder", groupName );
    }

    // Evaluates to names.length in both cases, which appends at the end.
    int index = names.length == 0 ? 0 : names.length;
    return insertFormula( index, groupName, formula );
  }

  /**
   * Add a new group and the formula definition to the end of list of groups. The
   * formula string is added to the fields of the engine as a property formula field.
   * <br>
   * 
   * @param groupName the name of the new group. It cannot be null or a name which is
   *            already set to another group.
   * @param formulaText The formula as string which is the definition for the group.
   * @return Returns the index number in the list of the added group.
   * @throws ReportException if the formula field cannot be created
   */
  public int add( String groupName, String formulaText ) throws ReportException {
    // The duplicate check runs before the formula field is created, so a rejected name adds
    // nothing to the engine's fields. A null groupName fails here with a NullPointerException from
    // findName.
    if( findName( groupName ) >= 0 ) {
      throw ArgumentExceptions.nameAlreadyExistsException( engine, "SpecifiedOrder", groupName );
    }
    // The formula field takes the group's name and type 3, so the add(String, FormulaField) call
    // below accepts it.
    FormulaField field = engine.getFields().addFormulaField( groupName, formulaText, 3 );
    return add( groupName, field );
  }

  /**
   * <p>
   * Insert the formula field reference in the parameters 'name' and 'formula' to the
   * specified index position of the group list.
   * </p>
   * <p>
   * The index number must be in range from 0 (inserts a group at the start of the list)
   * and up to the actual number of groups in the list (means adding a new group at the
   * end of the list).
   * </p>
   * 
   * @param index the position in the list where to insert the item
   * @param name The name of the group (the Value Range Group). Cannot be null.
   * @param formula The formula for the group definition.
   * @return the index of the inserted group
   */
  private int insertFormula( int index, String name, FormulaField formula ) {
    // Valid positions are 0..names.length inclusive. names.length appends.
    checkIndex( index );
    if( name == null ) {
      throw ArgumentExceptions.invalidArgumentException( engine, index, "Name is null" );
    }
    if( index > names.length ) {
      throw ArgumentExceptions.invalidArgumentException( engine, index, "Index" );
    }
    // check it: the name is unique?
    if( findName( name ) >= 0 ) {
      throw ArgumentExceptions.nameAlreadyExistsException( engine, "SpecifiedOrder", name );
    }
    // Inserting X at 1 into [A, B] copies A, shifts B to slot 2, then sets slot 1, giving [A, X,
    // B].
    String[] nameTemp = new String[names.length + 1];
    FormulaField[] formulaTemp = new FormulaField[formulas.length + 1];

    System.arraycopy( names, 0, nameTemp, 0, index );
    System.arraycopy( formulas, 0, formulaTemp, 0, index );

    System.arraycopy( names, index, nameTemp, index + 1, names.length - index );
    System.arraycopy( formulas, index, formulaTemp, index + 1, formulas.length - index );

    nameTemp[index] = name;
    formulaTemp[index] = formula;

    // Both arrays are swapped in only after they are complete, so an exception above leaves the
    // old lists untouched.
    names = nameTemp;
    formulas = formulaTemp;
    return index;
  }

  /**
   * Returns the index number of the group name in the groups list starting with zero as
   * the first group. If the group name is not part of this specifier, the method
   * returns a negative value.
   * 
   * @param groupName the group name to find the index.
   * @return the index number as a zero based value or a negative value.
   */
  public int findName( String groupName ) {
    // An exact, case-sensitive, linear search. "a" and "A" are different groups.
    for( int i = 0; i < getCount(); i++ ) {
      if( groupName.equals( names[i] ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Turns a missing name into a name-not-found exception instead of -1.
   */
  private int requireIndex( String groupName ) {
    int index = findName( groupName );
    if( index < 0 ) {
      throw ArgumentExceptions.nameNotFoundException( engine, groupName );
    }
    return index; 
  }

  /**
   * Checks only the lower bound. Each caller checks the upper bound itself, or the array access
   * does.
   */
  private void checkIndex( int index ) {
    if( index < 0 ) {
      throw ArgumentExceptions.negativeParamException( engine, "index", index );
    }
  }

  /**
   * Remove the group reference identified by the 0-based index of the group name in
   * the groups list.
   * 
   * @param index the index for the group entry (formula/field reference) to be deleted.
   */
  public void remove( int index ) {
    checkIndex( index );

    // make sure the dependencies in the field collection are updated
    FormulaField formulaField = getFormulaField( index );
    formulaField.resetReferences();

    // Removing 1 from [A, X, B] copies A, then shifts B down, giving [A, B]. On an empty list,
    // getFormulaField above already throws.
    String[] nameTemp = new String[names.length - 1];
    FormulaField[] formulaTemp = new FormulaField[formulas.length - 1];

    System.arraycopy( names, 0, nameTemp, 0, index );
    System.arraycopy( formulas, 0, formulaTemp, 0, index );

    System.arraycopy( names, index + 1, nameTemp, index, names.length - index - 1 );
    System.arraycopy( formulas, index + 1, formulaTemp, index, formulas.length - index - 1 );

    names = nameTemp;
    formulas = formulaTemp;
  }

  /**
   * Remove the group with the given name.
   * 
   * @param groupName the group to delete from the group list
   */
  public void remove( String groupName ) throws ReportException {
    int index = requireIndex( groupName );
    remove( index );
  }

  /**
   * Moves the value range group identified by the 0-based parameter 'groupIndex' by
   * adding the 'offset' to the original group index.
   * 
   * For example, by calling groups.move( 2, -1 ) the group with index = 2 is moved to
   * index = 1.
   * 
   * @param groupIndex the index of the group to move within the group list.
   * @param offset a value to move a group backward or forward.
   */
  public void move( int groupIndex, int offset ) throws ReportException {
    checkIndex( groupIndex );
    if( offset == 0 ) {
      return;
    }
    // The target must lie in 0..names.length-1. For example, move(2, -1) with three groups moves
    // the group to index 1.
    if( offset + groupIndex < 0 ) {
      throw ArgumentExceptions.invalidArgumentException( engine, offset, "Offset" );
    }
    if( offset + groupIndex >= names.length ) {
      throw ArgumentExceptions.invalidArgumentException( engine, offset, "Offset" );
    }
    String name = getName( groupIndex );
    FormulaField formula = getFormulaField( groupIndex );
    // Removing first lets insertFormula's uniqueness check pass for the group's own name. Because
    // the list has just shrunk by one, any target index up to the new length is a valid insert
    // position.
    remove( groupIndex );
    insertFormula( groupIndex + offset, name, formula );
  }

  /**
   * Moves the group with the given name by the given offset.
   * 
   * @param groupName the name of the group to move
   * @param offset a value to move a group backward or forward.
   */
  public void move( String groupName, int offset ) throws ReportException {
    int index = requireIndex( groupName );
    move( index, offset );
  }

  /**
   * Overrides the current existing formula by a new formula entered in the parameter
   * 'formula'.
   * 
   * @param index 0-based index number
   * @param formula the new FormulaField reference, cannot be null and must be a
   *            property formula field.
   */
  public void setFormula( int index, FormulaField formula ) {
    if( formula == null ) {
      throw new IllegalArgumentException( "Parameter 'formula' is null." );
    }
    if( formula.formulaType != 3 ) {
      throw new IllegalArgumentException( "A property formula field is required here, but "
          + FormulaField.getFormulaTypeName( formula.formulaType ) + " found." );
    }
    checkIndex( index );
    // Unlike getFormulaField, this rejects an index past the end with an invalid-argument
    // exception.
    if( index >= formulas.length ) {
      throw ArgumentExceptions.invalidArgumentException( engine, index, "Index" );
    }
    formulas[index] = formula;
  }

  /**
   * Overrides the current existing name with a new name from the parameter 'name'.
   * 
   * @param index 0-based index number
   * @param groupName the new group name, cannot be null. If the name is already used
   *            by another group, an exception is thrown.
   */
  public void setName( int index, String groupName ) {
    if( groupName == null ) {
      throw new IllegalArgumentException( "Parmeter 'name' is null." );
    }
    checkIndex( index );
    int idx = findName( groupName );
    // A match at the same index is allowed, so renaming a group to its current name succeeds.
    if( idx >= 0 && idx != index ) {
      throw ArgumentExceptions.nameAlreadyExistsException( engine, "SpecifiedOrder", groupName );
    }
    if( index >= names.length ) {
      throw ArgumentExceptions.invalidArgumentException( engine, index, "Index" );
    }
    names[index] = groupName;
    // The group name is already changed. If renaming the formula field fails, only the formula
    // field keeps its old name.
    try {
      formulas[index].setName( groupName );
    } catch( ReportException e ) {
      // renaming the formula field is optional
    }
  }

  /**
   * Return the name for the Others group. This name is used if the records do not
   * relate to one of the groups
   * 
   * @return the name of the Others group.
   */
  public String getOtherName() {
    return otherName;
  }

  /**
   * Set the name for the others group. The name must be not null and a non-empty
   * string.
   * 
   * @param otherName The new name of the others group.
   */
  public void setOtherName( String otherName ) {
    // Both null and "" are rejected, so the others group always has a printable name.
    if( otherName == null || otherName.length() == 0 ) {
      throw ArgumentExceptions.argumentEmptyException( engine, "OtherName" );
    }
    this.otherName = otherName;
  }

  /**
   * Return the type how to handle the other group. This can be one of the states:
   * <ul>
   * <li>{@link #OTHER_RECORDS_GROUP_TO_OTHERS}</li>
   * <li>{@link #OTHER_RECORDS_DISCARD}</li>
   * <li>{@link #OTHER_RECORDS_LEAVE_IN_OWN_GROUP}</li>
   * </ul>
   * 
   * @return the type of others group
   */
  public int getOtherType() {
    return otherType;
  }

  /**
   * Set the type of the others group. The provided type number can be one of the states:
   * <ul>
   * <li>{@link #OTHER_RECORDS_GROUP_TO_OTHERS}</li>
   * <li>{@link #OTHER_RECORDS_DISCARD}</li>
   * <li>{@link #OTHER_RECORDS_LEAVE_IN_OWN_GROUP}</li>
   * </ul>
   * 
   * @param otherType the others group handling type.
   */
  public void setOtherType( int otherType ) {
    // Any int is stored. The three OTHER_RECORDS constants are not enforced.
    this.otherType = otherType;
  }

  /**
   * Creates a textual representation of the specified order.
   *
   * @return a <code>String</code> object describing the specified order.
   */
  public String paramString() {
    // The output has the form 63:{{"name","formula"},...}. The otherName is appended only for
    // OTHER_RECORDS_GROUP_TO_OTHERS, for example 63:{{"A","f"}}Other. The formula part comes from
    // the FormulaField's string conversion, not from getFormula().
    String code = Integer.toString( 63 );
    String tag = code + ":";
    int numGroups = names.length;
    String result = tag + "{";
    for( int i = 0; i < numGroups; i++ ) {
      result += "{\"" + names[i] + "\",\"" + formulas[i] + "\"}";
      if( i < numGroups - 1 ) {
        result += ",";
      }
    }
    result += "}";

    // add other info
    if( otherType == 0 ) {
      result += otherName;
    }

    return result;
  }

  /**
   * Maps the XML attribute names to the codes used when parsing attributes.
   */
  static void registerAttributeCodes( StringIntMap attributeMap ) {
    attributeMap.put( "others group name", 272 );
    attributeMap.put( "others", 273 );
  }

  // /////////////////////////////////////////////////////////////
  // write a specifiedOrder
  // /////////////////////////////////////////////////////////////

  void writeLegacyXml( StringBuffer result, int level ) {
    String spaces = BaseUtils.getSpaces( level );
    // The legacy layout writes the others settings as Attribute elements. readXml accepts both
    // this layout and the one from writeXml.
    result.append( spaces + "<" + "ValueRangeList" + XmlWriter.attributeString( "count", XmlWriter.intToString( names.length ) ) + ">\n" + "\n" );
    for( int i = 0; i < names.length; i++ ) {
      result.append( spaces + " " + " " + "<" + "ValueRange" + XmlWriter.attributeString( "name",
          names[i] ) + XmlWriter.attributeString( "formula", formulas[i].getFormula() ) + "/" + ">\n" + "\n" );
    }
    // Raised only for the two attribute elements and lowered again before the closing tag.
    ++level; // attributes have more indention
    BaseUtils.getSpaces( level );

    XmlWriter.writeAttributeElement( result, level, "others", XmlWriter.intToString( otherType ) );

    XmlWriter.writeAttributeElement( result, level, "others group name", otherName );
    --level;
    spaces = BaseUtils.getSpaces( level );
    result.append( spaces + "<" + "/" + "ValueRangeList" + ">\n" + "\n" );

  }

//legacy reads old and XML reports
void readXml( org.w3c.dom.Element element ) {
  
  // The count is parsed only so that a malformed value throws NumberFormatException. Groups are
  // taken from the actual ValueRange children.
  String count = element.getAttribute( "count" ); // optional
  if (count.length()>0) {
    Integer.parseInt(count); // must be parsed to test for parse error
  }
  
  final NodeList children = element.getChildNodes();
  for( int i = 0; i < children.getLength(); i++ ) {
    final Node nd = children.item( i );
    if( nd instanceof org.w3c.dom.Element ) {
      final org.w3c.dom.Element ee = (org.w3c.dom.Element)nd;
      final String tag = ee.getNodeName();
      if( tag.equals( "ValueRange" ) ) {
        String name = ee.getAttribute( "name" );
        String formula = ee.getAttribute( "formula" );
        // A failing add, such as a duplicate name or a bad formula, drops only that group, and
        // reading continues.
        try {
          add( name, formula );
        } catch( Exception ex ) {
          // ignore this error, we can recover
        }
      } else if( tag.equals( "Attribute" ) ) {
        String aName = ee.getAttribute( "name" );
        if( aName.length() > 0 ) {
          if( aName.equals( "others" ) ) {
            String val = ee.getAttribute( "value" );
            if( val.length() > 0 ) {
              // A non-numeric value throws NumberFormatException out of readXml.
              setOtherType( Integer.parseInt( val ) );
            }
          }
          else
            if( aName.equals( "others group name" ) ) {
              String val = ee.getAttribute( "value" );
              if( val != null && val.length() > 0 ) {
                // An unusable name falls back to the default "Other".
                try {
                  setOtherName( val );

                } catch( Exception ex ) {
                  otherName = "Other";
                }
              }
            }
        }

      } 
      else
      if( tag.equals( AttributeTag.Others.name() ) ) {
        // These are the element names written by writeXml, as opposed to the legacy Attribute form
        // above.
        String val = ee.getAttribute( "value" );
        if( val.length() > 0 ) {
          setOtherType( Integer.parseInt( val ) );
        }      
      }

      else
      if( tag.equals( AttributeTag.OthersGroupName.name() ) ) {
        String val = ee.getAttribute( "value" );
        if( val.length() > 0 ) {
          setOtherName( val );
        }
      }
    }
  }
}



  /**
   * We have the tags <ValueRangeList count="number of children">, which have ValueRange
   * as children. They carry name and formula.
   * <p>
   * <ValueRangeList count="number of children"> <ValueRange> ValueRange has attribute
   * "name" with the alias, extending Field and attribute "formula", a formula string.
   * </p>
   */
  public enum AttributeTag {
    DefaultAttribute,
    Others,
    OthersGroupName;
  }

  /**
   * Write a specifiedOrder
   * 
   * @param result the XML fragment of this specified order will be appended to the
   *            result StringBuffer
   * @param level the indention level
   */
  void writeXml( StringBuffer result, int level ) {
    String spaces = BaseUtils.getSpaces( level );
    // The same group layout as writeLegacyXml, but the others settings are written as value
    // elements named after AttributeTag.
    result.append( spaces + "<" + ReportElement.ValueRangeList.name()
        + XmlWriter.attributeString( "count", XmlWriter
            .intToString( names.length ) ) + ">\n" + "\n" );
    for( int i = 0; i < names.length; i++ ) {
      result.append( spaces + " " + " "
          + "<" + ReportElement.ValueRange.name()
          + XmlWriter.attributeString( "name", names[i] )
          + XmlWriter.attributeString( "formula", formulas[i].getFormula() )
          + "/" + ">\n" + "\n" );
    }
    ++level; // attributes have more indention
    BaseUtils.getSpaces( level );

    XmlWriter.writeValueElement( result, level, AttributeTag.Others.name()
        , XmlWriter.intToString( otherType ) );

    XmlWriter.writeValueElement( result, level, AttributeTag.OthersGroupName
        .name(), otherName );
    --level;
    spaces = BaseUtils.getSpaces( level );
    result.append( spaces + "<" + "/" + ReportElement.ValueRangeList.name() 
        + ">\n" + "\n" );

  }

  /**
   * update the dependency from collected formulas referencing outside fields.
   * 
   * @param oldName the old name which will be overwritten.
   * @param newName the new name which will replaced the old name.
   * @param outsideDatasourceConnection the datasource passed on to the formulas
   * @see FormulaField#updateReferences(String,String,com.inet.report.Datasource)
   */
  void updateReferences( String oldName, String newName, Datasource outsideDatasourceConnection ) throws ReportException {
    // Every group formula gets the rename, so references inside the group definitions follow the
    // renamed field.
    if( formulas != null && formulas.length > 0 ) {
      for( int i = 0; i < formulas.length; i++ ) {
        final FormulaField formula = formulas[i];
        formula.updateReferences( oldName, newName, outsideDatasourceConnection );
      }
    }
  }

  /**
   * Two specified orders are equal if they have the same group names and formulas and
   * the same others settings.
   */
  @Override
  public boolean equals( Object obj ) {
    // Formulas are compared by their text, not by field identity. Names are compared
    // case-sensitively and in order, so reordered groups are not equal.
    if( ! ( obj instanceof SpecifiedOrder ) )
      return false;
    SpecifiedOrder other = (SpecifiedOrder)obj;
    if( names.length != other.names.length )
      return false;
    for( int i = 0; i < names.length; i++ ) {
      if( !names[i].equals( other.names[i] ) )
        return false;
      if( !formulas[i].getFormula().equals( other.formulas[i].getFormula() ) )
        return false;
    }
    if( otherType != other.otherType )
      return false;
    if( !otherName.equals( other.otherName ) )
      return false;
    return true;
  }

  /**
   * The parser is not a DOM parser.
   */
  public boolean isDOMParser() {
    // Parsing goes through parseElement (SAX-style callbacks), so parseDOM is never needed.
    return false;
  }

  /**
   * Does nothing, this parser is not a DOM parser.
   * 
   * @param n the current Node to parse
   * @param tags the tags to receive the result.
   */
  public void parseDOM( org.w3c.dom.Node n, Map tags )
      throws ElementParseException {
  }

  static enum SpecifiedOrderAttributes {
    ValueRange,         
    Others,
    OthersGroupName;
  }

  public NodeParser parseElement( ReportElement parent, String localName, Attributes atts, Map tags ) throws ElementParseException {
    try {
      // valueOf throws IllegalArgumentException for any other local name. It is caught below and
      // logged as an unknown tag.
      SpecifiedOrderAttributes atr = SpecifiedOrderAttributes.valueOf( localName );
      switch( atr ) {
      case ValueRange:
        final String name = atts.getValue( "name" );
        final String formula = atts.getValue( "formula" );
        // A ValueRange without a name or formula is logged and skipped, not added.
        if( name == null || formula == null ) {
          BaseUtils.logError( "problem with ValueRange tag: [name='"+name+"', " +
          		"formula='"+formula+"']" );
        } else {
          try {
            add( name, formula );          
          } catch( ReportException ex ) {
            BaseUtils.logError( "problem with ValueRange tag: [name='"+name+"', " +
                "formula='"+formula+"']" );
            BaseUtils.printStackTrace( ex );
          }
        }
        break;
      case Others:
        final String others = atts.getValue( "value" );
        // A missing or non-numeric value throws NumberFormatException. The handler below catches
        // it, and it is logged as an unknown tag.
        setOtherType( Integer.valueOf( others ) );
        break;
      case OthersGroupName:
        final String othersName = atts.getValue( "value" );
        // A null or empty value is rejected by setOtherName, and the handlers below log it.
        setOtherName( othersName );
        break;
      }
    } catch( RuntimeException ex ) {
      BaseUtils.printStackTrace( ex );
      BaseUtils.logError( "unknown tag: "+localName );
    } catch( Exception ex  ) {
      BaseUtils.logError( "unknown tag: "+localName );
    }
    
    // Returning null means no nested parser handles this element's children.
    return null;
  }

  public void parseEndElement( ReportElement node, String localName, Map tags ) throws ElementParseException {
    // nothing required here
  }

  public void parseText(String text, Map tags) {
    // nothing required here
  }
}
