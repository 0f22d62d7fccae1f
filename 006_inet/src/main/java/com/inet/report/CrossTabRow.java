package com.inet.report;

import java.util.List;

/**
 * Wrapper for the CrossTabHeader Class.
 * 
 * @deprecated use only part of this class
 */
@Deprecated
public class CrossTabRow extends Element
{

    private final CrossTabHeader header;

    CrossTabRow( CrossTabHeader header, ElementContext section, Section parent )
    {
        // The fixed number passed to the element base is the type id of this wrapper; unlike the
        // column it keeps no cross tab, so it cannot list its cells.
        super( 51, section, parent );
        this.header = header;
    }

    /**
     * @return Indication of whether the total should be suppressed
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public boolean getSuppressSubTotal()
    {
        return header.getSuppressTotal();
    }

    /**
     * @return FormulaField representing the total suppression.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public FormulaField getSuppressSubTotalFormula()
    {
        return header.getSuppressTotalFormula();
    }

    /**
     * @param suppressTotal Indicator of whether the total should be suppressed
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public void setSuppressSubTotal( boolean suppressTotal )
    {
        this.header.setSuppressTotal( suppressTotal );
    }

    /**
     * @param formula FormulaField representing the total suppression
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public void setSuppressSubTotalFormula( FormulaField formula )
    {
        this.header.setSuppressTotalFormula( formula );
    }

    /**
     * @param suppressGroupLabel Indication of whether the group label should be suppressed.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public void setSuppressGroupLabel( boolean suppressGroupLabel )
    {
        this.header.setSuppressGroupLabel( suppressGroupLabel );
    }

    /**
     * @param formula Indication of whether the group label should be suppressed based on the return value of a FormulaField object.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public void setSuppressGroupLabelFormula( FormulaField formula )
    {
        this.header.setSuppressGroupLabelFormula( formula );
    }

    /**
     * @return the indication of whether to suppress the group label.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public boolean getSuppressGroupLabel()
    {
        return this.header.getSuppressGroupLabel();
    }

    /**
     * @return the FormulaField representing the indication of whether the group label should be suppressed.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public FormulaField getSuppressGroupLabelFormula()
    {
        return this.header.getSuppressGroupLabelFormula();
    }

    /**
     * Method getGroup.
     *
     * @return Group
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public Group getGroup()
    {
        return header.getGroup();
    }

    /**
     * Returns the text element of this object.
     * 
     * @return the text element of this object.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public Text getTextElement()
    {
        return header.getText();
    }

    /**
     * Sets the header or any other text element at this position
     * 
     * @param text the text element
     */
    void setTextElement( Text text )
    {
        this.header.setTextElement( text );
    }

    /**
     * Returns the field element of this object.
     * 
     * @return the field element of this object.
     * @deprecated use {@link CrossTabHeader}
     */
    @Deprecated
    public FieldElement getFieldElement()
    {
        return header.getFieldElement();
    }

    /**
     * Sets the header or any other text element at this position
     * 
     * @param fe the field element
     */
    void setFieldElement( FieldElement fe )
    {
        this.header.setFieldElement( fe );
    }

    /**
     * Ignored, the position is taken from the header.
     * 
     * @param x - int
     */
    @Override
    public void setX( int x )
    {
        // do nothing
    }

    /**
     * Ignored, the position is taken from the header.
     * 
     * @param y - int
     */
    @Override
    public void setY( int y )
    {
        // do nothing
    }

    /**
     * @param width the new width
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public void setWidth( int width )
    {
        // Width is passed on to the header while position setters are ignored; the header alone
        // decides the layout.
        header.setWidth( width );
    }

    /**
     * Sets the indexes of the row
     * 
     * @param indexes the indexes
     */
    void setIndexes( int... indexes )
    {
        this.header.setIndexes( indexes );
    }

    @Override
    @Deprecated
    public void setBackColor( int color )
    {
        header.setBackColor( color );
    }

    @Override
    @Deprecated
    public int getBackColor()
    {
        return header.getBackColor();
    }

    @Override
    @Deprecated
    public void setBackColorFormula( FormulaField formula )
    {
        header.setBackColorFormula( formula );
    }

    @Override
    @Deprecated
    public FormulaField getBackColorFormula()
    {
        return header.getBackColorFormula();
    }

    /**
     * Return the x-coordinate of a CrossTabRow in relation to its parent CrossTabObject.
     * 
     * @return the x coordinate of this row
     */
    @Override
    @Deprecated
    public int getX()
    {
        return header.getX();
    }

    /**
     * Return the y-coordinate of a CrossTabRow in relation to its parent CrossTabObject.
     * 
     * @return the y coordinate of this row
     */
    @Override
    @Deprecated
    public int getY()
    {
        return header.getY();
    }

    /**
     * Return the width of the target CrossTabRow.
     * 
     * @return the width of this row
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public int getWidth()
    {
        return header.getWidth();
    }

    /**
     * Return the height of the target CrossTabRow.
     * 
     * @return the height of this row
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public int getHeight()
    {
        return header.getHeight();
    }

    /**
     * Return the field of the header of this CrossTabRow.
     * 
     * @return The field
     */
    @Override
    @Deprecated
    public Field getField()
    {
        return header.getField();
    }

    /**
     * Sets the field of the header of this CrossTabRow.
     * 
     * @param field the new field
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public void setField( Field field )
    {
        header.setField( field );
    }

    /**
     * Applies the suppress properties (451: group label, 452: sub total).
     * 
     * @param function the property id
     * @param data the property value
     */
    void setRowProperty( int function, String data )
    {
        switch( function )
        {
            case 451:
                // Boolean.valueOf gives true only for "true" in any case; other text, including
                // null, gives false.
                setSuppressGroupLabel( Boolean.valueOf( data ) );
                break;
            case 452:
                setSuppressSubTotal( Boolean.valueOf( data ) );
                break;
        }
    }

    @Override
    void applyFormula( FormulaField formula )
    {
        // The same ids as the column wrapper select the formula target; 1073 routes the background
        // color formula to the header.
        switch( formula.function )
        {
            case 451:
                header.setSuppressGroupLabelFormula( formula );
                break;
            case 452:
                header.setSuppressTotalFormula( formula );
                break;
            case 1073:
                header.setBackColorFormula( formula );
                break;
            default:
                // Any other id is handled by the element base so common formulas still apply.
                super.applyFormula( formula );
        }

    }

    /**
     * @return Collection of all FormulaField objects for this Element
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The base list may already hold the background color formula, since it is read from the
        // header.
        List<FormulaField> formulas = super.getPropertyFormulas();
        // CrossTab Row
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
}
