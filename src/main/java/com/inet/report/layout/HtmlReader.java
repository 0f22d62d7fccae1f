/*
 * Walks an HTML string with one shared cursor, idx, handing out text runs, numeric tag codes and
 * attribute values one piece at a time. readTag leaves idx after a tag name. There readTagAttribut
 * reads attribute names until it returns 100, and each value is read by one of the value readers
 * or passed over with skipTagAttributValue. skipTag instead jumps past the tag's '>'. readText
 * gathers characters between tags and stops in front of the next tag, while skipComment,
 * skipScript and skipStyle pass over content that is not laid out. Entities are decoded by
 * readQuotedChar, and names map to codes through static StringIntMap tables.
 */
package com.inet.report.layout;

import com.inet.lib.list.StringIntMap;

final class HtmlReader
{
    /**
     * The text being read; it is never reassigned, so every position held in idx refers to it.
     */
    private String html;

    /**
     * Read position shared by all methods; each one starts at idx and leaves it where the next
     * call must begin. It is package-visible, so callers in this package can read or move it.
     */
    int idx;

    /**
     * Scratch buffer reused by readText, readTag, readTagAttribut and readTagAttributString. Each
     * of them clears it first and returns a String copy, so its content only means something
     * within one call.
     */
    private StringBuilder buf = new StringBuilder();

    /**
     * Separate buffer for readQuotedChar, which runs while readText or readTagAttributString still
     * holds partial output in buf; sharing buf would wipe that output.
     */
    private StringBuilder buf2 = new StringBuilder();

    HtmlReader( String h )
    {
        this.html = h;
    }

    /**
     * True once idx has reached or passed the end of the text.
     */
    final boolean eof()
    {
        return idx >= html.length();
    }

    /**
     * Called just after an '&' was consumed. Decodes "&name;", "&#65;" or "&#x41;" and leaves idx
     * after the ';'. On an unknown name, a bad number or any exception, idx goes back to just
     * after the '&' and '&' itself is returned, so the rest is read again as plain text.
     */
    private final char readQuotedChar()
    {
        int startpos = idx;
        buf2.setLength( 0 );
        char c;
        int type = 0; // 0:text; 1:dec; 2:hex
        try
        {
            // Collects everything up to ';' or the end of the text, so an '&' with no ';' after it
            // scans the whole rest before being rejected and rewound.
            quotedloop : while( idx < html.length() )
            {
                c = html.charAt( idx++ );
                switch( c )
                {
                default :
                    buf2.append( c );
                    break;
                // An 'x' directly after '#' selects hex; any other 'x' falls through to the '#'
                // branch.
                case 'x' :
                    if( type == 1 && buf2.length() == 0 )
                    {
                        type = 2;
                        break;
                    }
                case '#' :
                    if( type == 0 && buf2.length() == 0 )
                    {
                        type = 1;
                        break;
                    }
                    buf2.append( c );
                    break;
                case ';' :
                    break quotedloop;
                }
            }
            String s = buf2.toString();
            switch( type )
            {
            case 0 :
                // Named entities are looked up case-sensitively, so "&Eacute;" and "&eacute;"
                // differ. A result of 0 means the name is not in htmlChars and leads to the rewind
                // below.
                c = (char)htmlChars.get( s );
                if( c != 0 )
                {
                    return c;
                }
                break;
            case 1 :
                // Cast keeps only the low 16 bits; for example "&#65601;" yields 'A' (65601 -
                // 65536 = 65).
                return (char)Integer.parseInt( s );
            // Hex digits after "&#x", for example "&#xe9;" gives 0xe9 = 233; a
            // NumberFormatException from bad digits is caught and rewinds.
            case 2 :
                return (char)Integer.parseInt( s, 16 );
            }
        }
        catch( Throwable e )
        {
        }
        // Rewinding to just after the '&' makes the characters that were scanned count again as
        // ordinary input.
        idx = startpos;
        return '&';
    }

    /**
     * Appends characters from idx into buf until a tag start or the end, and returns them, or null
     * if nothing was kept. With keep set, tabs are kept, spaces are not collapsed, and a line
     * break ends the run in front of itself. Without keep, runs of spaces, tabs and line feeds
     * collapse to one space and '\r' is dropped. trimStartWhiteSpace drops white space before the
     * first kept character; endWithWhiteSpace true says a space was already emitted. Example: keep
     * false, trim true, "  a \n  b<b>" returns "a b" with idx on '<'.
     */
    String readText( boolean keep, boolean trimStartWhiteSpace, boolean endWithWhiteSpace )
    {
        buf.setLength( 0 );
        boolean skipcr = false;
        charloop : while( idx < html.length() )
        {
            char c = html.charAt( idx++ );
            // Set after a '\r' in keep mode. If the next character is not '\n', idx steps back two
            // so the lone '\r' stays unread and readTag with doLineBreaks turns it into a BR.
            if( skipcr )
            {
                if( c != '\n' ) 
                {
                    // step back to the '\r' so that it is read as a line break
                    idx--;
                    idx--;
                    break;
                }
            }
            switch( c )
            {
            // In keep mode the '\n' is left unread so that readTag with doLineBreaks returns BR
            // for it; otherwise it falls into the tab case and is handled as white space.
            case '\n' :
                if( keep )
                {
                    idx--;
                    break charloop; // end
                }
            case '\t' :
                if( keep )
                {
                    buf.append( c );
                }
                break;
            // Without keep the '\r' is dropped outright rather than counted as white space, so
            // "\r\n" collapses through the '\n' alone.
            case '\r' :
                if( keep )
                {
                    skipcr = true;
                }
                continue charloop;
            case ' ' :
                break;
            // The decoded character, or a literal '&' when decoding fails, falls through to
            // default and is appended as visible text.
            case '&' :
                c = readQuotedChar();
            default :
                buf.append( c );
                endWithWhiteSpace = false;
                continue charloop;
            case '<' :
                // '<' ends the text only when followed by '/' or a tag-name character. For "a < b"
                // the space after '<' fails the test, so '<' is kept as text. idx steps back so
                // that readTag sees the '<'.
                if( idx < html.length() && ( !isNotTagCharacter( html.charAt( idx ) ) || html.charAt( idx ) == '/' ) )
                {
                    idx--;
                    break charloop; // end
                }
                buf.append( c );
                endWithWhiteSpace = false;
                continue charloop;
            }
            // white space
            if( trimStartWhiteSpace && buf.length() == 0 || endWithWhiteSpace && !keep )
            {
                continue charloop;
            }
            buf.append( ' ' );
            endWithWhiteSpace = true;
        }
        // Null rather than an empty string tells the caller that no text lay before the next tag.
        if( buf.length() == 0 )
        {
            return null;
        }
        return buf.toString();
    }

    private static final int BODY = 1;

    private static final int B = 2;

    private static final int STRONG = 3;

    private static final int I = 4;

    private static final int U = 5;

    private static final int S = 6;

    private static final int STRIKE = 7;

    private static final int FONT = 8;

    private static final int EM = 9;

    private static final int BIG = 10;

    private static final int SMALL = 11;

    private static final int INS = 12;

    private static final int DEL = 13;

    private static final int CODE = 14;

    private static final int KBD = 15;

    private static final int SAMP = 16;

    private static final int TT = 17;

    private static final int VAR = 18;

    private static final int PRE = 19;

    private static final int ADDRESS = 20;

    private static final int CITE = 21;

    private static final int DFN = 22;

    private static final int P = 26;

    private static final int SPAN = 27;

    private static final int DIV = 28;

    private static final int BR = 29;

    private static final int OL = 30;

    private static final int UL = 31;

    private static final int DIR = 32;

    private static final int MENU = 33;

    private static final int DL = 34;

    private static final int LI = 35;

    private static final int IMG = 40;

    private static final int TITLE = 60;

    private static final int SCRIPT = 61;

    private static final int COMMENT = 62;

    private static final int STYLE = 63;

    private static final int H1 = 101;

    private static final int H2 = 102;

    private static final int H3 = 103;

    private static final int H4 = 104;

    private static final int H5 = 105;

    private static final int H6 = 106;

    /**
     * Tag names mapped to the codes readTag returns. Keys must be lower case because readTag
     * lower-cases the name before the lookup, and "!--" lets it report a comment opener.
     */
    private static final StringIntMap tags = new StringIntMap( 0 );

    static
    {
        tags.put( "body", BODY );
        tags.put( "b", B );
        tags.put( "strong", STRONG );
        tags.put( "i", I );
        tags.put( "u", U );
        tags.put( "s", S );
        tags.put( "strike", STRIKE );
        tags.put( "font", FONT );
        tags.put( "em", EM );
        tags.put( "big", BIG );
        tags.put( "small", SMALL );
        tags.put( "ins", INS );
        tags.put( "del", DEL );
        tags.put( "code", CODE );
        tags.put( "kbd", KBD );
        tags.put( "samp", SAMP );
        tags.put( "tt", TT );
        tags.put( "var", VAR );
        tags.put( "pre", PRE );
        tags.put( "address", ADDRESS );
        tags.put( "cite", CITE );
        tags.put( "dfn", DFN );
        tags.put( "p", P );
        tags.put( "span", SPAN );
        tags.put( "div", DIV );
        tags.put( "br", BR );
        tags.put( "ol", OL );
        tags.put( "ul", UL );
        tags.put( "dir", DIR );
        tags.put( "menu", MENU );
        tags.put( "dl", DL );
        tags.put( "li", LI );
        tags.put( "img", IMG );
        tags.put( "title", TITLE );
        tags.put( "script", SCRIPT );
        tags.put( "!--", COMMENT );
        tags.put( "style", STYLE );
        tags.put( "h1", H1 );
        tags.put( "h2", H2 );
        tags.put( "h3", H3 );
        tags.put( "h4", H4 );
        tags.put( "h5", H5 );
        tags.put( "h6", H6 );
    }

    /**
     * Reads the tag at idx and returns its code, or -1 at the end or when idx is not on '<' (idx
     * is then left unchanged). isClosingTag[0] reports a leading '/', which is consumed. The name
     * runs to the first non-name character and is lower-cased, so "<H1 align=x>" returns H1 with
     * idx on the space, ready for readTagAttribut. With doLineBreaks, a '\n', '\r' or "\r\n" at
     * idx yields BR instead.
     */
    short readTag( boolean[] isClosingTag, boolean doLineBreaks )
    {
        if( idx >= html.length() )
        {
            return -1;
        }
        char c = html.charAt( idx++ );
        if( c != '<' )
        {
            // The line break is consumed and reported as an opening BR even though no '<' was
            // read.
            if( doLineBreaks && (c == '\n' || c == '\r') )
            {
                if( c == '\r' && html.length() > idx + 1 && html.charAt( idx ) == '\n' )
                {
                    c = html.charAt( idx++ );
                }
                // No '>' follows a line break, so this flag makes the next skipTag call do nothing
                // instead of skipping to some later tag's '>'.
                doNotSkipTag = true;
                isClosingTag[0] = false;
                return BR;
            }
            idx--;
            return -1;
        }
        // A lone '<' at the very end returns -1 with idx already past it.
        if( idx >= html.length() )
        {
            return -1;
        }
        isClosingTag[0] = html.charAt( idx ) == '/';
        if( isClosingTag[0] )
        {
            idx++;
        }
        buf.setLength( 0 );
        while( idx < html.length() )
        {
            c = html.charAt( idx );
            if( isNotTagCharacter( c ) )
                break;
            idx++;
            // Setting bit 0x20 lower-cases ASCII letters and leaves digits, '!' and '-' unchanged,
            // so "H1" becomes "h1".
            c |= 0x20;
            buf.append( c );
            // A comment opener has no separator after "!--", so the name must be cut at exactly
            // three characters; idx then sits at the start of the comment body, ready for
            // skipComment.
            if( buf.length() == 3 && buf.charAt( 0 ) == '!' && COMMENT == tags.get( buf.toString() ) )
            {
                return COMMENT;
            }
        }
        return (short)tags.get( buf.toString() );
    }

    /**
     * A character ends a tag name if it is below '0' other than '!' and '-', or lies strictly
     * between '9' and 'A'. So space, '/', '=', '>' and '@' end a name, while letters, digits, '!',
     * '-' and anything from 'A' upward continue it.
     */
    private boolean isNotTagCharacter( char c )
    {
        return c < '0' && c != '!' && c != '-' || c > '9' && c < 'A';
    }

    /**
     * Set only by readTag when it turns a line break into BR, and cleared by the next skipTag.
     */
    private boolean doNotSkipTag = false;

    /**
     * Advances to just past the next '>', or to the end if there is none, unless the preceding
     * readTag came from a line break.
     */
    final void skipTag()
    {
        if( doNotSkipTag )
        {
            doNotSkipTag = false;
            return;
        }
        while( idx < html.length() )
        {
            if( html.charAt( idx++ ) == '>' )
                return;
        }
    }

    /**
     * Stops with idx on the next '<' so that a following readTag can read it; without one, idx
     * ends at the end of the text.
     */
    final void skipToNextTag()
    {
        while( idx < html.length() )
        {
            if( html.charAt( idx++ ) == '<' )
            {
                idx--;
                return;
            }
        }
    }

    /**
     * Skips every character up to and including code 32, which covers spaces, tabs and line
     * breaks.
     */
    private final void trim()
    {
        while( idx < html.length() )
        {
            char c = html.charAt( idx );
            if( c > ' ' )
                return;
            idx++;
        }

    }

    /**
     * Reads the next attribute name, lower-cased, and returns its code from attributs. 100 signals
     * the end of the tag, either at the end of the text or when a '>' is met and consumed. The
     * name stops at white space or '=' once it has a character, and the trailing trim leaves idx
     * on '=' when a value follows, as readTagAttributString and skipTagAttributValue require. For
     * "<br/>" the '/' is taken as a name character and the '>' then returns 100.
     */
    final short readTagAttribut()
    {
        if( idx >= html.length() )
        {
            return 100;
        }
        trim();
        buf.setLength( 0 );
        while( idx < html.length() )
        {
            char c = html.charAt( idx );
            // An '=' at the very start goes into the name instead of ending it, since the check
            // needs at least one character already read.
            if( (c <= ' ' || c == '=') && buf.length() > 0 )
            {
                break;
            }
            idx++;
            if( c == '>' )
            {
                return 100;
            }
            c |= 0x20;
            buf.append( c );
        }
        trim();
        return (short)attributs.get( buf.toString() );
    }

    /**
     * Reads the value after the '=' at idx and returns it, or null when idx is not on '=', fewer
     * than two characters remain, or the value is empty. A value opened by ' or " runs to the same
     * quote and may hold the other one. An unquoted value ends at white space or before '>', which
     * is left for readTagAttribut. Entities are decoded, and with caseDepend false letters are
     * lower-cased by setting bit 0x20. Example: ="Arial" with caseDepend false gives "arial".
     */
    String readTagAttributString( boolean caseDepend )
    {
        if( idx + 2 > html.length() )
            return null;
        if( html.charAt( idx ) != '=' )
            return null;
        idx++;
        trim();
        buf.setLength( 0 );
        char quotedWith = 0;
        charloop : while( idx < html.length() )
        {
            char c = html.charAt( idx++ );
            switch( c )
            {
            case '&' :
                c = readQuotedChar();
                buf.append( c );
                break;
            // A quote opens quoting only as the first character; after other content it is kept,
            // so a"b stays a"b.
            case '\'' :
            case '\"' :
                if( quotedWith == c )
                    break charloop;
                if( quotedWith != 0 || buf.length() > 0 )
                {
                    buf.append( c );
                    break;
                }
                quotedWith = c;
                break;
            // Even inside quotes a '>' ends the value, and idx stays on it so that readTagAttribut
            // then returns 100.
            case '>' :
                idx--;
                break charloop;
            default :
                if( c <= ' ' && quotedWith == 0 )
                {
                    break charloop;
                }
                if( !caseDepend )
                {
                    c |= 0x20;
                }
                buf.append( c );
            }
        }
        if( buf.length() == 0 )
            return null;
        return buf.toString();
    }

    /**
     * Moves idx past the value after '=' without building a string. Quoted values run to the
     * matching quote and unquoted ones stop at white space, while '>' is left unread. Does nothing
     * when idx is not on '=' or fewer than two characters remain.
     */
    final void skipTagAttributValue()
    {
        if( idx + 2 > html.length() )
            return;
        if( html.charAt( idx ) != '=' )
            return;
        idx++;
        trim();
        char quotedWith = 0;
        charloop : while( idx < html.length() )
        {
            char c = html.charAt( idx++ );
            switch( c )
            {
            case '\'' :
            case '\"' :
                if( quotedWith == c )
                    break charloop;
                if( quotedWith != 0 )
                {
                    break;
                }
                quotedWith = c;
                break;
            case '>' :
                idx--;
                break charloop;
            default :
                if( c <= ' ' && quotedWith == 0 )
                {
                    break charloop;
                }
            }
        }
    }

    /**
     * Lower-case attribute names mapped to the codes readTagAttribut returns; 100 is also its
     * end-of-tag code.
     */
    private static final StringIntMap attributs = new StringIntMap( 0 );

    static
    {
        attributs.put( ">", 100 );
        attributs.put( "face", 101 );
        attributs.put( "color", 102 );
        attributs.put( "size", 103 );
        attributs.put( "align", 104 );
        attributs.put( "type", 105 );
        attributs.put( "start", 106 );
        attributs.put( "value", 107 );
        attributs.put( "src", 108 );
        attributs.put( "width", 109 );
        attributs.put( "height", 110 );
    }

    /**
     * Reads the value with case kept and parses it as decimal; a missing or non-numeric value
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    int readTagAttributInt()
    {
        return Integer.parseInt( readTagAttributString( true ) );
    }

    /**
     * Named colours stored with blue in the high byte and red in the low byte, the layout
     * readTagAttributColor also builds from hex. The constructor's -1 is the value
     * readTagAttributColor checks to detect an unknown name.
     */
    private static final StringIntMap colors = new StringIntMap( -1 );

    static
    {
        colors.put( "aqua", 0xffff00 ); // AQUA: RGB(0x00, 0xFF, 0xFF)
        colors.put( "black", 0x000000 ); // BLACK: RGB(0x00, 0x00, 0x00)
        colors.put( "blue", 0xff0000 ); // BLUE: RGB(0x00, 0x00, 0xFF)
        colors.put( "fuchsia", 0xff00ff ); // FUCHSIA: RGB(0xFF, 0x00, 0xFF)
        colors.put( "gray", 0x808080 ); // GRAY: RGB(0x80, 0x80, 0x80)
        colors.put( "green", 0x008000 ); // GREEN: RGB(0x00, 0x80, 0x00)
        colors.put( "lime", 0x00FF00 ); // LIME: RGB(0x00, 0xFF, 0x00)
        colors.put( "maroon", 0x000080 ); // MAROON: RGB(0x80, 0x00, 0x00)
        colors.put( "navy", 0x800000 ); // NAVY: RGB(0x00, 0x00, 0x80)
        colors.put( "olive", 0x008080 ); // OLIVE: RGB(0x80, 0x80, 0x00)
        colors.put( "purple", 0x800080 ); // PURPLE: RGB(0x80, 0x00, 0x80)
        colors.put( "red", 0x0000ff ); // RED: RGB(0xFF, 0x00, 0x00)
        colors.put( "silver", 0xc0c0c0 ); // SILVER: RGB(0xC0, 0xC0, 0xC0)
        colors.put( "teal", 0x808000 ); // TEAL: RGB(0x00, 0x80, 0x80)
        colors.put( "white", 0xffffff ); // WHITE: RGB(0xFF, 0xFF, 0xFF)
        colors.put( "yellow", 0x00ffff ); // YELLOW: RGB(0xFF, 0xFF, 0x00)
        colors.put( "pink", 0xcbc8ff ); // PINK
        colors.put( "brown", 0x2a2aa5 ); // BROWN
    }

    /**
     * Returns a colour with red in the low byte and blue in the high byte. A value starting with
     * '#' is parsed as hex. Otherwise a known name is looked up first, and any other text is also
     * parsed as hex.
     */
    int readTagAttributColor()
    {
        String s = readTagAttributString( false ).trim();
        if( s.charAt( 0 ) == '#' )
        {
            s = s.substring( 1 );
        }
        else
        {
            int c = colors.get( s );
            if( c != -1 )
            {
                return c;
            }
        }
        int col = Integer.parseInt( s, 16 );
        // Swaps the red and blue bytes: for "#FF8000", (0x00 << 16) + 0x8000 + (0xFF0000 >> 16) =
        // 0x0080FF.
        return (( col & 0xff ) << 16) + ( col & 0xff00 ) + (( col & 0xff0000 ) >> 16 );
    }

    private static final int LEFT = 1;

    private static final int CENTER = 2;

    private static final int RIGHT = 3;

    private static final int JUSTIFY = 4;

    private static final StringIntMap aligns = new StringIntMap( 0 );

    static
    {
        aligns.put( "left", LEFT );
        aligns.put( "center", CENTER );
        aligns.put( "right", RIGHT );
        aligns.put( "justify", JUSTIFY );
    }

    /**
     * Lower-cases and trims the value and returns 1 to 4 for left, center, right and justify.
     */
    int readTagAttributeAlign()
    {
        String s = readTagAttributString( false ).trim();
        return aligns.get( s );
    }

    private static final int LT_SQUARE = 1;

    private static final int LT_CIRCLE = 2;

    private static final StringIntMap listTypesBullet = new StringIntMap( 0 );

    static
    {
        // Bullets
        listTypesBullet.put( "square", LT_SQUARE );
        listTypesBullet.put( "circle", LT_CIRCLE );
    }

    private static final int LT_I = 6;

    private static final int LT_i = 7;

    private static final int LT_A = 8;

    private static final int LT_a = 9;

    private static final StringIntMap listTypesNumeric = new StringIntMap( 5 );

    static
    {
        listTypesNumeric.put( "I", LT_I );
        listTypesNumeric.put( "i", LT_i );
        listTypesNumeric.put( "A", LT_A );
        listTypesNumeric.put( "a", LT_a );
    }

    /**
     * Reads the type with case kept, since the keys differ only by case: "I" gives LT_I and "i"
     * gives LT_i.
     */
    int readTagAttributeListTypeNumeric()
    {
        String s = readTagAttributString( true ).trim();
        return listTypesNumeric.get( s );
    }

    /**
     * Reads the type lower-cased, so "SQUARE" and "square" both give LT_SQUARE.
     */
    int readTagAttributeListTypeBullet()
    {
        String s = readTagAttributString( false ).trim();
        return listTypesBullet.get( s );
    }

    /**
     * Moves past the next "-->". A failed compare advances idx by one character only, and the loop
     * stops once fewer than three characters remain.
     */
    final void skipComment()
    {
        while( idx + 2 < html.length() )
        {
            if( '-' == html.charAt( idx ) && '-' == html.charAt( idx + 1 ) && '>' == html.charAt( idx + 2 ) )
            {
                idx += 3;
                return;
            }
            idx++;
        }
    }

    /**
     * Moves past a lower-case "</script>" with a partial-match scan in which each failed compare
     * still advances idx.
     */
    final void skipScript()
    {
        while( idx + 8 < html.length() )
        {
            if( '<' == html.charAt( idx++ ) && '/' == html.charAt( idx++ ) && 's' == html.charAt( idx++ )
                && 'c' == html.charAt( idx++ ) && 'r' == html.charAt( idx++ ) && 'i' == html.charAt( idx++ )
                && 'p' == html.charAt( idx++ ) && 't' == html.charAt( idx++ ) && '>' == html.charAt( idx++ ) )
                return;
        }
    }

    /**
     * Same scan as skipScript, looking for a lower-case "</style>"; each attempt needs more than
     * eight characters left.
     */
    final void skipStyle()
    {
        while( idx + 8 < html.length() )
        {
            if( '<' == html.charAt( idx++ ) && '/' == html.charAt( idx++ ) && 's' == html.charAt( idx++ )
                && 't' == html.charAt( idx++ ) && 'y' == html.charAt( idx++ ) && 'l' == html.charAt( idx++ )
                && 'e' == html.charAt( idx++ ) && '>' == html.charAt( idx++ ) )
                return;
        }
    }

    /**
     * Entity names mapped to UTF-16 code values, for example "amp" to 38, which is '&'. Keys are
     * case-sensitive, and readQuotedChar treats a 0 result as no match.
     */
    private static final StringIntMap htmlChars = new StringIntMap( 0 );

    static
    {
        htmlChars.put( "quot", 34 );
        htmlChars.put( "amp", 38 );
        htmlChars.put( "lt", 60 );
        htmlChars.put( "gt", 62 );
        htmlChars.put( "nbsp", 160 );
        htmlChars.put( "iexcl", 161 );
        htmlChars.put( "cent", 162 );
        htmlChars.put( "pound", 163 );
        htmlChars.put( "curren", 164 );
        htmlChars.put( "yen", 165 );
        htmlChars.put( "brvbar", 166 );
        htmlChars.put( "sect", 167 );
        htmlChars.put( "uml", 168 );
        htmlChars.put( "copy", 169 );
        htmlChars.put( "ordf", 170 );
        htmlChars.put( "laquo", 171 );
        htmlChars.put( "not", 172 );
        htmlChars.put( "shy", 173 );
        htmlChars.put( "reg", 174 );
        htmlChars.put( "macr", 175 );
        htmlChars.put( "deg", 176 );
        htmlChars.put( "plusmn", 177 );
        htmlChars.put( "sup2", 178 );
        htmlChars.put( "sup3", 179 );
        htmlChars.put( "acute", 180 );
        htmlChars.put( "micro", 181 );
        htmlChars.put( "para", 182 );
        htmlChars.put( "middot", 183 );
        htmlChars.put( "cedil", 184 );
        htmlChars.put( "sup1", 185 );
        htmlChars.put( "ordm", 186 );
        htmlChars.put( "raquo", 187 );
        htmlChars.put( "frac14", 188 );
        htmlChars.put( "frac12", 189 );
        htmlChars.put( "frac34", 190 );
        htmlChars.put( "iquest", 191 );
        htmlChars.put( "Agrave", 192 );
        htmlChars.put( "Aacute", 193 );
        htmlChars.put( "Acirc", 194 );
        htmlChars.put( "Atilde", 195 );
        htmlChars.put( "Auml", 196 );
        htmlChars.put( "Aring", 197 );
        htmlChars.put( "AElig", 198 );
        htmlChars.put( "Ccedil", 199 );
        htmlChars.put( "Egrave", 200 );
        htmlChars.put( "Eacute", 201 );
        htmlChars.put( "Ecirc", 202 );
        htmlChars.put( "Euml", 203 );
        htmlChars.put( "Igrave", 204 );
        htmlChars.put( "Iacute", 205 );
        htmlChars.put( "Icirc", 206 );
        htmlChars.put( "Iuml", 207 );
        htmlChars.put( "ETH", 208 );
        htmlChars.put( "Ntilde", 209 );
        htmlChars.put( "Ograve", 210 );
        htmlChars.put( "Oacute", 211 );
        htmlChars.put( "Ocirc", 212 );
        htmlChars.put( "Otilde", 213 );
        htmlChars.put( "Ouml", 214 );
        htmlChars.put( "times", 215 );
        htmlChars.put( "Oslash", 216 );
        htmlChars.put( "Ugrave", 217 );
        htmlChars.put( "Uacute", 218 );
        htmlChars.put( "Ucirc", 219 );
        htmlChars.put( "Uuml", 220 );
        htmlChars.put( "Yacute", 221 );
        htmlChars.put( "THORN", 222 );
        htmlChars.put( "szlig", 223 );
        htmlChars.put( "agrave", 224 );
        htmlChars.put( "aacute", 225 );
        htmlChars.put( "acirc", 226 );
        htmlChars.put( "atilde", 227 );
        htmlChars.put( "auml", 228 );
        htmlChars.put( "aring", 229 );
        htmlChars.put( "aelig", 230 );
        htmlChars.put( "ccedil", 231 );
        htmlChars.put( "egrave", 232 );
        htmlChars.put( "eacute", 233 );
        htmlChars.put( "ecirc", 234 );
        htmlChars.put( "euml", 235 );
        htmlChars.put( "igrave", 236 );
        htmlChars.put( "iacute", 237 );
        htmlChars.put( "icirc", 238 );
        htmlChars.put( "iuml", 239 );
        htmlChars.put( "eth", 240 );
        htmlChars.put( "ntilde", 241 );
        htmlChars.put( "ograve", 242 );
        htmlChars.put( "oacute", 243 );
        htmlChars.put( "ocirc", 244 );
        htmlChars.put( "otilde", 245 );
        htmlChars.put( "ouml", 246 );
        htmlChars.put( "divide", 247 );
        htmlChars.put( "oslash", 248 );
        htmlChars.put( "ugrave", 249 );
        htmlChars.put( "uacute", 250 );
        htmlChars.put( "ucirc", 251 );
        htmlChars.put( "uuml", 252 );
        htmlChars.put( "yacute", 253 );
        htmlChars.put( "thorn", 254 );
        htmlChars.put( "yuml", 255 );
        htmlChars.put( "Alpha", 913 );
        htmlChars.put( "alpha", 945 );
        htmlChars.put( "Beta", 914 );
        htmlChars.put( "beta", 946 );
        htmlChars.put( "Gamma", 915 );
        htmlChars.put( "gamma", 947 );
        htmlChars.put( "Delta", 916 );
        htmlChars.put( "delta", 948 );
        htmlChars.put( "Epsilon", 917 );
        htmlChars.put( "epsilon", 949 );
        htmlChars.put( "Zeta", 918 );
        htmlChars.put( "zeta", 950 );
        htmlChars.put( "Eta", 919 );
        htmlChars.put( "eta", 951 );
        htmlChars.put( "Theta", 920 );
        htmlChars.put( "theta", 952 );
        htmlChars.put( "Iota", 921 );
        htmlChars.put( "iota", 953 );
        htmlChars.put( "Kappa", 922 );
        htmlChars.put( "kappa", 954 );
        htmlChars.put( "Lambda", 923 );
        htmlChars.put( "lambda", 955 );
        htmlChars.put( "Mu", 924 );
        htmlChars.put( "mu", 956 );
        htmlChars.put( "Nu", 925 );
        htmlChars.put( "nu", 957 );
        htmlChars.put( "Xi", 926 );
        htmlChars.put( "xi", 958 );
        htmlChars.put( "Omicron", 927 );
        htmlChars.put( "omicron", 959 );
        htmlChars.put( "Pi", 928 );
        htmlChars.put( "pi", 960 );
        htmlChars.put( "Rho", 929 );
        htmlChars.put( "rho", 961 );
        htmlChars.put( "Sigma", 931 );
        htmlChars.put( "sigmaf", 962 );
        htmlChars.put( "sigma", 963 );
        htmlChars.put( "Tau", 932 );
        htmlChars.put( "tau", 964 );
        htmlChars.put( "Upsilon", 933 );
        htmlChars.put( "upsilon", 965 );
        htmlChars.put( "Phi", 934 );
        htmlChars.put( "phi", 966 );
        htmlChars.put( "Chi", 935 );
        htmlChars.put( "chi", 967 );
        htmlChars.put( "Psi", 936 );
        htmlChars.put( "psi", 968 );
        htmlChars.put( "Omega", 937 );
        htmlChars.put( "omega", 969 );
        htmlChars.put( "thetasym", 977 );
        htmlChars.put( "upsih", 978 );
        htmlChars.put( "piv", 982 );
        htmlChars.put( "forall", 8704 );
        htmlChars.put( "part", 8706 );
        htmlChars.put( "exist", 8707 );
        htmlChars.put( "empty", 8709 );
        htmlChars.put( "nabla", 8711 );
        htmlChars.put( "isin", 8712 );
        htmlChars.put( "notin", 8713 );
        htmlChars.put( "ni", 8715 );
        htmlChars.put( "prod", 8719 );
        htmlChars.put( "sum", 8721 );
        htmlChars.put( "minus", 8722 );
        htmlChars.put( "lowast", 8727 );
        htmlChars.put( "radic", 8730 );
        htmlChars.put( "prop", 8733 );
        htmlChars.put( "infin", 8734 );
        htmlChars.put( "ang", 8736 );
        htmlChars.put( "and", 8869 );
        htmlChars.put( "or", 8870 );
        htmlChars.put( "cap", 8745 );
        htmlChars.put( "cup", 8746 );
        htmlChars.put( "int", 8747 );
        htmlChars.put( "there4", 8756 );
        htmlChars.put( "sim", 8764 );
        htmlChars.put( "cong", 8773 );
        htmlChars.put( "asymp", 8776 );
        htmlChars.put( "ne", 8800 );
        htmlChars.put( "equiv", 8801 );
        htmlChars.put( "le", 8804 );
        htmlChars.put( "ge", 8805 );
        htmlChars.put( "sub", 8834 );
        htmlChars.put( "sup", 8835 );
        htmlChars.put( "nsub", 8836 );
        htmlChars.put( "sube", 8838 );
        htmlChars.put( "supe", 8839 );
        htmlChars.put( "oplus", 8853 );
        htmlChars.put( "otimes", 8855 );
        htmlChars.put( "perp", 8869 );
        htmlChars.put( "sdot", 8901 );
        htmlChars.put( "loz", 9674 );
        htmlChars.put( "lceil", 8968 );
        htmlChars.put( "rceil", 8969 );
        htmlChars.put( "lfloor", 8970 );
        htmlChars.put( "rfloor", 8971 );
        htmlChars.put( "lang", 9001 );
        htmlChars.put( "rang", 9002 );
        htmlChars.put( "larr", 8592 );
        htmlChars.put( "uarr", 8593 );
        htmlChars.put( "rarr", 8594 );
        htmlChars.put( "darr", 8595 );
        htmlChars.put( "harr", 8596 );
        htmlChars.put( "crarr", 8629 );
        htmlChars.put( "lArr", 8656 );
        htmlChars.put( "uArr", 8657 );
        htmlChars.put( "rArr", 8658 );
        htmlChars.put( "dArr", 8659 );
        htmlChars.put( "hArr", 8660 );
        htmlChars.put( "bull", 8226 );
        htmlChars.put( "hellip", 8230 );
        htmlChars.put( "prime", 8242 );
        htmlChars.put( "oline", 8254 );
        htmlChars.put( "frasl", 8260 );
        htmlChars.put( "weierp", 8472 );
        htmlChars.put( "image", 8465 );
        htmlChars.put( "real", 8476 );
        htmlChars.put( "trade", 8482 );
        htmlChars.put( "euro", 8364 );
        htmlChars.put( "alefsym", 8501 );
        htmlChars.put( "spades", 9824 );
        htmlChars.put( "clubs", 9827 );
        htmlChars.put( "hearts", 9829 );
        htmlChars.put( "diams", 9830 );
        htmlChars.put( "ensp", 8194 );
        htmlChars.put( "emsp", 8195 );
        htmlChars.put( "thinsp", 8201 );
        htmlChars.put( "zwnj", 8204 );
        htmlChars.put( "zwj", 8205 );
        htmlChars.put( "lrm", 8206 );
        htmlChars.put( "rlm", 8207 );
        htmlChars.put( "ndash", 8211 );
        htmlChars.put( "mdash", 8212 );
        htmlChars.put( "lsquo", 8216 );
        htmlChars.put( "rsquo", 8217 );
        htmlChars.put( "sbquo", 8218 );
        htmlChars.put( "ldquo", 8220 );
        htmlChars.put( "rdquo", 8221 );
        htmlChars.put( "bdquo", 8222 );
        htmlChars.put( "dagger", 8224 );
        htmlChars.put( "Dagger", 8225 );
        htmlChars.put( "permil", 8240 );
        htmlChars.put( "lsaquo", 8249 );
        htmlChars.put( "rsaquo", 8250 );
    }
}
