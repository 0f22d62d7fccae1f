package com.inet.report.formula.parser;

import com.inet.report.formula.Position;

import java.io.Serializable;

/**
 * Class handling words, symbols and other items in formula.
 */
public class Token implements Serializable
{
    /** Error during Lexical analysis */
    public static final int ERROR        = 1;
    /** Semikolon */
    public static final int SEMI         = 59;
    /** Equals */
    public static final int EQUALS       = 61;
    /** Less than */
    public static final int LESSER       = 60;
    /** Greater than */
    public static final int GREATER      = 62;
    /** Plus (+) */
    public static final int PLUS         = 43;
    /** Minus (-) */
    public static final int MINUS        = 45;
    /** Asterisk (*) */
    public static final int ASTERISK     = 42;
    /** Slash (/) */
    public static final int SLASH        = 47;
    /** Backslash (\) */
    public static final int BSLASH       = 92;
    /** Percent sign (%) */
    public static final int PERCENT      = 37;
    /** Power sign (^) */
    public static final int POW          = 94;
    /** Ampersand sign */
    public static final int AND_SIGN     = 38;
    /** Dollar sign */
    public static final int DOLLAR       = 36;
    /** Colon (:) */
    public static final int COLON        = 58;
    /** Left parenthesis */
    public static final int PARENTHESIS_L= 40;
    /** Right parenthesis */
    public static final int PARENTHESIS_R= 41;
    /** Left bracket */
    public static final int BRACKET_L    = 91;
    /** Right bracket */
    public static final int BRACKET_R    = 93;
    /** Comma */
    public static final int COMMA        = 44;

    /** Boolean value */
    public static final int BOOLEAN      = 260;
    /** Numeric value */
    public static final int NUMBER       = 261;
    /** String */
    public static final int STRING       = 263;
    /** Date/Timeliteral */
    public static final int DATETIMELITERAL = 264;
    /** Reference to database field */
    public static final int REFERENCE    = 300;
    /** identifier, e.g. variable names */
    public static final int IDENTIFIER   = 301;
    /** Function */
    public static final int FUNCTION     = 350;
    /** Optional keyword */
    public static final int OPTIONAL     = 351;
    /** Recursion keyword */
    public static final int RECURSION    = 352;

    /** If */
    public static final int IF           = 400;
    /** Then */
    public static final int THEN         = 401;
    /** Else */
    public static final int ELSE         = 402;
    /** Elseif */
    public static final int ELSEIF       = 403;
    /** End */
    public static final int END          = 404;

    /** Select */
    public static final int SELECT       = 410;
    /** Case */
    public static final int CASE         = 411;
    /** Default */
    public static final int DEFAULT      = 412;

    /** For */
    public static final int FOR          = 420;
    /** Step */
    public static final int STEP         = 421;
    /** Do */
    public static final int DO           = 422;
    /** Exit */
    public static final int EXIT         = 423;
    /** Next */
    public static final int NEXT         = 424;

    /** While */
    public static final int WHILE        = 430;
    /** Until */
    public static final int UNTIL        = 431;
    /** Loop */
    public static final int LOOP         = 432;
    /** Wend */
    public static final int WEND         = 433;

    /** To */
    public static final int TO           = 500;
    /** Range operator */
    public static final int RANGEM1       = 501;
    /** Range operator */
    public static final int RANGEM2       = 502;
    /** Range operator */
    public static final int RANGEM3       = 503;
    /** Range operator */
    public static final int RANGEUT1      = 504;
    /** Range operator */
    public static final int RANGEUT2      = 505;
    /** Range operator */
    public static final int RANGEUF1      = 506;
    /** Range operator */
    public static final int RANGEUF2      = 507;

    /** Shared */
    public static final int SHARED       = 600;
    /** Global */
    public static final int GLOBAL       = 601;
    /** Local */
    public static final int LOCAL        = 602;
    /** Dim */
    public static final int DIM          = 603;
    /** As */
    public static final int AS           = 604;

    /** String type */
    public static final int STRINGTYPE   = 610;
    /** Number type */
    public static final int NUMBERTYPE   = 611;
    /** Currency type */
    public static final int CURRENCYTYPE = 612;
    /** Date type */
    public static final int DATETYPE     = 613;
    /** Time type */
    public static final int TIMETYPE     = 614;
    /** DateTime type */
    public static final int DATETIMETYPE = 615;
    /** Boolean type */
    public static final int BOOLEANTYPE  = 616;

    /** Range type */
    public static final int RANGE        = 620;
    /** Array type */
    public static final int ARRAY        = 621;

    /** StartsWith operator */
    public static final int STARTSWITH   = 700;
    /** Like operator */
    public static final int LIKE         = 701;
    /** Not operator */
    public static final int NOT          = 702;
    /** And operator */
    public static final int AND          = 703;
    /** Or operator */
    public static final int OR           = 704;
    /** Xor operator */
    public static final int XOR          = 705;
    /** Eqv operator */
    public static final int EQV          = 706;
    /** Imp operator */
    public static final int IMP          = 707;
    /** Assign literal */
    public static final int ASSIGN       = 708;
    /** Not equal literal */
    public static final int NOTEQUAL    = 709;
    /** less equal literal */
    public static final int L_EQUAL     = 710;
    /** greater equal literal */
    public static final int G_EQUAL     = 711;
    /** mod literal */
    public static final int MOD          = 712;
    /** is literal */
    public static final int IS           = 713;
    /** in literal */
    public static final int IN           = 714;
    /** let literal */
    public static final int LET          = 715;

    /** Redim */
    public static final int REDIM        = 720;
    /** Preserve */
    public static final int PRESERVE     = 721;

    /** Option */
    public static final int OPTION       = 730;

    /** The symbol marking the End of the Stream of tokens. */
    public static final int EOF          = 1000;
    /** The symbol handling comments */
    public static final int COMMENT      = 2000;

    /**
     * the content of the token. This is held separate from the source in some parsing situations, eg for string
     * literals.
     */
    private String content;

    /**
     * Creates a new Token defined as having the specified data from the file it originates from.
     * @param type
     *            the ID of this Token
     * @param index
     *            the index in the sourcefile
     * @param length
     *            the length of the definitive source of this token
     * @param source
     *            the source (often the whole file) where this token originates from
     * @param row
     *            the row of the sourcefile it lies
     * @param rowCol
     *            the column of the sourcefile it begins
     */
    public Token( int type, int index, int length, String source, int row, int rowCol )
    {
        // All fields are plain copies and nothing is validated here. Out-of-range or negative
        // index and length values are only dealt with later, in getContent.
        this.row = row;
        this.rowCol = rowCol;
        this.length = length;
        this.index = index;
        this.type = type;
        this.source = source;
    }

    /**
     * Creates a new Token defined as having the specified data from the file it originates from, while being set to
     * define the string given as "content", which may not match the actual source (eg a string literal starting with "
     * would start underneath the index, but contain content starting in the row after and/or unescaped internal lines)
     */
    public Token( int type, int index, int length, String source, int row, int rowCol, String content )
    {
        // Content is set after the delegating constructor so the source position fields stay the
        // same as for a plain token, while getContent returns this text instead.
        this( type, index, length, source, row, rowCol );
        this.content = content;
    }

    /**
     * the row of the sourcefile where this token lies
     */
    private int row;

    /**
     * the column of the sourcefile where this token begins
     */
    private int rowCol;

    /**
     * the length of this token in the source
     */
    private int length;

    /**
     * the index of this token in the source
     */
    private int index;

    /**
     * the type ID of this token
     */
    private int type;

    /**
     * the source this token originates from
     */
    private String source;

    /**
     * Returns the row of the sourcefile-position of this symbol.
     *
     * @return Returns the row of the sourcefile-position of this symbol.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Returns the column of the sourcefile-position of this symbol.
     *
     * @return Returns the column of the sourcefile-position of this symbol.
     */
    public int getRowCol()
    {
        return rowCol;
    }

    /**
     * Returns the length of this symbol.
     *
     * @return Returns the length of this symbol.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Returns the index of the symbol's begin within the original source.
     *
     * @return Returns the index of this symbol's begin.
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Returns the type of this symbol.
     *
     * @return Returns the type of this symbol.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the content/matched string as a String.
     *
     * @return The matched content of this terminal.
     */
    public String getContent()
    {
        // Explicit content takes precedence over the source range. String literals rely on this,
        // because their unescaped text differs from the characters between index and index +
        // length.
        if( content != null )
        {
            return content;
        }
        // The bounds check comes first so that a token whose index and length reach past the end
        // of the source never reaches substring.
        if( source.length() >= index + length )
        {
            // A negative length only gets here when index plus length still fits in the source. It
            // marks a token with no source text, which is reported as the literal text "EOF"
            // rather than being passed to substring, where it would throw.
            if( length >= 0 )
            {
                // The end is exclusive. Index 4 with length 3 returns the characters at 4, 5 and
                // 6.
                return source.substring( index, index + length );
            }
            return "EOF";
        }
        // A token whose range runs past the end of the source yields an empty string instead of
        // throwing. For example, index 8 and length 5 against a source of length 10 returns "".
        return "";
    }

    /**
     * Returns the position.
     *
     * @return Returns the position.
     */
    public Position getPosition()
    {
        // A new Position is built on each call, so callers never share or alter the token's own
        // fields. The constructor takes the arguments in the order row, column, length, index,
        // which differs from the Token constructor's order.
        return new Position( row, rowCol, length, index );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The text is built through getContent, so it follows the same fallbacks: content, the
        // substring, "EOF" or "".
        return "Token " + type + "@" + row + ":" + rowCol + "='" + getContent() + "'";
    }
}
