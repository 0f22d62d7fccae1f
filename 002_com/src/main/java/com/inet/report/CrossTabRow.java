package com.inet.report;

import java.util.List;

/**
 * Header (name) definition of one row.
 */
@Deprecated
public class CrossTabRow extends Element {

    private final CrossTabHeader header;

    /* package */CrossTabRow( CrossTabHeader header, ReportContext context, Section section )
    {
        // 51 is the element type passed to Element for this wrapper.
        super( 51, context, section );
        this.header = header;
    }

    /**
     * Check if the totals of this row will be suppressed.
     *
     * @return the state of the field.
     */
    @Deprecated
    public boolean getSuppressSubTotal()
    {
        return header.getSuppressTotal();
    }

    /**
     * <P>
     * Get the formula for suppress the subtotals.
     *
     * <P>
     * For the result "true" the subtotal will be suppressed.
     *
     * @return the formula or null if not set
     */
    @Deprecated
    public FormulaField getSuppressSubTotalFormula()
    {
        return header.getSuppressTotalFormula();
    }

    /**
     * Suppress subtotals for this line.
     *
     * @param suppressSubTotal true suppress
     */
    @Deprecated
    public void setSuppressSubTotal( boolean suppressSubTotal )
    {
        header.setSuppressTotal( suppressSubTotal );
    }

    /**
     * <P>
     * Set the formula that calculate if the totals should be printer or not.
     *
     * <P>
     * For the result "true" the subtotal will be suppressed.
     *
     * @param formula formular that return a boolean.
     */
    @Deprecated
    public void setSuppressSubTotalFormula( FormulaField formula )
    {
        header.setSuppressTotalFormula( formula );
    }

    /**
     * Suppress the group label of this line.
     *
     * @param suppressGroupLabel if group label should be suppressed.
     */
    @Deprecated
    public void setSuppressGroupLabel( boolean suppressGroupLabel )
    {
        header.setSuppressGroupLabel( suppressGroupLabel );
    }

    /**
     * <P>
     * Set the formula for suppress the group label.
     *
     * <P>
     * For the result "true" the group label will be suppressed.
     *
     * @param formula formula that return a boolean.
     */
    @Deprecated
    public void setSuppressGroupLabelFormula( FormulaField formula )
    {
        header.setSuppressGroupLabelFormula( formula );
    }

    /**
     * Check if the name/group label of this row is suppressed.
     *
     * @return the state of the field.
     */
    @Deprecated
    public boolean getSuppressGroupLabel()
    {
        return header.getSuppressGroupLabel();
    }

    /**
     * <P>
     * Get the formula for suppress the group label.
     *
     * <P>
     * For the result "true" the group label will be suppressed.
     *
     * @return the formula or null if not set
     */
    @Deprecated
    public FormulaField getSuppressGroupLabelFormula()
    {
        return header.getSuppressGroupLabelFormula();
    }

    /**
     * Get the group of this row.
     *
     * @return the element.
     */
    @Deprecated
    public Group getGroup()
    {
        return header.getGroup();
    }

    /**
     * Get the element that show the label of the group.
     *
     * @return the element.
     */
    @Deprecated
    public Text getTextElement()
    {
        return header.getText();
    }

    /**
     * Set a new text-element for the element that show the label of the group.
     *
     * @param text Text
     */
    /* package */void setTextElement( Text text )
    {
        header.setText( text );
    }

    /**
     * Get the Field-element that show the label of the group..
     *
     * @return the element.
     */
    @Deprecated
    public FieldElement getFieldElement()
    {
        return header.getFieldElement();
    }

    /**
     * Set a new Field-element for the element that show the label of the group.
     *
     * @param f Field
     */
    /* package */void setFieldElement( FieldElement f )
    {
        header.setFieldElement( f );
    }

    /**
     * Position changes are ignored because the owning header holds x and y. The width is forwarded
     * to the header.
     */
    @Override
    public void setX( int x )
    {
        // the position is kept by the header
    }

    @Override
    public void setY( int y )
    {
        // the position is kept by the header
    }

    @Override
    @Deprecated
    public void setWidth( int width )
    {
        header.setWidth( width );
    }

    /**
     * Set the bounds for this Element.
     *
     * @param bounds x, y, w and h.
     */
    /* package */void setBounds( int... bounds )
    {
        header.setBounds( bounds );
    }

    @Override
    @Deprecated
    public void setBackColor( int backColor )
    {
        header.setBackColor( backColor );
    }

    @Override
    @Deprecated
    public int getBackColor()
    {
        return header.getBackColor();
    }

    @Override
    @Deprecated
    public void setBackColorFormula( FormulaField backColorFormula )
    {
        header.setBackColorFormula( backColorFormula );
    }

    @Override
    @Deprecated
    public FormulaField getBackColorFormula()
    {
        return header.getBackColorFormula();
    }

    @Override
    @Deprecated
    public int getX()
    {
        return header.getX();
    }

    @Override
    @Deprecated
    public int getY()
    {
        return header.getY();
    }

    @Override
    @Deprecated
    public int getWidth()
    {
        return header.getWidth();
    }

    @Override
    @Deprecated
    public int getHeight()
    {
        return header.getHeight();
    }

    @Override
    @Deprecated
    public Field getField()
    {
        return header.getField();
    }

    @Override
    @Deprecated
    public void setField( Field field )
    {
        header.setField( field );
    }

    /* package */void applyProperty( int propertyType, String value )
    {
        // Only the suppress properties are handled here. Boolean.valueOf treats any value other
        // than "true", ignoring case, as false.
        switch( propertyType )
        {
            case 451:
                setSuppressGroupLabel( Boolean.valueOf( value ) );
                break;
            case 452:
                setSuppressSubTotal( Boolean.valueOf( value ) );
                break;
            default:
        }
    }

    @Override
    /* package */void setPropertyFormula( FormulaField f )
    {
        // Formulas are routed by property type to the header, which disposes any formula they
        // replace. Other property types go to Element.
        switch( f.propertyType )
        {
            case 451:
                header.setSuppressGroupLabelFormula( f );
                break;
            case 452:
                header.setSuppressTotalFormula( f );
                break;
            case 1073:
                header.setBackColorFormula( f );
                break;
            default:
                super.setPropertyFormula( f );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The header's suppress formulas are appended to the list that Element returns.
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

}
