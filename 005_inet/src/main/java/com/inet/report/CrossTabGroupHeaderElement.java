package com.inet.report;

import java.util.List;

/**
 * Container fuer die Aufnahme von CrossTabSummaryElements, CrossTabEditMaskfieldElements als Headergruppe,
 * die CrossTab-Gruppenzeilen entsprechen
 *
 * @deprecated replaced by {@link CrossTabHeader}.
 */
@Deprecated
class CrossTabGroupHeaderElement extends Element
{
    /**
     * All header state is delegated to this object; the element itself keeps no layout, suppress
     * or color values of its own.
     */
    private final CrossTabHeader header;
    /**
     * Stored at construction but not read by any method of this class.
     */
    private final CrossTab crossTab;

    /**
     * @param header CrossTab header
     * @param context Report context
     * @param section Section
     * @param crossTab CrossTab
     */
    CrossTabGroupHeaderElement( CrossTabHeader header, ReportContext2 context, Section section, CrossTab crossTab )
    {
        // 52 is the element type passed to Element; CrossTabHeaderElement passes 51 for the column
        // header variant.
        super( 52, context, section );
        this.header = header;
        this.crossTab = crossTab;
    }

    /**
     * Returns the formula that avoids the display of summary fields.
     *
     * @return formula
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @see CrossTabHeader#setSuppressTotal(boolean)
     */
    @Deprecated
    void setSuppressTotal( boolean noTotal )
    {
        // Writes through to the shared header, so every wrapper around the same header sees the
        // change.
        header.setSuppressTotal( noTotal );
    }

    /**
     * Set if a the group label should be suppressed.
     *
     * @param noGroupLabel <code>true</code> if suppress
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see CrossTabHeader#getGroup()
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
     * @return fieldelement
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see CrossTabHeader#getFieldElement()
     */
    @Deprecated
    FieldElement getFieldElement()
    {
        return header.getFieldElement();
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
     * @param x not used
     */
    @Override
    public void setX( int x )
    {
        // not directly set on this element
    }

    /**
     * y is irrelevant for this container element
     *
     * @param y not used
     */
    @Override
    public void setY( int y )
    {
        // not directly set on this element
    }

    /**
     * Setzt das Array der Summenindizies des Headers
     * @param summaryIndexes the summary indexes to set.
     */
    void setSummaryIndexes( int... summaryIndexes )
    {
        // Varargs, so a call with no arguments forwards an empty array, not null.
        header.setSummaryIndexes( summaryIndexes );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#setBackColor(int)
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
     * @see CrossTabHeader#getX()
     */
    @Override
    @Deprecated
    public int getX()
    {
        // Reads the header's position, which setX and setY never change, so set and get are not
        // symmetric on this element.
        return header.getX();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportComponent#getY()
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @deprecated replaced by {@link CrossTabHeader}.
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
     * @param formula the formula that provides the property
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
                // Other ids fall back to the Element handling, so formulas the base class knows
                // still apply.
                super.applyPropertyFormula( formula );
                break;
        }
    }

    /**
     * @return List that contains all FormulaFields used by this Element.
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The list from the superclass is added to in place, so it must be a modifiable list.
        final List<FormulaField> formulas = super.getPropertyFormulas();
        // Only the two suppress formulas are added; a back color formula set through id 1073 is
        // not added here.
        if( getSuppressTotalFormula() != null )
        {
            // The getter is called a second time and not cached, which assumes the header returns
            // the same value on both calls.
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
        // Returns null, not an empty list, so callers must check for null before iterating.
        return null;
    }

}
