package com.inet.setupwizard.api;

/**
 * The position of a {@link SetupStep} in the setup. Steps with a lower value are executed first.
 */
public final class SetupStepPriority implements Comparable<SetupStepPriority>
{
    private final int value;

    /**
     * Create a priority.
     * @param value the value; steps with a lower value are executed first
     */
    public SetupStepPriority( int value )
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( SetupStepPriority other )
    {
        return Integer.compare( value, other.value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof SetupStepPriority && value == ((SetupStepPriority)obj).value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return Integer.toString( value );
    }
}
