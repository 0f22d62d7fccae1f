package com.inet.report;

import java.util.List;

/**
 * Container fuer die Aufnahme von CrossTabSummaryElements, CrossTabEditMaskfieldElements als Spaltenkopf,
 * die CrossTab-Spalten entsprechen
 *
 * @deprecated replaced by {@link CrossTabHeader}.
 */
@Deprecated
class CrossTabHeaderElement extends Element
{

    /**
     * All header state is delegated to this object; the element itself keeps no layout values of
     * its own.
     */
    private final CrossTabHeader header;

    /**
     * @param header CrossTab header
     * @param context Report context
     * @param section Section
     */
    CrossTabHeaderElement( CrossTabHeader header, ReportContext2 context, Section section )
    {
        // 51 is the element type passed to Element; the group header variant passes 52.
        super( 51, context, section );
        this.header = header;
    }

    /**
     * Returns the formula that avoids the display of summary fields.
     *
     * @return formula
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see #setSuppressTotal(boolean)
     * @see CrossTabHeader#getSuppressTotalFormula()
     */
    @Deprecated
    private FormulaField getSuppressTotalFormula()
    {
        // Private, so it is reached only through getPropertyFormulas.
        return header.getSuppressTotalFormula();
    }

    /**
     * Set if a the summary field should be suppressed.
     *
     * @param noTotal <code>true</code> if suppress
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see #getSuppressTotalFormula()
     * @see CrossTabHeader#setSuppressTotal(boolean)
     */
    @Deprecated
    void setSuppressTotal( boolean noTotal )
    {
        // Writes through to the shared header, so the change is seen by every wrapper around it.
        header.setSuppressTotal( noTotal );
    }

    /**
     * <code>true</code> suppress the group value
     *
     * @param noGroupLabel <code>true</code> if suppress
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see #getSuppressGroupLabelFormula()
     * @see CrossTabHeader#setSuppressGroupLabel(boolean)
     */
    @Deprecated
    void setSuppressGroupLabel( boolean noGroupLabel )
    {
        header.setSuppressGroupLabel( noGroupLabel );
    }

    /**
     * Returns the formula that avoids the display of the group label value.
     *
     * @return formula
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see #setSuppressGroupLabel(boolean)
     * @see CrossTabHeader#getSuppressGroupLabelFormula()
     */
    @Deprecated
    private FormulaField getSuppressGroupLabelFormula()
    {
        return header.getSuppressGroupLabelFormula();
    }

    /**
     * Returns the group for this group header
     *
     * @return CrossTab group
     * @deprecated replaced by {@link CrossTabHeader#getGroup()}.
     */
    @Deprecated
    Group getGroup()
    {
        // The group comes from the header; this element never stores one.
        return header.getGroup();
    }

    /**
     * Container fuer die Aufnahme eines Textfeldes fuer eine Gruppen-Spalte
     *
     * @param text
     */
    void addText( Text text )
    {
        header.addText( text );
    }

    /**
     * Container fuer die Aufnahme eines Feldes fuer eine Gruppen-Spalte
     *
     * @param fild
     */
    void addFieldElement( FieldElement fild )
    {
        header.addFieldElement( fild );
    }

    /**
     * x is irrelevant for this container element
     *
     * @param x a int.
     */
    @Override
    public void setX( int x )
    {
        // not directly set on this element
    }

    /**
     * y is irrelevant for this container element
     *
     * @param y a int.
     */
    @Override
    public void setY( int y )
    {
        // not directly set on this element
    }

    /**
     * Sets the width on the CrossTab header
     *
     * @param w a int.
     */
    @Override
    @Deprecated
    public void setWidth( int w )
    {
        // Unlike x and y, the width is passed on to the header, so getWidth returns what was set
        // here.
        header.setWidth( w );
    }

    /**
     * Setzt das Array der Summenindizies
     *
     * @see CrossTabHeader#setSummaryIndexes(int...)
     */
    void setSummaryIndexes( final int... summaryIndexes )
    {
        // Varargs, so a call with no arguments forwards an empty array.
        header.setSummaryIndexes( summaryIndexes );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#setBackColor(int)
     * @see CrossTabHeader#setBackColor(int)
     */
    @Override
    @Deprecated
    public void setBackColor( final int color )
    {
        header.setBackColor( color );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getBackColor()
     * @see CrossTabHeader#getBackColor()
     */
    @Override
    @Deprecated
    public int getBackColor()
    {
        return header.getBackColor();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#setBackColorFormula(com.inet.report.FormulaField)
     * @see CrossTabHeader#setBackColorFormula(com.inet.report.FormulaField)
     */
    @Override
    @Deprecated
    public void setBackColorFormula( final FormulaField backColor )
    {
        header.setBackColorFormula( backColor );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getBackColorFormula()
     * @see CrossTabHeader#getBackColorFormula()
     */
    @Override
    @Deprecated
    public FormulaField getBackColorFormula()
    {
        return header.getBackColorFormula();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getX()
     * @see CrossTabHeader#getX()
     */
    @Override
    @Deprecated
    public int getX()
    {
        return header.getX();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getY()
     * @see CrossTabHeader#getY()
     */
    @Override
    @Deprecated
    public int getY()
    {
        return header.getY();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getWidth()
     * @see CrossTabHeader#getWidth()
     */
    @Override
    @Deprecated
    public int getWidth()
    {
        return header.getWidth();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getHeight()
     * @see CrossTabHeader#getHeight()
     */
    @Override
    @Deprecated
    public int getHeight()
    {
        return header.getHeight();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Element#getField()
     * @see CrossTabHeader#getField()
     */
    @Override
    @Deprecated
    public Field getField()
    {
        return header.getField();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Element#setField(com.inet.report.Field)
     * @see CrossTabHeader#setField(com.inet.report.Field)
     */
    @Override
    @Deprecated
    public void setField( final Field field )
    {
        header.setField( field );
    }

    /**
     * Intermal method to apply a boolean property
     *
     * @param property the id of the property
     * @param value the value as string
     */
    void applyStringProperty( int property, String value )
    {
        // Property ids not listed here are ignored without error.
        switch( property )
        {
            case 451:
                // Boolean.valueOf is true only for "true" in any letter case; null or any other
                // text gives false.
                setSuppressGroupLabel( Boolean.valueOf( value ).booleanValue() );
                break;
            case 452:
                setSuppressTotal( Boolean.valueOf( value ).booleanValue() );
                break;
            default: //don't do anything but avoid warning
                break;
        }
    }

    /**
     * Intermal method to apply a formula on a property
     *
     * @param formula a {@link com.inet.report.FormulaField} object.
     */
    @Override
    void applyPropertyFormula( FormulaField formula )
    {
        // The ids 451 and 452 match those in applyStringProperty, so a property may come as a
        // fixed value or as a formula.
        switch( formula.propertyId )
        {
            case 451:
                header.setSuppressGroupLabelFormula( formula );
                break;
            case 452:
                header.setSuppressTotalFormula( formula );
                break;
            case 1073:
                // Id 1073 has no case in applyStringProperty, so back color can only be set by
                // formula here.
                header.setBackColorFormula( formula );
                break;
            default:
                // Other ids fall back to the Element handling.
                super.applyPropertyFormula( formula );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The list from the superclass is added to in place, so it must be a modifiable list.
        final List<FormulaField> formulas = super.getPropertyFormulas();
        // Only the two suppress formulas are added; a back color formula is not added here.
        if( getSuppressTotalFormula() != null )
        {
            formulas.add( getSuppressTotalFormula() );
        }
        if( getSuppressGroupLabelFormula() != null )
        {
            formulas.add( getSuppressGroupLabelFormula() );
        }
        return formulas;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }
}
