package com.inet.font.type1.structs;

/**
 * Fixed operand stack of 100 entries. Overflowing pushes are dropped, and reads from an empty
 * stack or a bad index return 0 instead of failing.
 */
public class CFFParamStack {

    private int      top;

    private double[] values = new double[100];

    void clear()
    {
        top = 0;
    }

    void push( double value )
    {
        if( top < values.length )
        {
            values[top++] = value;
        }
    }

    int size()
    {
        return top;
    }

    public double pop()
    {
        if( top <= 0 )
        {
            return 0;
        }
        return values[--top];
    }

    /**
     * Pop the higest elements from the stack.
     * 
     * @param num count of elements to pop
     */
    public void decrement( int num )
    {
        // Clamps at zero so a malformed charstring cannot make the stack pointer negative.
        top -= num;
        if( top < 0 )
        {
            top = 0;
        }
    }

    /**
     * Get the value at the given position.
     * 
     * @param index position in the stack
     * @return the value
     */
    public double getIndexedValue( int index )
    {
        if( index < 0 || index >= top )
        {
            return 0;
        }
        return values[index];
    }

    /**
     * 
     * @return peek at last value
     */
    public double peek()
    {
        if( top <= 0 )
        {
            return 0;
        }
        return values[top - 1];
    }

}
