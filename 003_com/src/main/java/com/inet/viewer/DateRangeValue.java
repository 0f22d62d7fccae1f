package com.inet.viewer;

/**
 * Holder class for a date-range value
 */
public class DateRangeValue extends PromptValue
{

    private Range range;

    /**
     * Default-Constructor
     * 
     * @param propertyType type of the property.
     */
    DateRangeValue( final int propertyType )
    {
        super( propertyType );
        // range must exist before resetBounds, which does nothing while range is null. Both bounds
        // become empty DateValues of this type and are exclusive.
        range = new Range( null, null, false, false );
        resetBounds();
    }

    /**
     * Full-Constructor
     * 
     * @param lowerBound the lower bound
     * @param upperBound the upper bound
     * @param includeLowerBound if true the lower boundary is less-or-equal, otherwise less than
     * @param includeUpperBound if true the upper boundary is greater-or-equal, otherwise greater
     *            than
     * @param propertyType type of the property.
     */
    DateRangeValue( final DateValue lowerBound, final DateValue upperBound, final boolean includeLowerBound,
                    final boolean includeUpperBound, final int propertyType )
    {
        super( "", propertyType ); //$NON-NLS-1$
        // The bounds are stored as given and are not replaced by empty values.
        range = new Range( lowerBound, upperBound, includeLowerBound, includeUpperBound );
    }

    /**
     * @see Range
     */
    public DateRangeValue( final Range range, final int propertyType )
    {
        super( "", propertyType );
        // The given Range is stored itself, so the setters below change that same object.
        this.range = range;

    }

    /**
     * Gets the information if the upper boundary is greater-or-equal(contrary to greater)
     * 
     * @return true if it is greater-or-equal
     */
    public final boolean isUpperInclusive()
    {
        return range.isUpperInclusive();
    }

    /**
     * Sets the information, if upper boundary is greater-or-equal
     * 
     * @param value the boolean value
     */
    public final void setUpperInclusive( final boolean value )
    {
        range.setUpperInclusive( value );
    }

    /**
     * Gets the information if the lower boundary is less-or-equal(contrary to less than)
     * 
     * @return true if it is less-or-equal
     */
    public final boolean isLowerInclusive()
    {
        return range.isLowerInclusive();
    }

    /**
     * Sets the information, if lower boundary is less-or-equal
     * 
     * @param value the boolean value
     */
    public final void setLowerInclusive( final boolean value )
    {
        range.setLowerInclusive( value );
    }

    /**
     * Gets the upper bound
     * 
     * @return the upper bound
     */
    public DateValue getUpperBound()
    {
        // The cast assumes the range holds DateValue bounds.
        return (DateValue)range.getUpperBound();
    }

    /**
     * @param lowerBound sets the lower bound
     */
    public void setLowerBound( final DateValue lowerBound )
    {
        range.setLowerBound( lowerBound );
    }

    /**
     * Gets the lower bound
     * 
     * @return the lower bound
     */
    public DateValue getLowerBound()
    {
        return (DateValue)range.getLowerBound();
    }

    /**
     * @param upperBound sets the upper bound
     */
    public void setUpperBound( final DateValue upperBound )
    {
        range.setUpperBound( upperBound );
    }

    /**
     * Sets both bounds to empty values of this type.
     */
    void resetBounds()
    {
        if( range != null )
        {
            range.setUpperBound( new DateValue( getType() ) );
            range.setLowerBound( new DateValue( getType() ) );
        }
    }

    /**
     * Returns this object.
     * 
     * @return the current value.
     */
    @Override
    public Object getValue()
    {
        // The range object itself serves as the value.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getValueString()
    {
        // Format is lower bound, space, "to", space, upper bound, with "_" before "to" when the
        // lower bound is exclusive and after it when the upper bound is exclusive; both exclusive
        // gives "A _to_ B".
        String result = range.getLowerBound().toString();
        result += " "; //$NON-NLS-1$
        if( !isLowerInclusive() )
        {
            result += "_"; //$NON-NLS-1$
        }
        result += "to"; //$NON-NLS-1$
        if( !isUpperInclusive() )
        {
            result += "_"; //$NON-NLS-1$
        }
        result += " "; //$NON-NLS-1$
        return result + range.getUpperBound().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringRepresentation()
    {
        // When both bound values are null, the literal "null" is returned. Otherwise the same
        // marker scheme as getValueString is used with the bounds' string representations.
        if( getLowerBound().getValue() == null && getUpperBound().getValue() == null )
        {
            return "null"; //$NON-NLS-1$
        }
        return getLowerBound().getStringRepresentation() + " " + (isLowerInclusive() ? "" : "_") + "to"
                + (isUpperInclusive() ? "" : "_") + " " + getUpperBound().getStringRepresentation();
    }

    /**
     * Returns this object.
     * 
     * @return the current value.
     */
    @Override
    public Object getSQLTypedValue()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof DateRangeValue )
        {
            DateRangeValue dr = (DateRangeValue)obj;
            // Equality covers inclusiveness, both bounds, description and the description-only
            // flag. The property type is not compared.
            return dr.isUpperInclusive() == isUpperInclusive() && dr.isLowerInclusive() == isLowerInclusive()
                   && dr.getUpperBound().equals( getUpperBound() ) && dr.getLowerBound().equals( getLowerBound() )
                   && dr.getDescription().equals( getDescription() ) && dr.isOnlyDescription() == isOnlyDescription();
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields as equals so equal objects hash alike.
        return (getDescription() + isOnlyDescription() + String.valueOf( getLowerBound() ) + String.valueOf( getUpperBound() )
                + String.valueOf( isLowerInclusive() ) + String.valueOf( isUpperInclusive() )).hashCode();
    }
}
