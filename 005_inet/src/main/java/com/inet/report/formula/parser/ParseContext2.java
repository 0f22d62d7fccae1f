package com.inet.report.formula.parser;

import com.inet.report.formula.SourceLocation;

import java.io.Serializable;

/**
 * ParseContext2 is a token of the formula source with its type and position. With it is it possible to throw positioned exceptions.
 */
public class ParseContext2 implements Serializable {

    /**
     * Row and column are zero-based, as counted by the tokenizer. The start offset is from the
     * beginning of the source.
     */
    private int type;

    /** The horizontal position of the line, where the token start. */
    private int column;

    /** The vertical position of the line, where the token start. */
    private int row;

    /** The position of the char where the token start */
    private int start;

    /** The length of the token. */
    private int length;

    /** The text of the token. */
    private String text;

    /** The source. */
    private String source;

    /**
     * Create new ParseContext2 with a type, the begin where the token start, the length, the source, the line number and the column.
     *
     * @param type the type of the token
     * @param start the begin of the token in source
     * @param length the length of the token
     * @param source the source
     * @param row the line number of the token
     * @param column the column where the token start
     */
    public ParseContext2( int type, int start, int length, String source, int row, int column )
    {
        this.row = row;
        this.column = column;
        this.length = length;
        this.start = start;
        this.type = type;
        this.source = source;
    }

    /**
     * Create new ParseContext2 with a value, the begin where the token start, the length, the source, the line number and the column and the text. This
     * constructure is used by tokens that will represent a string, a reference o a datetime.
     *
     * @param type the type of the token
     * @param start the begin of the token in source
     * @param length the length of the token
     * @param source the source
     * @param line the line number of the token
     * @param column the column where the token start
     * @param text the text of the token
     */
    public ParseContext2( int type, int start, int length, String source, int line, int column, String text )
    {
        this( type, start, length, source, line, column );
        this.text = text;
    }

    /**
     * @return the line number.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * @return the column where the token start.
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * @return length (the length of the code for this token)
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return the position where the token start.
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the text or values as string. Strings, References and Datetimes will return the values otherwise should return the text from the source
     */
    public String getText()
    {
        // Strings, references and datetimes keep their decoded value here. Quotes and braces are
        // removed and doubled delimiters are resolved, so this may differ from the source text.
        if( text != null )
            return text;
        // A range past the end of the source gives "". A negative length within bounds gives
        // "EOF", and the zero-length end token gives "".
        if( source.length() >= start + length )
            return length >= 0 ? source.substring( start, start + length ) : "EOF";
        return "";
    }

    /**
     * @return simple range but without end
     */
    public SourceLocation toRange()
    {
        // The argument order is row, column, length, start. The end position is left for the
        // consumer to derive.
        return new SourceLocation( row, column, length, start );
    }

    /**
     * @return simple representation
     */
    @Override
    public String toString()
    {
        return "Token " + type + "@" + row + ":" + column + "='" + getText() + "'";
    }

}
