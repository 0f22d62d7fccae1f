package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Represents a field of a table.
 */
public class FieldVO extends VO implements IMatchable {
  
  /**
   * field is of unknown type
   */
  public static final int UNKNOWN = -1;
  
  /**
   * field is of number type.
   */
  public static final int NUMBER = 0;

  /**
   * field is of string type
   */
  public static final int STRING = 1;
  
  /**
   * field is of date type
   */
  public static final int DATE = 2;
  
  /**
   * field is of time type
   */
  public static final int TIME = 3;
  
  /**
   * field is of date and time type
   */
  public static final int DATETIME = 4;
  
  /**
   * field is of currency type
   */
  public static final int CURRENCY = 5;
  
  /**
   * field is of boolean type
   */
  public static final int BOOLEAN = 6;
  
  /**
   * field is of binary type
   */
  public static final int BINARY = 7;
  
  /**
   * field is of cursor type
   */
  public static final int CURSOR = 8;
  
  /**
   * Types of fields.
   */
  public enum FieldType {
    /**
     * Field of a database table
     */
    DatabaseField, 
    /**
     * unformatted formula, e.g. "A" & "B"
     */
    FormulaField, 
    /**
     * unformatted SQL, e.g. "SELECT count(*) FROM A"
     */
    SQLField, 
    /**
     * entry of any other unknown datasource
     */
    Other
  }
  
  private int valueType = UNKNOWN;

  private String name;
  private String tableSourceName;
  private FieldType fieldType;

  /**
   * An alias for this field.
   */
  private String alias;
  
  /**
   * Creates a representation for a field of a database table.
   * @param name the name of the field.
   * @param tableSourceName the name of the table
   * @param valueType the type of the field. 
   */
  public FieldVO(String name, String tableSourceName, int valueType) {
    this.name = name;
    this.tableSourceName = tableSourceName;
    this.valueType = valueType;
    this.fieldType = FieldType.DatabaseField;
    validate();
  }

  /**
   * Creates a representation for a field with the fieldType and the valueType, @param valueType
   * has to be one of the constants UNKNOWN to CURSOR.
   * @param name the name of the field.
   * @param fieldType the type of the field.
   * @param valueType the type of the field. 
   */
  public FieldVO(String name, FieldType fieldType, int valueType) {
    this.name = name;
    this.fieldType = fieldType;
    this.valueType = valueType;
    validate();
  }
  
  FieldVO() {
    // XML
  }
  
  private void validate() {
    if (valueType < -1 || valueType > 8) {
      throw new IllegalArgumentException("illegal argument 'valueType' " + valueType);
    }
    if (fieldType == null) {
      throw new IllegalArgumentException("Parameter 'fieldType' is null");
    }
    if (name == null || name.trim().length() == 0) {
      throw new IllegalArgumentException("Parameter 'name' is null or empty");
    }
    if (isDatabaseField() && (tableSourceName == null || tableSourceName.trim().length() == 0)) {
      throw new IllegalArgumentException("Parameter 'tableSourceName' is null or empty");
    }
  }
  
  /**
   * Returns the type of data that can be displayed in this field. 
   * @return the type of the field.
   */
  public int getValueType() {
    return valueType;
  }
  
  /**
   * true if and only if typeCode equals the type code of this object.
   * @param valueType the type of the field. 
   * @return true if and only if typeCode equals the type code of this object.
   */
  public boolean isTypeOf(int valueType) {
    return valueType == getValueType();
  }

  /**
   * Returns the name of the field without the table name. 
   * @return the name of the field without the table name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the alias of the field.
   * @return the alias of the field.
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Sets the alias for this field. Passing a new alias or set it to <code>null</code> means that no alias shall be used.
   * @param alias the alias of the field.
   */
  public void setAlias(String alias) {
    if (alias != null && alias.trim().length() == 0) {
      throw new IllegalArgumentException("Empty alias is not allowed");
    }
    this.alias = alias;
  }

  /**
   * Returns the name of the table where this field is located. 
   * @return the name of the table, may be <code>null</code>.
   */
  public String getTableSourceName() {
    return tableSourceName;
  }

  /**
   * Returns the alias if it differs from the name, otherwise the default full name.
   * @return the alias or the default full name.
   */
  public String getFullName() {
    if (alias != null && !alias.equals(name)) {
      return alias;
    }
    return getDefaultFullName();
  }

  private String getDefaultFullName() {
    if (isDatabaseField() && tableSourceName != null) {
      return getCCName();
    } else if (isFormulaField()) {
      return name;
    } else if (isSQLField()) {
      return name;
    } else {
      return name;
    }
  }

  /**
   * Returns the CC representation of this field without an alias.
   * @return the CC representation of this field without an alias.
   */
  public String getCCName() {
    if (isDatabaseField()) {
      return tableSourceName + "." + name;
    } else if (isFormulaField()) {
      return "@" + name;
    } else if (isSQLField()) {
      return "%" + name;
    } else {
      return name;
    }
  }

  /**
   * Implements the equals contract. Compares value type, field type and CC name of this object.
   * @param o the object to compare to.
   * @return true if and only if this object equals to the parameter object o.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FieldVO)) {
      return false;
    }
    FieldVO other = (FieldVO)o;

    return this.valueType == other.valueType 
        && this.fieldType == other.fieldType
        && this.getCCName().equals(other.getCCName());
  }

  /**
   * Calculates the hash code of this object and returns it.
   * @return the hash code of this object.
   */
  @Override
  public int hashCode() {
    int hashCode = this.fieldType.hashCode();
    hashCode = 31 * hashCode + this.getCCName().hashCode();
    hashCode = 31 * hashCode + this.valueType;
    return hashCode;
  }

  @Override
  public FieldVO copy() {
    FieldVO result;
    if (isDatabaseField()) {
      result = new FieldVO(name, tableSourceName, valueType);
    } else {
      result = new FieldVO(name, fieldType, valueType);
    }
    result.setAlias(alias);
    return result;
  }

  @Override
  public Element getXMLElement(Document document, Locale locale) {
    Element element = document.createElement(AdHocXmlTag.Field.name());
    element.setAttribute(AdHocXmlAttribute.type.name(), String.valueOf(valueType));
    element.setAttribute(AdHocXmlAttribute.name.name(), name);
    if (alias != null) {
      element.setAttribute(AdHocXmlAttribute.alias.name(), alias);
    }
    element.setAttribute(AdHocXmlAttribute.tablesourceName.name(), tableSourceName);
    element.setAttribute(AdHocXmlAttribute.fieldType.name(), fieldType.name());
    return element;
  }


  /**
   * Sets the data member of this object by interpreting the given element.
   */
  @Override
  public void readXMLElement(Element element) {
    NamedNodeMap attributes = element.getAttributes();
    if (attributes.getNamedItem(AdHocXmlAttribute.type.name()) != null) {
      valueType = Integer.parseInt(element.getAttribute(AdHocXmlAttribute.type.name()));
    }

    if (attributes.getNamedItem(AdHocXmlAttribute.fieldType.name()) != null) {
      fieldType = FieldType.valueOf(element.getAttribute(AdHocXmlAttribute.fieldType.name()));
    }
    if (attributes.getNamedItem(AdHocXmlAttribute.name.name()) != null) {
      name = element.getAttribute(AdHocXmlAttribute.name.name());
    }
    if (attributes.getNamedItem(AdHocXmlAttribute.alias.name()) != null) {
      alias = element.getAttribute(AdHocXmlAttribute.alias.name());
    }
    if (attributes.getNamedItem(AdHocXmlAttribute.tablesourceName.name()) != null) {
      tableSourceName = element.getAttribute(AdHocXmlAttribute.tablesourceName.name());
    }
    validate();
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public boolean matches(VO vo) {
    return equals(vo);
  }

  /**
   * Returns the type of the field.
   * @return the type of the field.
   */
  public FieldType getFieldType() {
    return fieldType;
  }
  
  /**
   * Returns true if this field represents a field in a database.
   * @return true if this field represents a field in a database.
   */
  public boolean isDatabaseField() {
    return fieldType == FieldType.DatabaseField;
  }
  
  /**
   * Returns true if this field represents a formula.
   * @return true if this field represents a formula.
   */
  public boolean isFormulaField() {
    return fieldType == FieldType.FormulaField; 
  }
  
  /**
   * Returns true if this field represents the result of an SQL query.
   * @return true if this field represents the result of an SQL query.
   */
  public boolean isSQLField() {
    return fieldType == FieldType.SQLField;
  }

  /**
   * Returns the name that shall be displayed in the UI. Depending of the parameter, it may be without the cc full name.
   * If this field has an alias, the alias will be returned.
   * @param shortName if true, return the alias or the plain name. Otherwise return the default full name.
   * @return the name that shall be displayed in the UI.
   * @see #getDefaultFullName()
   */
  public String getDisplayName(boolean shortName) {
    if (getAlias() != null && (shortName || !getAlias().equals(getName()))) {
      return getAlias();
    } else if (!shortName) {
      return getDefaultFullName();
    }
    return getName();
  }
}
