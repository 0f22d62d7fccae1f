/*
 * Holds a prompt value made of a lower and an upper bound, each a TypedPromptValue, plus a flag
 * per bound telling whether it is inclusive. All accessors read and write one Range object, and
 * getValue and getSQLTypedValue return this object itself. Text forms place "to" between the
 * bounds, with an underscore before it when the lower bound is exclusive and after it when the
 * upper bound is exclusive.
 */
package com.inet.viewer;

/**
 * Represent a value, which is a range of two values.
 */
public class RangePromptValue extends PromptValue
{
    private Range range;

    /**
     * range is assigned before initialize is called, so both bounds start as default values of
     * this type.
     */
    RangePromptValue( int type )
    {
        super( type );
        range = new Range(null, null, false, false);
        initialize();
    }

    RangePromptValue( TypedPromptValue from, TypedPromptValue to, boolean fromEqual, boolean toEqual, int type )
    {
        super( "", type );
        range = new Range(from, to, fromEqual, toEqual);
    }

    /**
     * The given Range is kept, not copied, so setters here also change the caller's Range.
     */
    public RangePromptValue(Range range, int type) {
        super("", type);
        this.range = range;
    }

    public final boolean isToInclusive()
    {
        return range.isUpperInclusive();
    }

    public final void setToInclusive( boolean toEqual )
    {
        range.setUpperInclusive( toEqual );
    }

    public final boolean isFromInclusive()
    {
        return range.isLowerInclusive();
    }

    public final void setFromInclusive( boolean fromEqual )
    {
        range.setLowerInclusive( fromEqual );
    }

    /**
     * @return The upper value of the range
     */
    public TypedPromptValue getTo()
    {
        // Bounds must be TypedPromptValue instances; a Range holding another kind makes this cast
        // throw.
        return (TypedPromptValue) range.getUpperBound();
    }

    /**
     * @param to The upper value of the range.
     */
    public void setTo( TypedPromptValue to )
    {
        range.setUpperBound( to );
    }

    /**
     * @return The lower value of the range
     */
    public TypedPromptValue getFrom()
    {
        return (TypedPromptValue) range.getLowerBound();
    }

    /**
     * @param from The lower value of the range.
     */
    public void setFrom( TypedPromptValue from )
    {
        range.setLowerBound( from );
    }

    @Override
    void initialize()
    {
        // initialize may run while range is still unassigned; it then does nothing.
        if( range != null ) {
            range.setLowerBound( new TypedPromptValue( getType() ) );
            range.setUpperBound( new TypedPromptValue( getType() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return this;
    }

    @Override
    String getValueString()
    {
        // With bound texts A and B, an inclusive lower and exclusive upper bound give "A to_ B".
        String result = range.getLowerBound().toString();
        result += " ";
        if( !isFromInclusive() )
        {
            result += "_";
        }
        result += "to";
        if( !isToInclusive() )
        {
            result += "_";
        }
        result += " ";
        result += range.getUpperBound().toString();
        return result;
    }

    @Override
    public String getStringRepresentation()
    {
        // Only when both bound values are null is the range written as null; one open bound still
        // prints its empty form, so an inclusive range with a null lower value and upper 5.0 gives
        // " to 5.0".
        if( getFrom().getValue() == null && getTo().getValue() == null )
        {
            return "null";
        }
        return getFrom().getStringRepresentation() + " " + ( isFromInclusive() ? "" : "_" ) + "to"
            + ( isToInclusive() ? "" : "_" ) + " " + getTo().getStringRepresentation();
    }

    @Override
    public Object getSQLTypedValue()
    {
        return this;
    }

    @Override
    public boolean equals( Object obj )
    {
        if (obj instanceof RangePromptValue) {
            RangePromptValue other = (RangePromptValue) obj;
            // Equality covers both flags, both bounds, the description and the only-description
            // flag; hashCode joins the same fields into one string.
            return other.isToInclusive() == isToInclusive()
                && other.isFromInclusive() == isFromInclusive()
                && other.getTo().equals( getTo() )
                && other.getFrom().equals( getFrom() )
                && other.getDescription().equals( getDescription() )
                && other.isOnlyDescription() == isOnlyDescription();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (getDescription() + isOnlyDescription() + getFrom() + getTo() + isFromInclusive() + isToInclusive()).hashCode();
    }
}
