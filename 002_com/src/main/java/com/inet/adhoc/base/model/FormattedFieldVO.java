package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a formatted field that can be displayed in a container.
 * The constants from UNFORMATTED to DATE_FORMAT_SHORT
 * represent the possible format types. Which of them are allowed
 * depends on the value type of the field.
 */
public class FormattedFieldVO extends VO {
  
  /**
   * This object is unformatted.
   */
  public static final int UNFORMATTED = -1;
  
  /**
   * This object can be formatted as an integer number.
   */
  public static final int NUMBER_FORMAT_INTEGER = 0;

  /**
   * This object can be formatted as a fractional number.
   */
  public static final int NUMBER_FORMAT_FRACTIONAL = 1;
  
  /**
   * This object can be formatted as an integer currency value.
   */
  public static final int NUMBER_FORMAT_CURRENCY_INTEGER = 2;
  
  /**
   * This object can be formatted as a fractional currency value.
   */
  public static final int NUMBER_FORMAT_CURRENCY_FRACTIONAL = 3;
  
  /**
   * This object can be formatted as an integer percentage.
   */
  public static final int NUMBER_FORMAT_PERCENT_INTEGER = 4;
  
  /**
   * This object can be formatted as a fractional percentage.
   */
  public static final int NUMBER_FORMAT_PERCENT_FRACTIONAL = 5;

  /**
   * This object can be formatted as a datetime or time in long style.
   */
  public static final int DATETIME_FORMAT_LONG = 10;

  /**
   * This object can be formatted as a datetime or time in medium style.
   */
  public static final int DATETIME_FORMAT_MEDIUM = 11;

  /**
   * This object can be formatted as a datetime or time in short style.
   */
  public static final int DATETIME_FORMAT_SHORT = 12;

  /**
   * This object can be formatted as a date in long style.
   */
  public static final int DATE_FORMAT_LONG = 13;

  /**
   * This object can be formatted as a date in medium style.
   */
  public static final int DATE_FORMAT_MEDIUM = 14;

  /**
   * This object can be formatted as a date in short style.
   */
  public static final int DATE_FORMAT_SHORT = 15;

  public static final int[] NUMBER_FORMATS = {
    UNFORMATTED,
    FormattedFieldVO.NUMBER_FORMAT_CURRENCY_FRACTIONAL,
    FormattedFieldVO.NUMBER_FORMAT_CURRENCY_INTEGER,
    FormattedFieldVO.NUMBER_FORMAT_FRACTIONAL,
    FormattedFieldVO.NUMBER_FORMAT_INTEGER,
    FormattedFieldVO.NUMBER_FORMAT_PERCENT_FRACTIONAL,
    FormattedFieldVO.NUMBER_FORMAT_PERCENT_INTEGER
    };
  
  public static final int[] DATETIME_FORMATS = {
    UNFORMATTED,
    DATE_FORMAT_LONG,
    DATE_FORMAT_MEDIUM,
    DATE_FORMAT_SHORT,
    DATETIME_FORMAT_LONG,
    DATETIME_FORMAT_MEDIUM,
    DATETIME_FORMAT_SHORT
  };

  

  private FieldVO field;
  private int format;
  
  /**
   * Creates a new formatted field by setting <code>field</code> and <code>format</code> to the respective parameters.
   * @param field the formatted field.
   * @param format the format type of the formatted field. This parameter must be one of the FORMAT_* constants
   * and it must be an allowed format for the type of field.
   * @see #getAllowedFormats(int)
   */
  public FormattedFieldVO(FieldVO field, int format) {
    this.field = field;
    setFormat(format);
  }
  
  FormattedFieldVO() {
    // XML
  }
  
  /**
   * Return the field of this formatted field.
   * @return the formatted field.
   */
  public FieldVO getField() {
    return field;
  }
  
  /**
   * Returns the format type of this formatted field.
   * @return the format type.
   */
  public int getFormat() {
    return format;
  }
  
  /**
   * Sets the format type of this formatted field.
   * @param format the fomat type.
   */
  public void setFormat(int format) {
    if (format != UNFORMATTED && !isNumberFormat(format) && !isDateTimeFormat(format)) {
      throw new IllegalArgumentException("Parameter 'format' is out of range.");
    }
    int[] allowedFormats = getAllowedFormats(field.getValueType());
    for (int f : allowedFormats) {
      if (f == format){
        this.format = format;
        return;
      }
    }
    throw new IllegalArgumentException("Format " + format + " not allowed for type " + field.getValueType());
  }

  /**
   * Returns true if the <code>NUMBER_FORMAT_*</code> format types.
   * @param format if the given format is in the range of the <code>NUMBER_FORMAT_*</code> formats.
   * @return true if the <code>NUMBER_FORMAT_*</code> format types.
   */
  public static boolean isNumberFormat(int format) {
    return format >= NUMBER_FORMAT_INTEGER && format <= NUMBER_FORMAT_PERCENT_FRACTIONAL;
  }

  /**
   * Returns true if the <code>DATETIME_FORMAT_*</code> format types.
   * @param format if the given format is in the range of the <code>DATETIME_FORMAT_*</code> formats.
   * @return true if the <code>DATETIME_FORMAT_*</code> format types.
   */
  public static boolean isDateTimeFormat(int format) {
    return format >= DATETIME_FORMAT_LONG && format <= DATE_FORMAT_SHORT;
  }
  
  /**
   * Returns the allowed formats for a field.
   * @param fieldType the field type. 
   * The value must be one of the value type constants defined in FieldVO. 
   * @return the allowed formats.
   */
  public static int[] getAllowedFormats(int fieldType) {
    if (isNumberFieldType(fieldType)) {
      return NUMBER_FORMATS;
    } else if (isDateTimeFieldType(fieldType)) {
      return DATETIME_FORMATS;
    } 
    return new int[] {UNFORMATTED};
  }

  /**
   * Returns true if the given type is a date time type, false otherwise.
   * @param type the type to check.
   * @return true if the given type is a date time type, false otherwise.
   */
  public static boolean isDateTimeFieldType(int type) {
    switch (type) {
      case FieldVO.DATE:
      case FieldVO.DATETIME:
      case FieldVO.TIME:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns true if the given type is a number type, false otherwise.
   * @param type the type to check.
   * @return true if the given type is a number type, false otherwise.
   */
  public static boolean isNumberFieldType(int type) {
    switch (type) {
      case FieldVO.NUMBER:
      case FieldVO.CURRENCY:
        return true;
      default:
        return false;
    }
  }
  /**
   * Returns the Msg key for the given format and field type.
   * @return the Msg key.
   */
  public static String getI18nKey(int format, int fieldType) {
    boolean isDateTime = fieldType == FieldVO.DATETIME;
    switch (format) {
      case NUMBER_FORMAT_INTEGER:
        return "Columns.nfInteger";
      case NUMBER_FORMAT_FRACTIONAL:
        return "Columns.nfFractional";
      case NUMBER_FORMAT_CURRENCY_INTEGER:
        return "Columns.nfCurInteger";
      case NUMBER_FORMAT_CURRENCY_FRACTIONAL:
        return "Columns.nfCurFractional";
      case NUMBER_FORMAT_PERCENT_INTEGER:
        return "Columns.nfPerInteger";
      case NUMBER_FORMAT_PERCENT_FRACTIONAL:
        return "Columns.nfPerFractional";
      case DATETIME_FORMAT_LONG:
        return isDateTime ? "Columns.dtLong" : "Columns.tLong";
      case DATETIME_FORMAT_MEDIUM:
        return isDateTime ? "Columns.dtMedium" : "Columns.tMedium";
      case DATETIME_FORMAT_SHORT:
        return isDateTime ? "Columns.dtShort" : "Columns.tShort";
      case DATE_FORMAT_LONG:
        return "Columns.dLong";
      case DATE_FORMAT_MEDIUM:
        return "Columns.dMedium";
      case DATE_FORMAT_SHORT:
        return "Columns.dShort";
      default:
        return "Columns.unformatted";
    }
  }

  /**
   * Returns the localized name of the given format for the given field type.
   * @return the localized name of the format.
   */
  public static String toString(int format , int fieldType) {
    return Msg.getMsg(getI18nKey(format, fieldType));
  }

  public static boolean allowMulitpleFormat(int fieldType) {
    return getAllowedFormats(fieldType).length > 1;
  }
  
  @Override
  public FormattedFieldVO copy() {
    return new FormattedFieldVO(field.copy(), format);
  }

  /**
   * Implements the equals contract. Compares all member variables of this object.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FormattedFieldVO)) {
      return false;
    }
    if (field.equals(((FormattedFieldVO)o).field) && format == ((FormattedFieldVO)o).format) {
      return true;
    }
    return false;
  }
  
  @Override
  public Element getXMLElement(Document document, Locale locale) {
    Element element = document.createElement(AdHocXmlTag.FormattedField.name());
    element.setAttribute(AdHocXmlAttribute.format.name(), String.valueOf(format));
    element.appendChild(field.getXMLElement(document, locale));
    return element;
  }

  @Override
  public void readXMLElement(Element element) {
    String format = element.getAttribute(AdHocXmlAttribute.format.name());
    field = new FieldVO();
    field.readXMLElement((Element)element.getFirstChild());
    setFormat(Integer.parseInt(format));
  }
  
  @Override
  public List<VO> getReferencedVOs() {
    ArrayList<VO> list = new ArrayList<VO>();
    list.add(field);
    return list;
  }

  @Override
  public boolean isEmpty() {
    if(field == null){
      return true;
    }
    return false;
  }

}
