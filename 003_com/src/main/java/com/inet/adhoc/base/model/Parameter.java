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
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class encapsulates information about one parameter (e.g. a question in a template)
 */
public class Parameter extends VO {

  private String columnName;

  private int    columnType;

  private int    dataType;

  private String remarks;

  private Object value;

  private boolean isSetValue;

  /**
   * The set of valid attributes to describe a parameter in xml
   */
  enum ParameterAttribute {
                            columnName, columnType, dataType, remarks, value, isSetValue;
  }

  /**
   * @param name column name
   */
  public void setColumnName( String name ) {
    columnName = name;
  }

  /**
   * @return the column name
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * @param type column type
   */
  public void setColumnType( int type ) {
    columnType = type;
  }

  /**
   * @return the column type
   */
  public int getColumnType() {
    return columnType;
  }

  /**
   * @param data data type
   */
  public void setDataType( int data ) {
    dataType = data;
  }

  /**
   * @return the data type
   */
  public int getDataType() {
    return dataType;
  }

  /**
   * @param remark
   */
  public void setRemarks( String remark ) {
    remarks = remark;
  }

  /**
   * @return the remarks
   */
  public String getRemarks() {
    return remarks;
  }

  /**
   * @return the value of the parameter
   */
  public Object getValue() {
    return value;
  }

  /**
   * @param value We save the value which should be saved in template by function. IsSetValue identifies to set value
   *          from this value when the user open this report again.
   */
  public void setValue( Object value ) {
    this.value = value;
    // Any call, even with null, marks the value as set; only readXMLElement can reset the flag.
    isSetValue = true;
  }

  /**
   * @return definition
   */
  @Override
  public String toString() {
    return columnName + " " + columnType + " " + dataType + " " + remarks;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element element = document.createElement( AdHocXmlTag.Parameter.name() );
    element.setAttribute( ParameterAttribute.columnName.name(), columnName );
    element.setAttribute( ParameterAttribute.columnType.name(), String.valueOf( columnType ) );
    element.setAttribute( ParameterAttribute.dataType.name(), String.valueOf( dataType ) );
    element.setAttribute( ParameterAttribute.remarks.name(), remarks );
    // The value is stored in a CDATA child as Java serialization bytes in Arrays.toString form,
    // for example "[-84, -19, 0, 5]".
    if( value != null ) {
      ByteArrayOutputStream byos = new ByteArrayOutputStream();
      byte[] bytes = new byte[]{};
      try {
        ObjectOutputStream oos = new ObjectOutputStream( byos );
        oos.writeObject( value );
        bytes = byos.toByteArray();
        oos.close();
      } catch( Exception e ) {
        // do nothing here, if we cannot serialize we can still use this parameter
      }
      // If serialization fails, bytes stays empty and "[]" is written, which readXMLElement
      // decodes to zero bytes and then does not deserialize.
      element.appendChild( document.createCDATASection( Arrays.toString( bytes ) ) );
    }
    element.setAttribute( ParameterAttribute.isSetValue.name(), String.valueOf( isSetValue ) );
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement( Element element ) {
    columnName = element.getAttribute( ParameterAttribute.columnName.name() );
    columnType = Integer.parseInt( element.getAttribute( ParameterAttribute.columnType.name() ) );
    dataType = Integer.parseInt( element.getAttribute( ParameterAttribute.dataType.name() ) );
    remarks = element.getAttribute( ParameterAttribute.remarks.name() );
    Node valueNode = element.getFirstChild();
    // Only the first child is read, and whitespace-only content means no value.
    if( valueNode != null && valueNode.getTextContent() != null && valueNode.getTextContent().trim().length() > 0 ) {
      String stringContent = valueNode.getTextContent();
      // Strips the brackets that Arrays.toString added. Both ',' and ' ' count as delimiters, so
      // "[1, 2]" gives the tokens "1" and "2".
      stringContent = stringContent.substring( 1 );
      stringContent = stringContent.substring( 0, stringContent.length() - 1 );
      StringTokenizer tokenizer = new StringTokenizer( stringContent, ", " );
      byte[] bytes = new byte[tokenizer.countTokens()];
      int count = 0;
      while( tokenizer.hasMoreElements() ) {
        String token = (String)tokenizer.nextElement();
        // Byte.parseByte accepts only -128..127, which matches the signed bytes that
        // Arrays.toString writes.
        bytes[count++] = Byte.parseByte( token );
      }
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        ObjectInputStream inputStream = new ObjectInputStream( bais ) {
          @Override
          protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
            // Every class in the serialized stream, nested ones included, must pass isValueClass;
            // otherwise reading stops and value keeps its previous content.
            if( !isValueClass( desc.getName() ) ) {
              throw new InvalidClassException( desc.getName(), "unsupported parameter value type" );
            }
            return super.resolveClass( desc );
          }
        };
        value = inputStream.readObject();
        inputStream.close();
      } catch( Exception e ) {
        // do nothing here, if we cannot deserialize we can still use this parameter
      }
    }
    // A missing attribute parses as false.
    isSetValue = Boolean.parseBoolean( element.getAttribute( ParameterAttribute.isSetValue.name() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
    Parameter clone = new Parameter();
    clone.columnName = columnName;
    clone.columnType = columnType;
    clone.dataType = dataType;
    clone.remarks = remarks;
    // The value object is shared, not copied.
    clone.value = value;
    clone.isSetValue = isSetValue;
    return clone;
  }

  /**
   * Check whether the given class name is a type that a parameter value may consist of.
   * 
   * @param name the binary class name
   * @return true if the class belongs to the standard value packages or is a primitive array
   */
  private static boolean isValueClass( String name ) {
    String className = name;
    boolean isArray = false;
    while( className.startsWith( "[" ) ) {
      className = className.substring( 1 );
      isArray = true;
    }
    if( isArray ) {
      if( className.length() == 1 ) {
        return true;
      }
      if( className.startsWith( "L" ) && className.endsWith( ";" ) ) {
        className = className.substring( 1, className.length() - 1 );
      }
    }
    int index = className.lastIndexOf( '.' );
    String packageName = index < 0 ? "" : className.substring( 0, index );
    // Only classes directly in these packages pass, and of java.util only Date; sub-packages such
    // as java.util.concurrent and collections do not.
    return "java.lang".equals( packageName ) || "java.util.Date".equals( className ) || "java.math".equals( packageName )
        || "java.sql".equals( packageName );
  }

  /**
   * @return true if value was set by {@link #setValue(Object)}
   */
  public boolean isSetValue() {
    return isSetValue;
  }
}
