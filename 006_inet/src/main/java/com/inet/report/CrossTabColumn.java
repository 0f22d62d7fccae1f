package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the header.
 * 
 * @deprecated use only part of this class
 */
@Deprecated
public class CrossTabColumn extends Element
{

    private final CrossTabHeader header;

    private final CrossTab crossTab;

    CrossTabColumn( CrossTabHeader header, ElementContext section, Section parent, CrossTab ct )
    {
        // The fixed number passed to the element base is the type id of this wrapper.
        super( 52, section, parent );
        this.header = header;
        this.crossTab = ct;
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
     * Returns the group of this column.
     *
     * @return the group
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
     * Sets the indexes
     * 
     * @param indexes the indexes
     */
    void setIndexes( int... indexes )
    {
        this.header.setIndexes( indexes );
    }

    /**
     * Sets the background colour of this CrossTabColumn.
     * 
     * @param color the new colour
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public void setBackColor( int color )
    {
        header.setBackColor( color );
    }

    /**
     * Return the background colour of this CrossTabColumn.
     * 
     * @return Colour of this CrossTabColumn
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public int getBackColor()
    {
        return header.getBackColor();
    }

    /**
     * FormulaField representing the background color setting.
     * 
     * @param formula CrossTabColumn background color setting FormulaField
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public void setBackColorFormula( FormulaField formula )
    {
        header.setBackColorFormula( formula );
    }

    /**
     * Return the FormulaField representing the background color setting.
     * 
     * @return CrossTabColumn background color setting FormulaField
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public FormulaField getBackColorFormula()
    {
        return header.getBackColorFormula();
    }

    /**
     * Return the x-coordinate of a CrossTabColumn in relation to its parent CrossTabObject.
     * 
     * @return the x coordinate of this column
     */
    @Override
    @Deprecated
    public int getX()
    {
        return header.getX();
    }

    /**
     * Return the y-coordinate of a CrossTabColumn in relation to its parent CrossTabObject.
     * 
     * @return the y coordinate of this column
     */
    @Override
    @Deprecated
    public int getY()
    {
        return header.getY();
    }

    /**
     * Returns the width of this cross tab column.
     * 
     * @return the width of this column
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public int getWidth()
    {
        return header.getWidth();
    }

    /**
     * Returns the height of this cross tab column
     * 
     * @return the height of the column
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public int getHeight()
    {
        return header.getHeight();
    }

    /**
     * Return the field of the header of this CrossTabColumn.
     * 
     * @return The field
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public Field getField()
    {
        return header.getField();
    }

    /**
     * Sets the field of the header of this CrossTabColumn.
     * 
     * @param field the new field
     * @see Element
     * @deprecated use {@link CrossTabHeader}
     */
    @Override
    @Deprecated
    public void setField( Field field )
    {
        header.setField( field );
    }

    /**
     * Return the CrossTabCell objects of the cross tab which belong to this CrossTabColumn.
     * 
     * @return a list of cells
     * @deprecated use the CrossTab API
     */
    @Deprecated
    public List<CrossTabCell> getCells()
    {
        List<CrossTabCell> list = new ArrayList<>();
        // Scans all cells of the cross tab each call, so the cost grows with the cell count.
        for( int i = 0; i < crossTab.getCellCount(); i++ )
        {
            CrossTabCell cell = crossTab.getCell( i );
            // Compares by identity, so only cells whose column resolves to this exact wrapper
            // object are included.
            if( cell.getColumnElement() == this )
            {
                list.add( cell );
            }
        }
        return list;
    }

    /**
     * Applies the suppress properties (451: group label, 452: sub total).
     * 
     * @param function the property id
     * @param data the property value
     */
    void setColumnProperty( int function, String data )
    {
        switch( function )
        {
            case 451:
                // Boolean.valueOf gives true only for "true" in any case; any other text,
                // including null, gives false.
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
        // The same property ids as in setColumnProperty select the formula target; 1073 routes the
        // background color formula to the header instead of this element.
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
                // Any other id is handled by the element base so common formulas still apply to
                // this wrapper.
                super.applyFormula( formula );
        }

    }

    /**
     * @return Collection of all FormulaField objects for this Element
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The base list may already hold the background color formula, since getBackColorFormula
        // reads it from the header.
        List<FormulaField> formulas = super.getPropertyFormulas();
        // CrossTab Column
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
