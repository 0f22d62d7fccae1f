package com.inet.report.renderer.csv;

/**
 * this class is used as key of an element for the output engines
 */
public class ElementKey
{
    private int fieldIndex;

    private int order;

    private boolean flag;

    /**
     * fieldIndex is the column position that SectionCollector assigns, and order ranks the
     * elements of one FieldColumn, highest first.
     */
    public ElementKey( int fieldIndex, int order )
    {
        this.fieldIndex = fieldIndex;
        this.order = order;          
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public boolean isFlag()
    {
        return flag;
    }

    public int getOrder()
    {
        return order;
    }

}
