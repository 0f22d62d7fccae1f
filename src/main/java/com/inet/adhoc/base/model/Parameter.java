/*
 * Describes a column parameter by its name, two int type codes, remarks and an optional value, and
 * writes it as a Parameter element. The descriptive fields become attributes. The value is
 * Java-serialized, and its bytes are written as Arrays.toString text inside a CDATA child. Reading
 * reverses this: it parses the bracketed list back into bytes and deserializes them, accepting
 * only the JDK value classes listed in VALUE_CLASS_NAMES and arrays of them. A separate flag
 * records whether a value was ever set, so a null that was set on purpose can be told apart from
 * no value.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to store parameter description.
 */
public class Parameter extends VO {

  private String columnName;

  private int columnType;

  private int dataType;

  private String remarks;

  private Object value;

  /**
   * True once setValue has been called, even with null. It is serialized on its own, apart from
   * the value.
   */
  private boolean valueSet;

  /**
   * The constant names are used as the XML attribute names.
   */
  private enum ParameterAttribute {
    columnName, columnType, dataType, remarks, value, isSetValue;
  }

  /**
   * @param columnName the column name
   */
  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  /**
   * @return the column name
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * @param columnType the column type
   */
  public void setColumnType(int columnType) {
    this.columnType = columnType;
  }

  /**
   * @return the column type
   */
  public int getColumnType() {
    return columnType;
  }

  /**
   * @param dataType the data type
   */
  public void setDataType(int dataType) {
    this.dataType = dataType;
  }

  /**
   * @return the data type
   */
  public int getDataType() {
    return dataType;
  }

  /**
   * @param remarks the remarks
   */
  public void setRemarks(String remarks) {
    this.remarks = remarks;
  }

  /**
   * @return the remarks
   */
  public String getRemarks() {
    return remarks;
  }

  /**
   * @return the value
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the value and marks it as set.
   * @param value the value
   */
  public void setValue(Object value) {
    this.value = value;
    valueSet = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Null fields show up as the text "null".
    return columnName + ' ' + columnType + ' ' + dataType + ' ' + remarks;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement(Document aDocument, Locale locale) {
    Element element = aDocument.createElement(AdHocXmlTag.Parameter.name());
    element.setAttribute(ParameterAttribute.columnName.name(), columnName);
    element.setAttribute(ParameterAttribute.columnType.name(), String.valueOf(columnType));
    element.setAttribute(ParameterAttribute.dataType.name(), String.valueOf(dataType));
    element.setAttribute(ParameterAttribute.remarks.name(), remarks);
    // A null value writes no child at all, and reading then leaves value untouched.
    if (value != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Stays empty if serialization fails, and is then written as "[]".
      byte[] bytes = new byte[0];
      try {
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(value);
        bytes = baos.toByteArray();
        out.close();
      } catch (Exception e) {
        // ignore it, an empty array is written
      }

      // Writes the bytes as text, so {1, -2, 3} becomes "[1, -2, 3]".
      element.appendChild(aDocument.createCDATASection(Arrays.toString(bytes)));
    }
    element.setAttribute(ParameterAttribute.isSetValue.name(), String.valueOf(valueSet));

    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement(Element aElement) {
    columnName = aElement.getAttribute(ParameterAttribute.columnName.name());
    // DOM returns "" for an absent attribute, so a missing type attribute throws
    // NumberFormatException out of this method.
    columnType = Integer.parseInt(aElement.getAttribute(ParameterAttribute.columnType.name()));
    dataType = Integer.parseInt(aElement.getAttribute(ParameterAttribute.dataType.name()));
    remarks = aElement.getAttribute(ParameterAttribute.remarks.name());

    Node node = aElement.getFirstChild();
    if (node != null) {
      String str = node.getTextContent();
      // "[]" passes this check. Stripping the brackets leaves "", which gives zero tokens and an
      // empty array. The stream then fails to open, and that failure is caught below.
      if (str != null && str.trim().length() > 0) {
        // Removes the brackets: "[1, -2, 3]" becomes "1, -2, 3".
        str = str.substring(1);
        str = str.substring(0, str.length() - 1);
        // Comma and space each act as a separator on their own, so "1, -2, 3" gives the tokens 1,
        // -2 and 3 and an array of length 3.
        StringTokenizer tokens = new StringTokenizer(str, ", ");
        byte[] bytes = new byte[tokens.countTokens()];
        int counter = 0;
        while (tokens.hasMoreElements()) {
          String token = (String)tokens.nextElement();
          // This sits outside the try, so a token that is not a number or lies outside -128..127
          // throws NumberFormatException to the caller.
          bytes[counter++] = Byte.parseByte(token);
        }
        ObjectInputStream iStream;
        try {
          ByteArrayInputStream byteArrayOutputStream = new ByteArrayInputStream(bytes);
          // Every class descriptor read from the stream goes through isValueClassName. This
          // includes superclasses such as java.lang.Number for an Integer. A name not on the list
          // throws InvalidClassException, which is caught below.
          iStream = new ObjectInputStream(byteArrayOutputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              if (!isValueClassName(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "unsupported parameter value type");
              }
              return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
              // Proxy classes are always refused.
              throw new InvalidClassException("proxy", "unsupported parameter value type");
            }
          };
          // If reading fails for any reason, value keeps whatever it held before.
          value = iStream.readObject();
          iStream.close();

        } catch (Exception e) {
          // ignore it.
        }
      }
    }

    // parseBoolean gives false for a missing attribute or any text other than "true" in any case.
    valueSet = Boolean.parseBoolean(aElement.getAttribute(ParameterAttribute.isSetValue.name()));
  }

  /**
   * Names must match exactly, so subclasses that are not listed are refused.
   */
  private static final List<String> VALUE_CLASS_NAMES = Arrays.asList( "java.lang.Object", "java.lang.String", "java.lang.Boolean",
                                                                       "java.lang.Character", "java.lang.Number", "java.lang.Byte",
                                                                       "java.lang.Short", "java.lang.Integer", "java.lang.Long",
                                                                       "java.lang.Float", "java.lang.Double", "java.math.BigDecimal",
                                                                       "java.math.BigInteger", "java.util.Date", "java.sql.Date",
                                                                       "java.sql.Time", "java.sql.Timestamp" );

  /**
   * Checks whether a serialized class name denotes a JDK value type or an array of such types.
   * @param name the class name from the stream
   * @return true if the class may be read as a parameter value
   */
  private static boolean isValueClassName(String name) {
    if (name == null) {
      return false;
    }
    String element = name;
    // Array names lose their leading brackets. "[[I" becomes "I", which is one character and so
    // counts as a primitive array. "[Ljava.lang.String;" becomes "java.lang.String", which is then
    // checked against the list. "[Ljava.util.List;" fails that check.
    if (element.startsWith("[")) {
      element = element.replaceFirst("^\\[+", "");
      if (element.length() == 1) {
        return true; // array of a primitive type
      }
      if (element.startsWith("L") && element.endsWith(";")) {
        element = element.substring(1, element.length() - 1);
      } else {
        return false;
      }
    }
    return VALUE_CLASS_NAMES.contains(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
    // The copy shares the same value object and does not duplicate it.
    Parameter newParameter = new Parameter();

    newParameter.columnName = columnName;
    newParameter.columnType = columnType;
    newParameter.dataType = dataType;
    newParameter.remarks = remarks;

    newParameter.value = value;
    newParameter.valueSet = valueSet;

    return newParameter;
  }

  /**
   * @return true if the value is set.
   */
  public boolean isSetValue() {
    return valueSet;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    // A parameter is never treated as empty, even when all its fields are unset.
    return false;
  }
}
