package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The CrossTabColumn contains information of a column of the cross table. A Column owns a TextElement where its header is stored. In addition it can
 * contain FieldElements but this is only used for summary fields. The CrossTabColumn is located in the column of the cross table.
 * 
 */
@Deprecated
public class CrossTabColumn extends Element
{
    /**
     * All column state is held by this header; this class only forwards to it.
     */
    private final CrossTabHeader header;

    private final CrossTab crossTab;

    CrossTabColumn( CrossTabHeader col, RendererBase pRenderer, Section pSection, CrossTab crossTab )
    {
        super( 52, pRenderer, pSection );
        this.header = col;
        this.crossTab = crossTab;
    }

    CrossTabHeader getHeader()
    {
        return header;
    }

    @Deprecated
    public boolean getSuppressSubTotal()
    {
        return header.getSuppressTotal();
    }

    @Deprecated
    public FormulaField getSuppressSubTotalFormula()
    {
        return header.getSuppressTotalFormula();
    }

    /**
     * Sets the value for disabling the subtotal for this group
     * 
     * @param pValue
     *            disable subtotal = true enable subtotal = false
     */
    @Deprecated
    public void setSuppressSubTotal( boolean pValue )
    {
        header.setSuppressTotal( pValue );
    }

    /**
     * Sets the formula for disabling the subtotal for this group
     * 
     * @param value
     *            the formula
     */
    @Deprecated
    public void setSuppressSubTotalFormula( FormulaField value )
    {
        header.setSuppressTotalFormula( value );
    }
    
    /**
     * Sets the value for suppressing the group label.
     * 
     * @param pValue
     *              suppress label = true don't suppress label = false
     */
    @Deprecated
    public void setSuppressGroupLabel( boolean pValue )
    {
        header.setSuppressGroupLabel( pValue );
    }

    /**
     * Sets the formula for suppressing the group label.
     * 
     * @param value
     *              the formula
     */
    @Deprecated
    public void setSuppressGroupLabelFormula( FormulaField value )
    {
        header.setSuppressGroupLabelFormula( value );
    }

    @Deprecated
    public boolean getSuppressGroupLabel()
    {
        return header.getSuppressGroupLabel();
    }

    @Deprecated
    public FormulaField getSuppressGroupLabelFormula()
    {
        return header.getSuppressGroupLabelFormula();
    }

    /**
     * Returns the assigned group of the column
     * 
     * @return Assigned group of the column
     */
    @Deprecated
    public Group getGroup()
    {
        return header.getGroup();
    }


    /**
     * Returns the label of the column.
     * 
     * @return the label of the column
     */
    @Deprecated
    public Text getTextElement()
    {
        return header.getText();
    }

    /**
     * Sets the TextElement with the label of the column
     * 
     * @param pElement
     *            TextElement for this column
     */
    void setTextElement( Text pElement )
    {
        header.setText( pElement );
    }

    /**
     * Returns the summary FieldElement of the column.
     * 
     * @return FieldElement which contains the summary of this column or null
     */
    @Deprecated
    public FieldElement getFieldElement()
    {
        return header.getFieldElement();
    }

    /**
     * Sets the summary FieldElement of this column.
     * 
     * @param pElement
     *            FieldElement which shall be set
     */
    void setFieldElement( FieldElement pElement )
    {
        header.setFieldElement( pElement );
    }

    /* (non-Javadoc)
     * @see com.inet.report.Element#setX(int)
     */
    public void setX( int pX )
    {
        // ignore
    }

    /* (non-Javadoc)
     * @see com.inet.report.Element#setY(int)
     */
    public void setY( int pY )
    {
        // ignore
    }

    /**
     * 
     * 
     * @param bounds values in following order: x-Position, y-Position, width, height.
     */
    void setBounds( int... bounds )
    {
        // Same rule as the cell: at least four values in the order x, y, width, height.
        header.setBounds(bounds);
    }

    @Override
    @Deprecated
    public void setBackColor( int color )
    {
        // The back colour is stored on the header, not on this element, so the getter and setter
        // overrides must both forward.
        header.setBackColor(color);
    }
    
    @Override
    @Deprecated
    public int getBackColor()
    {
        return header.getBackColor();
    }

    @Override
    @Deprecated
    public void setBackColorFormula( FormulaField value )
    {
        header.setBackColorFormula(value);
    }
    
    @Override
    @Deprecated
    public FormulaField getBackColorFormula()
    {
        return header.getBackColorFormula();
    }
    
    /**
     * Returns the X-Value of the upper left corner
     * 
     * @return X-Value
     */
    @Deprecated
    public int getX()
    {
        return header.getX();
    }

    /**
     * Returns the Y-Value of the upper left corner
     * 
     * @return Y-Value
     */
    @Deprecated
    public int getY()
    {
        return header.getY();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.Element#getWidth()
     */
    @Deprecated
    public int getWidth()
    {
        return header.getWidth() ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.Element#getHeight()
     */
    @Deprecated
    public int getHeight()
    {
        return header.getHeight();
    }

    /**
     * Gets the field of this CrossTabColumn.
     * 
     * @return field or null
     */
    @Deprecated
    public Field getField()
    {
        return header.getField();
    }

    /**
     * Sets the Field of this CrossTabColumn.
     * 
     * @param pField
     *            Field that will be set
     */
    @Deprecated
    public void setField( Field pField )
    {
        header.setField( pField );
    }

    /**
     * Returns all cells belonging to this column
     * 
     * @return all cells belonging to this column
     */
    @Deprecated
    public List<CrossTabCell> getCells()
    {
        List<CrossTabCell> al = new ArrayList<CrossTabCell>();
        // A new list is built on each call by scanning every legacy cell; it is empty if none
        // match. The identity test matches only when the header's getOldRowColumn() returns this
        // same instance.
        for( int o = 0; o < crossTab.getCellCount(); o++ )
        {
            CrossTabCell com = crossTab.getCell( o );
            if( com.getCol() == this )
            {
                al.add( com );
            }
        }
        return al;
    }

    /**
     * For saving/loading in the client
     * 
     * @param pType
     * @param pValue
     */
    void readCrossTabColumnProps( int pType, String pValue )
    {
        switch( pType )
        {
            // Boolean.valueOf gives true only for "true" in any letter case. Null or any other
            // text gives false. Other codes are ignored.
            case 451:
                setSuppressGroupLabel( Boolean.valueOf( pValue ).booleanValue() );
                break;
            case 452:
                setSuppressSubTotal( Boolean.valueOf( pValue ).booleanValue() );
                break;
        }
    }

    /**
     * Set the formulas for properties of this component. This method is called
     * for every formula if not the application code will transform the
     * formulas itself.
     * 
     * @param newFormula
     */
    @Override
    void setPropertyFormulaNew( FormulaField newFormula )
    {
        // Uses the same codes as readCrossTabColumnProps, plus the back colour formula. Any other
        // property type is handled by Element.
        switch( newFormula.propertyType )
        {
            case 451:
                header.setSuppressGroupLabelFormula( newFormula );
                break;
            case 452:
                header.setSuppressTotalFormula( newFormula );
                break;
            case 1073:
                header.setBackColorFormula( newFormula );
                break;
            default:
                super.setPropertyFormulaNew( newFormula );
        }
    }

    /**
     * @see com.inet.report.Element#getPropertyFormulas()
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The two suppress formulas are appended to the list from super only when set, so no null
        // entries are added.
        List<FormulaField> formulas = super.getPropertyFormulas();
        if( getSuppressSubTotalFormula() != null )
        {
            formulas.add( getSuppressSubTotalFormula() );
        }
        if( getSuppressGroupLabelFormula() != null )
        {
            formulas.add( getSuppressGroupLabelFormula() );
        }
        return formulas;
    }


    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
