package com.inet.report.formula.highlighter;

/**
 * A descriptor of a token inside a formula.
 */
public class Descriptor
{

    /**
     * All token categories that the {@link Highlighter} can detect
     */
    public static enum TYPE
    {
        reservedWord,
        number,
        string,
        dateTime,
        operator,
        variable,
        returnVariable,
        constant,
        function,
        userFunction,
        userJavaFunction,
        fieldReference,
        comment,
        unknown
    }

    /**
     * Offset of the token's first character within the formula string.
     */
    private final int start;

    private final int line;

    private final int length;

    private final TYPE type;

    /**
     * 
     * @param start start
     * @param length length
     * @param line line
     * @param type type
     */
    public Descriptor(int start, int length, int line, TYPE type)
    {
        this.start = start;
        this.length = length;
        this.type = type;
        this.line = line;
    }

    /**
     * Get the position in the formula string of this token
     * 
     * @return the position
     */
    public int getStart()
    {
        return this.start;
    }

    /**
     * Get the length of this token / number of characters this token describes.
     * 
     * @return the length
     */
    public int getLength()
    {
        return this.length;
    }

    /**
     * Get the line of this token.
     * 
     * @return line
     */
    public int getLine()
    {
        return line;
    }

    /**
     * Get the category of this token.
     * 
     * @return the category
     * @see TYPE
     */
    public TYPE getType()
    {
        return this.type;
    }

    @Override
    public String toString()
    {
        // Prints the end offset, not the length; a number token at 4 with length 3 prints
        // "number(4:7)".
        return "" + type + "(" + start + ":" + (start + length) + ")";
    }

}
