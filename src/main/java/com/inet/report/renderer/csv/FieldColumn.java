package com.inet.report.renderer.csv;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage of the field information for the generation of sheet rows on renderer level.
 */
public class FieldColumn
{
    /** The name of the field (ReferenceName) */
    private String fieldName;

    /** The type (according to Field.getType) */
    private int type;

    /** The value type according to FVType */
    private int valueType;

    /** The rendered Value */
    private String value;

    /** The original value */
    private Object originalValue;

    /** All data items that must get rendered for this field */
    private List<FieldElement> elements = new ArrayList<FieldElement>();

    /** The row number */
    private int row;

    /**
     * Creates a new instance of FieldColumn
     * 
     * @param fieldName name of field
     * @param type type of field
     * @param valueType type of field value
     */
    FieldColumn( String fieldName, int type, int valueType )
    {
        // This check is case-sensitive and differs from the "Groupname:" prefix that
        // SectionCollector strips.
        if( type == 12 && fieldName.startsWith( "GROUPNAME:" ) )
        {
            // strip the group name prefix
            fieldName = fieldName.substring( "GROUPNAME:".length() );
        }
        this.fieldName = fieldName;
        this.type = type;
        this.valueType = valueType;
    }

    /**
     * Set the row
     * 
     * @param row the row number (0.. )
     */
    public void setRow( int row )
    {
        this.row = row;
    }

    /**
     * Get the row for this field
     * 
     * @return the row
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Get the column value type according to FormulaValueTypes
     * 
     * @return the type
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * Get the name of the field (or Header type of GroupName fields)
     * 
     * @return the name
     */
    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * Set the rendered value.
     * 
     * @param value the rendered value
     * @param originalValue the original data value according to the {@link #getValueType}
     */
    public void setValue( String value, Object originalValue )
    {
        this.value = value;
        this.originalValue = originalValue;
    }

    /**
     * Get the rendered value.
     * 
     * @return the rendered value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Get the original value without any render formatting.
     * 
     * @return the original data value according to the {@link #getValueType}
     */
    public Object getOriginalValue()
    {
        return originalValue;
    }

    /**
     * Add a element based on this field
     * 
     * @param	element the element
     */
    void addElement( FieldElement element )
    {
        // An element already present is ignored. The list is kept in descending order of
        // ElementKey order.
        if( !elements.contains( element ) )
        {
            // The first element is added without reading its custom data.
            if( elements.size() != 0 )
            {
                int nrToInsert = ( (ElementKey)element.getCustomData() ).getOrder();

                for( int i = 0; i < elements.size(); i++ )
                {
                    int nrPresent = ( (ElementKey)elements.get( i ).getCustomData() ).getOrder();
                    // Insertion goes before the first strictly lower order, so equal orders keep
                    // arrival order. With orders [5, 4, 1], inserting 4 gives [5, 4, 4(new), 1].
                    if( nrToInsert > nrPresent )
                    {
                        elements.add( i, element );
                        return;
                    }
                }
            }
            elements.add( element );
        }
    }

    /**
     * Get the list of elements
     * 
     * @return the elements
     */
    public List<FieldElement> getElements()
    {
        // This returns the live list, not a copy.
        return elements;
    }

}
