package com.inet.report.formula.parser;

import com.inet.report.formula.SourceSpan;

import java.io.Serializable;

/**
 * A ParserToken is used within the parser to identify elements. There are some static values to identify the
 * token. You can get the content and the source position from the token.<br>
 * ParserToken is immutable class.
 */
public class ParserToken implements Serializable
{
    // error constants

    static public final int ERROR = 1;

    // literal constants
    static final public int SEMI = 0x3B; // ';'

    static final public int EQUALS = 0x3D; // '='

    static final public int LESSER = 0x3C; // '<'

    static final public int GREATER = 0x3E; // '>'

    static final public int PLUS = 0x2B; // '+'

    static final public int MINUS = 0x2D; // '-'

    static final public int ASTERISK = 0x2A; // '*'

    static final public int SLASH = 0x2F; // '/'

    static final public int BSLASH = 0x5C; // '\'

    static final public int PERCENT = 0x25; // '%'

    static final public int POW = 0x5E; // '^'

    static final public int AND_SIGN = 0x26; // '&'

    static final public int DOLLAR = 0x24; // '$'
    static final public int COLON = 0x3a; // ':'

    static final public int PARENTHESIS_L = 0x28; // '('

    static final public int PARENTHESIS_R = 0x29; // ')'

    static final public int BRACKET_L = 0x5B; // '['

    static final public int BRACKET_R = 0x5D; // ']'

    static final public int COMMA = 0x2C; // ','

    static final public int BOOLEAN = 0x104;

    static final public int NUMBER = 0x105;

    static final public int STRING = 0x107;

    static final public int DATETIMELITERAL = 0x108;

    static final public int REFERENCE = 0x12C;

    static final public int IDENTIFIER = 0x12D;

    static final public int FUNCTION = 0x15E;

    static final public int OPTIONAL = 0x15F;

    /**
     * Decimal 352 is 0x160, the value right after OPTIONAL.
     */
    static final public int RECURSION = 352;

    static final public int IF = 0x190;

    static final public int THEN = 0x191;

    static final public int ELSE = 0x192;

    static final public int ELSEIF = 0x193;

    static final public int END = 0x194;

    static final public int SELECT = 0x19A;

    static final public int CASE = 0x19B;

    static final public int DEFAULT = 0x19C;

    static final public int FOR = 0x1A4;

    static final public int STEP = 0x1A5;

    static final public int DO = 0x1A6;

    static final public int EXIT = 0x1A7;

    static final public int NEXT = 0x1A8;

    static final public int WHILE = 0x1AE;

    static final public int UNTIL = 0x1AF;

    static final public int LOOP = 0x1B0;

    static final public int WEND = 0x1B1;

    static final public int TO = 0x1F4;

    static final public int RANGEM1 = 0x1F5;

    static final public int RANGEM2 = 0x1F6;

    static final public int RANGEM3 = 0x1F7;

    static final public int RANGEUT1 = 0x1F8;

    static final public int RANGEUT2 = 0x1F9;

    static final public int RANGEUF1 = 0x1FA;

    static final public int RANGEUF2 = 0x1FB;

    /**
     * The values from SHARED to LOCAL are the scope arguments accepted by
     * ParseContext.declareVariable.
     */
    static final public int SHARED = 0x258;

    static final public int GLOBAL = 0x259;

    static final public int LOCAL = 0x25A;

    static final public int DIM = 0x25B;

    static final public int AS = 0x25C;

    /**
     * The values from STRINGTYPE to BOOLEANTYPE are the base types that ParseContext.toValueType
     * maps to value types.
     */
    static final public int STRINGTYPE = 0x262;

    static final public int NUMBERTYPE = 0x263;

    static final public int CURRENCYTYPE = 0x264;

    static final public int DATETYPE = 0x265;

    static final public int TIMETYPE = 0x266;

    static final public int DATETIMETYPE = 0x267;

    static final public int BOOLEANTYPE = 0x268;

    static final public int RANGE = 0x26C;

    static final public int ARRAY = 0x26D;

    static final public int STARTSWITH = 0x2BC;

    static final public int LIKE = 0x2BD;

    static final public int NOT = 0x2BE;

    static final public int AND = 0x2BF;

    static final public int OR = 0x2C0;

    static final public int XOR = 0x2C1;

    static final public int EQV = 0x2C2;

    static final public int IMP = 0x2C3;

    static final public int ASSIGN = 0x2C4;

    static final public int NOTEQUAL = 0x2C5;

    static final public int L_EQUAL = 0x2C6;

    static final public int G_EQUAL = 0x2C7;

    static final public int MOD = 0x2C8;

    static final public int IS = 0x2C9;

    static final public int IN = 0x2CA;

    static final public int LET = 0x2CB;

    static final public int REDIM = 0x2D0;

    static final public int PRESERVE = 0x2D1;

    static final public int OPTION = 0x2DA;

    static final public int EOF = 0x3E8;

    static final public int COMMENT = 0x7D0; // Start of Comment

    /**
     * The constructors set these fields, and nothing reassigns them afterwards.
     */
    private int row; // line
    private int column;
    private int index;
    private int length;
    private int type; // token type
    private String source;
    private String overrideContent;

    /**
     * Creates a new ParserToken.
     * 
     * @param type type
     * @param index start index in the source
     * @param length length of the token
     * @param source the source string
     * @param row row of the token in the source
     * @param column coloumn
     */
    public ParserToken( int type, int index, int length, String source, int row, int column )
    {
        this.row = row;
        this.column = column;
        this.length = length;
        this.index = index;
        this.type = type;
        this.source = source;
    }

    /**
     * Create a new constant resolved ParserToken.
     * 
     * @param type type
     * @param index start index in the source
     * @param length length of the token
     * @param source the source string
     * @param row row of the token in the source
     * @param column coloumn
     * @param content the token content
     */
    public ParserToken( int type, int index, int length, String source, int row, int column, String content )
    {
        // The override replaces only the text. Row, column, index and length still describe the
        // span in the source.
        this( type, index, length, source, row, column );
        this.overrideContent = content;
    }

    /**
     * @return row of the token in the source code
     */
    public int getRow()
    {
        return row;
    }

    /**
     * @return column
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * @return length of this token
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return the start index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return type
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the token content
     */
    public String getContent()
    {
        // The override content takes precedence over the source text.
        if( overrideContent != null )
        {
            return overrideContent;
        }
        else
        {
            // When the span runs past the end of the source, the result is an empty string. For
            // example, source "a+b" with index 2 and length 1 gives "b", but length 2 gives "".
            if( source.length() >= index + length )
            {
                if( length >= 0 )
                {
                    return source.substring( index, index + length );
                }
                else
                {
                    // A negative length, such as index 5 with length -1, gives the text "EOF"
                    // instead of source text.
                    return "EOF";
                }
            }
        }
        return "";
    }

    /**
     * @return the position of the source token.
     */
    public SourceSpan getPosition()
    {
        // SourceSpan takes length before index, which is a different order from this class's
        // constructor. A new span is returned on each call.
        return new SourceSpan( row, column, length, index );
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
