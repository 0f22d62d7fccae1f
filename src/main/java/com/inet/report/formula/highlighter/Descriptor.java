package com.inet.report.formula.highlighter;

/**
 * This object containing the information about token type it relative position and length in the string.
 */
public class Descriptor
{
    /**
     * The types of the token
     */
    public enum TYPE
    {
        /**
         * some reserved words, if, then, ... 
         */
        reservedWord,
        
        /**
         * values like 123
         */
        number,
        
        /**
         * strings like "xyz"
         */
        string,
        
        /**
         * date values like #01.01.2012#
         */
        dateTime,
        
        /**
         * operators like + - / *
         */
        operator,
        
        /**
         * simple variables like an Integer value.
         */
        variable,
        
        /**
         * the name of the function that is used as its return variable
         */
        returnVariable,
        
        /**
         * user constants
         */
        constant,
        
        /**
         * functions like round(), abs(), ...
         */
        function,
        
        /**
         * user functions
         */
        userFunction,
        
        /**
         * java functions
         */
        userJavaFunction,

        /**
         * some dbfield, runningTotal, ...
         */
        fieldReference,
        
        /**
         * The descriptor represent some comment content
         */
        comment,
        
        /**
         * token which is not found in the symbol table.
         */
        unknown,
    }

    /**
     * Start is a character offset into the formula string, as taken from the token index.
     */
    private final int start;
    private final TYPE type;
    private final int length;
    /**
     * Line is the token row reported by the parser, and is kept apart from the start offset.
     */
    private final int line;

    /**
     * @param start
     *            the first character the token.
     * @param length
     *            the length of the token
     * @param line
     *            the line of the token
     * @param type
     *            the type of the token
     */
    public Descriptor( int start, int length, int line, TYPE type )
    {
        // All fields are final, so a descriptor is immutable once built.
        this.start = start;
        this.length = length;
        this.type = type;
        this.line = line;
    }

    /**
     * Returns the start token character.
     * 
     * @return the start token character
     */
    public int getStart()
    {
        return start;
    }

    /**
     * Returns the length of the token.
     * 
     * @return the length of the token
     */
    public int getLength()
    {
        return length;
    }

    /**
     * the line the token occurs
     * @return the line
     */
    public int getLine()
    {
        return line;
    }

    /**
     * Returns the type of the token.
     * 
     * @return the type of the token
     */
    public TYPE getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        // This prints an end-exclusive range, so start 4 with length 3 gives "number(4:7)".
        return "" + type + "(" + start + ":" + ( start + length ) + ")";
    }
}
