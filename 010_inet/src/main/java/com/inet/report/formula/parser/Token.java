package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaPosition;

import java.io.Serializable;

public class Token implements Serializable
{
    /**
     * All position fields are fixed after construction; only content can differ from the source
     * text.
     */
    private int row;

    /**
     * Returns the row in the formula document [starting with 0]
     * 
     * @return the row in the formula document [starting with 0]
     */
    public int getRow()
    {
        return row;
    }

    private int column;

    /**
     * Returns the column in the formula document [starting with 0]
     * 
     * @return the column in the formula document [starting with 0]
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * The length of the token [in chars]
     */
    private int length;

    /**
     * Offset of the first character of the token within source.
     */
    private int index;

    /**
     * The type of the token
     */
    private int type;

    /**
     * The source of the whole document
     */
    private String source;

    /**
     * Maybe the token has a different content than it has in the text [ex. units] it can be set in this content.
     */
    private String content;

    /**
     * The length of the token [in chars]
     * 
     * @return length of the token
     */
    public int getLength()
    {
        return length;
    }

    /**
     * The start position of the token in the document
     * 
     * @return the start position of the token
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Returns the type of the token
     * 
     * @return the type of the token
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the content of the token
     * 
     * @return the content of the token
     */
    public String getContent()
    {
        if( content != null )
        {
            return content;
        }
        // A negative length is used for the end-of-input token and reads as "EOF". A range past
        // the end of source gives an empty string instead of throwing.
        return source.length() >= index + length ? ( length >= 0 ? source.substring( index, index + length ) : "EOF" ) : "";
    }

    /**
     * @param type_ - the type of the token
     * @param index_ - that start position of the token relative to the document
     * @param length_ - the length of the token
     * @param source_ - the source document of this token
     * @param row_ - the index of the row of the token in the document
     * @param column_ - the index of the start column of the token in the document
     */
    public Token( int type_, int index_, int length_, String source_, int row_, int column_ )
    {
        this.row = row_;
        this.column = column_;
        this.length = length_;
        this.index = index_;
        this.type = type_;
        this.source = source_;
    }

    /**
     * The content replaces the source substring in getContent, for example ";" for a line break.
     */
    public Token( int type_, int index_, int length_, String source_, int row_, int column_, String content )
    {
        this( type_, index_, length_, source_, row_, column_ );
        this.content = content;
    }

    public FormulaPosition getPosition()
    {
        return new FormulaPosition( row, column, length, index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Token " + type + "@" + row + ":" + column + "='" + getContent() + "'";
    }
}
