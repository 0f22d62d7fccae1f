package com.inet.report.renderer.csv;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of the export that holds all field elements with the same name.
 */
public class CsvColumn
{
  private List<FieldElement> elements = new ArrayList<>();

  private String name;

  private int row;

  private String value;

  private int type;

  private Object valueObject;

  private int valueType;

  /**
   * Creates new instance.
   *
   * @param s     the name of the field
   * @param type  the type of the field
   * @param vType the type of the value to set
   */
  CsvColumn( String s, int type, int vType )
  {
    // For this field type, the name is stored without the prefix.
    if(type == 12 && s.startsWith( "GROUPNAME:" ))
    {
      s = s.substring( "GROUPNAME:".length() );
    }
    this.name = s;
    this.type = type;
    this.valueType = vType;
  }

  /**
   * Sets the row of all contained elements.
   *
   * @param row the row to export
   */
  public void setRow( int row )
  {
    this.row = row;
  }

  /**
   * Save the field values to write it to output on demand.
   *
   * @param value       the string value of the field
   * @param valueObject the object value of the field
   */
  public void setValue( String value, Object valueObject )
  {
    this.value = value;
    this.valueObject = valueObject;
  }

  /**
   * The row of all elements in this column.
   *
   * @return value
   */
  public int getRow()
  {
    return row;
  }

  /**
   * Get the name
   *
   * @return value
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the saved object value of the field.
   *
   * @return value
   */
  public Object getValueObject()
  {
    return valueObject;
  }

  /**
   * Returns the saved string value of the field.
   *
   * @return value
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Returns the value type of the column.
   *
   * @return value
   */
  public int getValueType()
  {
    return valueType;
  }

  /**
   * Adds the element to the column-rows. According to the position of the element on the report, it might
   * be smaller then the previous element.
   *
   * @param elem the element to add
   */
  void addElement( FieldElement elem )
  {
    // Adding the same element twice has no effect.
    if(elements.contains( elem ))
    {
      return;
    }
    if(elements.size() == 0)
    {
      elements.add( elem );
      return;
    }
    CsvCellInfo info = (CsvCellInfo)elem.getCustomData();
    int elemOrder = info.getOrder();
    int index = 0;
    while(index < elements.size())
    {
      CsvCellInfo infoTest = (CsvCellInfo)elements.get( index ).getCustomData();
      int order0 = infoTest.getOrder();
      // Inserts before the first element with a lower order, so equal orders keep insertion order.
      // Example: orders [5, 3, 0], adding 3 gives [5, 3, 3, 0].
      if(elemOrder > order0)
      {
        elements.add( index, elem );
        break;
      }
      index++;
    }
    // This is reached only when no insert happened, because an insert leaves index below the grown
    // size; the element then goes last.
    if(index == elements.size())
    {
      elements.add( elem );
    }
  }

  /**
   * All {@link FieldElement} in this column.
   *
   * @return list of elements
   */
  public List<FieldElement> getElements()
  {
    return elements;
  }

}
