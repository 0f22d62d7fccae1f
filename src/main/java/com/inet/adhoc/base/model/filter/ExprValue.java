package com.inet.adhoc.base.model.filter;

/**
 * The values of a filter expression: none, one or two (for example the bounds of a "between").
 */
public class ExprValue {

    private Object value1;

    private Object value2;

    /**
     * Creates an empty value.
     */
    public ExprValue() {
    }

    /**
     * Creates a value with the given values.
     *
     * @param value1 the first value, can be null
     * @param value2 the second value, can be null
     */
    public ExprValue( Object value1, Object value2 ) {
        this.value1 = value1;
        this.value2 = value2;
    }

    /**
     * @return the first value, can be null
     */
    public Object getValue1() {
        return value1;
    }

    /**
     * @param value1 the first value, can be null
     */
    public void setValue1( Object value1 ) {
        this.value1 = value1;
    }

    /**
     * @return the second value, can be null
     */
    public Object getValue2() {
        return value2;
    }

    /**
     * @param value2 the second value, can be null
     */
    public void setValue2( Object value2 ) {
        this.value2 = value2;
    }

    /**
     * Returns how many values are set: 0 without a first value, otherwise 1 or 2.
     *
     * @return the count of the values
     */
    public int getValueCount() {
        if( value1 == null ) {
            return 0;
        }
        return value2 == null ? 1 : 2;
    }

    /**
     * @return a copy with the same values
     */
    public ExprValue copy() {
        return new ExprValue( value1, value2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if( value1 == null ) {
            return "";
        }
        return value2 == null ? String.valueOf( value1 ) : value1 + " - " + value2;
    }
}
