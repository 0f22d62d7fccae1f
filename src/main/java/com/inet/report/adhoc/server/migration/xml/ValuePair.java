package com.inet.report.adhoc.server.migration.xml;

/**
 * A pair of a left and a right value.
 */
public class ValuePair
{
    private Object leftValue;

    private Object rightValue;

    /**
     * Creates a pair with both values <code>null</code>.
     */
    public ValuePair()
    {
        // Both values start null; ConditionInfo2 only sets them when the XML supplies them.
        this( null, null );
    }

    /**
     * @param leftValue
     * @param rightValue
     */
    public ValuePair( Object leftValue, Object rightValue )
    {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    /**
     * @return Returns the left value.
     */
    public Object getLeftValue()
    {
        return leftValue;
    }

    /**
     * @param leftValue The left value to set.
     */
    public void setLeftValue( Object leftValue )
    {
        this.leftValue = leftValue;
    }

    /**
     * @return Returns the right value.
     */
    public Object getRightValue()
    {
        return rightValue;
    }

    /**
     * @param rightValue The right value to set.
     */
    public void setRightValue( Object rightValue )
    {
        this.rightValue = rightValue;
    }
}
