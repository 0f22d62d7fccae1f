/*
 * Holds one exported field: its name and type codes, its current formatted and original value with
 * a row number, and every field element that shows it. The elements stay ordered by the rank in
 * their DATAExportCustomData, highest first.
 */
package com.inet.report.renderer.csv;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Infos of an field element which used in the DATA report.
 */
public class FieldInfo {

    private String fieldName;

    private int type;

    private int valueType;

    private String value;

    private int row;

    private Object originalValue;

    /**
     * all FieldElements of the group/section that refer to the same field.
     * The list is sorted by descending rang.
     */
    private List<FieldElement> elementList;

    FieldInfo( String fieldname, int fieldType, int valueType ) {
        this.elementList = new ArrayList<FieldElement>();
        // A type 12 field loses its "GROUPNAME:" prefix; the match is case sensitive.
        if( fieldType == 12 ) {
            if( fieldname.startsWith( "GROUPNAME:" ) ) {
                fieldname = fieldname.substring( "GROUPNAME:".length() );
            }
        }
        this.fieldName = fieldname;
        this.type = fieldType;
        this.valueType = valueType;
    }

    public void setRow( int row ) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public int getValueType() {
        return valueType;
    }

    public String getFieldName() {
        return fieldName;
    }

    int getType() {
        return type;
    }

    /**
     * Stores the text form together with the value it was made from.
     */
    public void setValue( String value, Object origValue ) {
        this.value = value;
        this.originalValue = origValue;
    }

    public String getValue() {
        return value;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    /**
     * Each element is added only once, and its custom data must already be a DATAExportCustomData.
     * The element is inserted before the first element of lower rank, so elements of equal rank
     * keep the order in which they were added. Example: ranks 5, 4, 1 plus a new 4 gives 5, 4, 4,
     * 1.
     */
    void addFieldElement( final FieldElement element ) {
        if( !elementList.contains( element ) ) {
            // The first element goes in without its rank being read.
            if( elementList.size() == 0 ) {
                elementList.add( element );
            } else {
                int rang = ( (DATAExportCustomData)element.getCustomData() ).getRang();
                boolean added = false;
                for( int i = 0; i < elementList.size(); i++ ) {
                    int rang2 = ( (DATAExportCustomData)elementList.get( i ).getCustomData() ).getRang();
                    if( rang > rang2 ) {
                        added = true;
                        elementList.add( i, element );
                        break;
                    }
                }
                // Reached when no element has a lower rank, so the new element goes last.
                if( !added ) {
                    elementList.add( element );
                }
            }
        }
    }

    public List<FieldElement> getElementList() {
        return elementList;
    }
}
