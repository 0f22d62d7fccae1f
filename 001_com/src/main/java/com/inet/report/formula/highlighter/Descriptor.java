package com.inet.report.formula.highlighter;

/**
 * A token describe a range of a formula text and what type of token are in this range.
 */
public class Descriptor
{

    /**
     * This enum shows the type of a token.
     */
    public enum TYPE
    {
        /**
         * Reserved word like if, for, break, continue
         */
        reservedWord,
        /**
         * Number 1234 and 12.34, 1e10
         */
        number,
        /**
         * String
         */
        string,
        /**
         * Date, Time and DateTime
         */
        dateTime,
        /**
         * +,-,=,(,)
         */
        operator,
        /**
         * variable  {@link com.inet.report.formula.Variables}
         */
        variable,
        /**
         * return variable of a user function {@link com.inet.report.formula.userfunctions.UserFunctionImpl}
         */
        returnVariable,
        /**
         * constants like true, false and $$__crlf_$$
         */
        constant,
        /**
         * formula functions like mid
         */
        function,
        /**
         * user functions like F[]
         */
        userFunction,
        /**
         * user java functions like JF[]
         */
        userJavaFunction,
        /**
         * field reference like report field {table.dbfield}
         */
        fieldReference,
        /**
         * Comment
         */
        comment,
        /**
         *Unknown words, eg a typo.
         */
        unknown
    }

    /**
     * Immutable value; start and length are character offsets into the formula text, and line is
     * the token's row.
     */
    private final int start;
    private final int line;
    private final int length;
    private final TYPE type;

    /**
     * Creates a descriptor.
     *
     * @param start {@link #getStart()}
     * @param length {@link #getLength()}
     * @param line {@link #getLine()}
     * @param type {@link #getType()}
     */
    public Descriptor( int start, int length, int line, TYPE type )
    {
        this.start = start;
        this.length = length;
        this.type = type;
        this.line = line;
    }

    /**
     * Position of the first character of this token
     *
     * @return the position
     */
    public int getStart()
    {
        return start;
    }

    /**
     * Length in characters for this token.
     *
     * @return the length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Line number of this token. Can be a multiline token.
     *
     * @return line
     */
    public int getLine()
    {
        return line;
    }

    /**
     * Type of the token. See {@link TYPE}
     *
     * @return type of token
     */
    public TYPE getType()
    {
        return type;
    }

    /**
     * @return a human readable string with the type and position of the token.
     */
    @Override
    public String toString()
    {
        // The end shown is exclusive: start 4 with length 3 prints "number(4:7)".
        return "" + type + "(" + start + ":" + ( start + length ) + ")";
    }
}
