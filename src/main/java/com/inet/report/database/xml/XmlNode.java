package com.inet.report.database.xml;

import com.inet.report.BaseUtils;
import com.inet.report.database.csvdata.BooleanValueConverter;
import com.inet.report.database.csvdata.DataTypes;
import com.inet.report.database.csvdata.DateValueConverter;
import com.inet.report.database.csvdata.NumberValueConverter;
import com.inet.report.database.csvdata.TimeValueConverter;
import com.inet.report.database.csvdata.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node in the XML Tree
 *
 */
class XmlNode {
  
  /**
   * Null only for the root node; toString and the reference-column rule rely on this.
   */
  @Nullable
  private final XmlNode parent;
  
  @Nonnull
  private final String name;

  @Nonnull
  private final LinkedHashMap<String, XmlNode> children = new LinkedHashMap<String, XmlNode>();
  
  @Nonnull
  private final DataTypes dataTypes;
  
  private String value;
  
  // -1 means the type is not detected yet
  private int type = -1;
  
  private ValueConverter<?> valueConverter;
  
  /**
   * Holds every raw value until the type is fixed; set to null after that so later values are no
   * longer collected.
   */
  private ArrayList<String> scannedValues = new ArrayList<String>();
  
  private IntegerNode idCounter;

  /**
   * @param name the node name
   * @param locale the locale for the value detection
   */
  XmlNode(@Nonnull  String name, Locale locale) {
    this(null, name , locale);
  }
  
  /**
   * @param parent the parent node or null
   * @param name the node name
   * @param locale the locale for the value detection
   */
  XmlNode(@Nullable XmlNode parent, @Nonnull  String name, Locale locale){
    this.parent = parent;
    this.name = name;
    this.dataTypes = new DataTypes(locale);
  }
  
  void incrementId(){
    if (idCounter != null){
      idCounter.increment();
    }
  }
  
  /**
   * @return the parent
   */
  @Nullable
  XmlNode getParent() {
    return parent;
  }
  
  /**
   * @return the name
   */
  @Nonnull
  public String getName() {
    return name;
  }
  
  /**
   * @param name the name of the child
   * @return the existing or new child node
   */
  @Nonnull
  XmlNode getOrCreateChild(@Nonnull String name) {
    XmlNode child = children.get(name);
    if (child == null) {
      // Only nodes two or more levels below the root get a reference column, so top-level tables
      // and their direct rows do not get one.
      if(children.size() == 0 && parent!=null && parent.getParent() != null){
        // the first child of a nested node gets a reference column to the id of the parent node
        XmlNode node = new ReferenceXmlNode(parent, parent.getOrCreateIdNode(), dataTypes.getLocale());
        children.put(node.getName(), node);
      }
      child = new XmlNode(this, name, dataTypes.getLocale());
      children.put(name, child);
    }
    return child;
  }
  
  /**
   * @return the id node of this node, created on first call
   */
  @Nonnull 
  private XmlNode getOrCreateIdNode() {
    // The id column is created once per node and stored in its parent, keyed as name + "_Id", e.g.
    // "row_Id".
    if(idCounter == null){
      String idName = this.name+"_Id";
      idCounter = new IntegerNode(parent, idName, dataTypes.getLocale());
      children.put(idName, idCounter);
    }
    return idCounter;
  }

  /**
   * @return the child nodes
   */
  @Nonnull
  Collection<XmlNode> getChildren() {
    // remove reference nodes from map and add it again so the order of the columns will be correct
    String[] keys = children.keySet().toArray(new String[children.size()]);
    for (String key : keys) {
      XmlNode node = children.get(key);
      // Subclasses (reference and id nodes) are removed and put back so they move to the end of
      // the insertion order; plain child nodes keep their first-seen order.
      if (node.getClass() != XmlNode.class) {
        children.remove(key);
        children.put(key, node);
      }
    }
    return children.values();
  }

  /**
   * @return the count of child nodes
   */
  int getChildCount() {
    return children.size();
  }

  /**
   * @param value the current value
   */
  void scanValue(@Nonnull String value) {
    this.value = value;
    // A null list means the type is already fixed, so later values are stored but not scanned.
    if(scannedValues != null){
      // scan values only if we need them for the type detection
      // the scannedValues array will be null if the type is already set
      dataTypes.scanValue(value);
      scannedValues.add(value);
    }
  }

  /**
   * Return the current value as the correct object Type
   */
  Object getValue() {
    // If conversion fails the raw string is returned, so a column can hold a mix of converted
    // objects and strings.
    if(valueConverter != null){
      try {
        return valueConverter.convert(value);
      }catch(Exception e){
        // at this point we can not return an error.
        BaseUtils.printStackTrace(e);
      }
    }
    return value;
  }

  /**
   * set the 'value' null to indicate that the value is not set in this row.
   */
  void clearValue() {
    value = null;
  }
  
  /**
   * Set the type from schema
   * clear the 'scannedValues' to indicate that the type is set.
   * @param uint the type
   */
  void setType(int uint) {
    type = uint;
    scannedValues = null;
  }

  /**
   * @return the type of the node
   */
  int getType() {
    // Detection runs once, on the first call, using only the values scanned up to then; values
    // read later do not change the result.
    if(type == -1){
      type = detectType();
      scannedValues = null; // the type is found, so clear all scanned values.
    }
    return type;
  }
  
  /**
   * calculate the type from the scanned values.
   * @return the detected type
   */
  private int detectType() {
    // IPv4 addresses and empty values are handled as string (11)
    if(dataTypes.isIPv4Possible()|| dataTypes.getMaxLength()==0){
      // Checked first, so an all-empty column or one holding IPv4-like text never becomes a date
      // or number.
      return 11;
    }
    // The order matters: date is tried before number, boolean and time, and the first converter
    // that accepts every scanned value wins.
    if (dataTypes.isDatePossible()) {
      valueConverter = new DateValueConverter(dataTypes);
      if (canConvertAllValues()) {
        return ((DateValueConverter)valueConverter).isDateTime() ? 15 : 9;
      }
    }
    if (dataTypes.isNumberPossible()) {
      valueConverter = new NumberValueConverter(dataTypes);
      if (canConvertAllValues()) {
        return 6;
      }
    }
    if(dataTypes.isBooleanPossible()){
      valueConverter = new BooleanValueConverter();
      if(canConvertAllValues()){
        return 8;
      }
    }
    if(dataTypes.isTimePossible()){
      valueConverter = new TimeValueConverter(dataTypes);
      if(canConvertAllValues()){
        return 10;
      }
    }
    // Cleared so a converter left by a failed attempt is not used for string columns.
    valueConverter = null;
    return 11;
  }
  
  /**
   * try to convert all scanned values with the current converter.
   */
  private boolean canConvertAllValues(){
    try {
      for (int i = 0; i < scannedValues.size(); i++) {
        valueConverter.convert(scannedValues.get(i));
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * @return the ValueConverter for this field
   */
  ValueConverter<?> getConverter() {
    // Only builds a converter when none exists; with a schema type set, it is created only if the
    // scanned data still allows that type.
    if(valueConverter == null){
      switch(type){
      case 6:
        if (dataTypes.isNumberPossible()) {
          valueConverter = new NumberValueConverter(dataTypes);
        }
        break;
      case 15:
      case 9:
        if (dataTypes.isDatePossible()) {
          valueConverter = new DateValueConverter(dataTypes);
        }
        break;
      case 8:
        if (dataTypes.isBooleanPossible()) {
          valueConverter = new BooleanValueConverter();
        }
        break;
      case 10:
        if (dataTypes.isTimePossible()) {
          valueConverter = new TimeValueConverter(dataTypes);
        }
        break;
      }
    }
    return valueConverter; 
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    if(parent == null){
      return name;
    }
    return parent+"/"+name;
  }
}
