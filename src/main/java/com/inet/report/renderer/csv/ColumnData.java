package com.inet.report.renderer.csv;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper class for {@link com.inet.report.renderer.csv.SectionCollector SectionCollector}, representing
 * a data column and its attributes.
 *
 */
public class ColumnData {
    private String fieldName;
    private String value;
    private int row;
    private int valueType;
    private int type;
    private List<FieldElement> elements;

    ColumnData( String fieldName, int type, int valueType ) {
        this.elements = new ArrayList<FieldElement>();
        this.fieldName = fieldName;
        this.type = type;
        this.valueType = valueType;
    }

    /**
     * Set the current row to be used for cell, or element.
     * @param row the row
     */
    public void setRow( int row ) {
        this.row = row;
    }

    /**
     * Returns the current row index.
     * @return the row
     */
    public int getRow() {
        return row;
    }

    /**
     * Returns the value type used by {@link #fieldName}
     * @return the valueType
     */
    int getValueType() {
        return valueType;
    }

    /**
     * Returns the name of the column
     * @return the name
     */
    String getFieldName() {
        return fieldName;
    }

    /**
     * Returns the field type used by {@link #fieldName}
     * @return the type
     */
    int getType() {
        return type;
    }

    /**
     * Set the string value of this column,
     * @param value the value
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * Returns the string value of this column,
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Every element must carry a ColumnInfo as custom data, otherwise the cast fails. Elements
     * already in the list by equals are ignored.
     */
    void addElement( FieldElement element ) {
        if( !elements.contains( element ) ) {
            //add the elements sorted by descending group level
            if( elements.size() != 0 ) {
                int level = ( (ColumnInfo)element.getCustomData() ).getGroupLevel();
                for( int i = 0; i < elements.size(); i++ ) {
                    int l = ( (ColumnInfo)elements.get( i ).getCustomData() ).getGroupLevel();
                    // Inserts before the first strictly lower level, so equal levels keep
                    // insertion order. For example, [5,4,1] plus a 4 gives [5,4,4,1].
                    if( level > l ) { // found a lower level
                        elements.add( i, element );
                        return;
                    }
                }
            }
            //else append at the end
            elements.add( element );
        }
    }

    /**
     * Returns the elements that represents this column, all this elements are linked to
     * {@link #fieldName}.
     * @return the elements
     */
    public List<FieldElement> getElements() {
        // Returns the internal list itself, so changes by the caller affect this column.
        return elements;
    }
}
