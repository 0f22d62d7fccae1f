package com.inet.html.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Entity;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * A reader that reads characters one by one from a source reader. Characters can be pushed back, and a transaction
 * records the characters read since its start so that they can be read again after a roll back. It also resolves the
 * character references of HTML (e.g. &amp;amp; or &amp;#160;).
 */
public class PushReader extends Reader {

    /**
     * The longest entity name that is looked up; longer names are taken as plain text.
     */
    private static final int MAX_ENTITY_LENGTH = 10;

    /**
     * HTML 4 entities that the HTML 3.2 DTD of the JDK does not know.
     */
    private static final HashMap<String, Character> EXTRA_ENTITIES = new HashMap<String, Character>();
    static {
        EXTRA_ENTITIES.put( "apos", Character.valueOf( '\'' ) );
        EXTRA_ENTITIES.put( "euro", Character.valueOf( '\u20AC' ) );
        EXTRA_ENTITIES.put( "ndash", Character.valueOf( '\u2013' ) );
        EXTRA_ENTITIES.put( "mdash", Character.valueOf( '\u2014' ) );
        EXTRA_ENTITIES.put( "lsquo", Character.valueOf( '\u2018' ) );
        EXTRA_ENTITIES.put( "rsquo", Character.valueOf( '\u2019' ) );
        EXTRA_ENTITIES.put( "sbquo", Character.valueOf( '\u201A' ) );
        EXTRA_ENTITIES.put( "ldquo", Character.valueOf( '\u201C' ) );
        EXTRA_ENTITIES.put( "rdquo", Character.valueOf( '\u201D' ) );
        EXTRA_ENTITIES.put( "bdquo", Character.valueOf( '\u201E' ) );
        EXTRA_ENTITIES.put( "bull", Character.valueOf( '\u2022' ) );
        EXTRA_ENTITIES.put( "hellip", Character.valueOf( '\u2026' ) );
        EXTRA_ENTITIES.put( "trade", Character.valueOf( '\u2122' ) );
        EXTRA_ENTITIES.put( "dagger", Character.valueOf( '\u2020' ) );
        EXTRA_ENTITIES.put( "Dagger", Character.valueOf( '\u2021' ) );
        EXTRA_ENTITIES.put( "permil", Character.valueOf( '\u2030' ) );
        EXTRA_ENTITIES.put( "lsaquo", Character.valueOf( '\u2039' ) );
        EXTRA_ENTITIES.put( "rsaquo", Character.valueOf( '\u203A' ) );
        EXTRA_ENTITIES.put( "thinsp", Character.valueOf( '\u2009' ) );
        EXTRA_ENTITIES.put( "ensp", Character.valueOf( '\u2002' ) );
        EXTRA_ENTITIES.put( "emsp", Character.valueOf( '\u2003' ) );
        EXTRA_ENTITIES.put( "zwnj", Character.valueOf( '\u200C' ) );
        EXTRA_ENTITIES.put( "zwj", Character.valueOf( '\u200D' ) );
        EXTRA_ENTITIES.put( "lrm", Character.valueOf( '\u200E' ) );
        EXTRA_ENTITIES.put( "rlm", Character.valueOf( '\u200F' ) );
        EXTRA_ENTITIES.put( "larr", Character.valueOf( '\u2190' ) );
        EXTRA_ENTITIES.put( "rarr", Character.valueOf( '\u2192' ) );
        EXTRA_ENTITIES.put( "uarr", Character.valueOf( '\u2191' ) );
        EXTRA_ENTITIES.put( "darr", Character.valueOf( '\u2193' ) );
        EXTRA_ENTITIES.put( "minus", Character.valueOf( '\u2212' ) );
        EXTRA_ENTITIES.put( "OElig", Character.valueOf( '\u0152' ) );
        EXTRA_ENTITIES.put( "oelig", Character.valueOf( '\u0153' ) );
        EXTRA_ENTITIES.put( "Scaron", Character.valueOf( '\u0160' ) );
        EXTRA_ENTITIES.put( "scaron", Character.valueOf( '\u0161' ) );
        EXTRA_ENTITIES.put( "Yuml", Character.valueOf( '\u0178' ) );
        EXTRA_ENTITIES.put( "fnof", Character.valueOf( '\u0192' ) );
        EXTRA_ENTITIES.put( "circ", Character.valueOf( '\u02C6' ) );
        EXTRA_ENTITIES.put( "tilde", Character.valueOf( '\u02DC' ) );
    }

    /**
     * The DTD of the JDK HTML parser with the HTML 3.2 (Latin-1) entities; loaded on first use.
     */
    private static DTD dtd;

    private final Reader source;

    /**
     * Stack of pushed back characters; the last pushed is read first.
     */
    private char[] pushed = new char[64];

    private int pushedCount;

    /**
     * The characters read since the start of the current transaction, or null if no transaction runs.
     */
    private StringBuilder transaction;

    private boolean isShutDown;

    /**
     * Creates a reader on the given source.
     * @param source the source of the characters
     */
    public PushReader( Reader source ) {
        this.source = source;
    }

    /**
     * Read the next character.
     * @return the character or -1 on the end of the stream or after {@link #shutDown()}
     * @throws IOException if the source fails
     */
    @Override
    public int read() throws IOException {
        if( isShutDown ) {
            return -1;
        }
        int c;
        if( pushedCount > 0 ) {
            c = pushed[--pushedCount];
        } else {
            c = source.read();
        }
        if( c != -1 && transaction != null ) {
            transaction.append( (char)c );
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        int count = 0;
        while( count < len ) {
            int c = read();
            if( c == -1 ) {
                return count == 0 ? -1 : count;
            }
            cbuf[off + count++] = (char)c;
        }
        return count;
    }

    /**
     * Push a character back; it is the next character that is read. Pushing the last read character inside a
     * transaction removes it from the transaction.
     * @param c the character
     */
    public void push( char c ) {
        if( pushedCount == pushed.length ) {
            char[] newPushed = new char[pushed.length * 2];
            System.arraycopy( pushed, 0, newPushed, 0, pushedCount );
            pushed = newPushed;
        }
        pushed[pushedCount++] = c;
        if( transaction != null && transaction.length() > 0 ) {
            transaction.setLength( transaction.length() - 1 );
        }
    }

    /**
     * Check whether the text starts with the byte order mark of UTF-8 read as single byte characters (e.g. with
     * ISO-8859-1), which means the source is UTF-8. Other characters are pushed back.
     * @throws ChangedCharSetException with the charset "UTF-8" if the mark was found
     * @throws IOException if reading fails
     */
    public void checkForUtf8Prefix() throws IOException {
        int[] prefix = { 0xEF, 0xBB, 0xBF };
        int[] read = new int[prefix.length];
        int count = 0;
        while( count < prefix.length ) {
            int c = read();
            if( c < 0 ) {
                break;
            }
            read[count++] = c;
            if( c != prefix[count - 1] ) {
                break;
            }
        }
        if( count == prefix.length && read[2] == prefix[2] ) {
            throw new ChangedCharSetException( "UTF-8", true );
        }
        for( int i = count - 1; i >= 0; i-- ) {
            push( (char)read[i] );
        }
    }

    /**
     * Start recording the read characters. A running transaction is committed first.
     */
    public void startTransaction() {
        transaction = new StringBuilder();
    }

    /**
     * End the current transaction; the read characters stay consumed.
     */
    public void commit() {
        transaction = null;
    }

    /**
     * End the current transaction and push back all characters read since its start, so they are read again.
     */
    public void rollBack() {
        StringBuilder chars = transaction;
        transaction = null;
        if( chars != null ) {
            for( int i = chars.length() - 1; i >= 0; i-- ) {
                push( chars.charAt( i ) );
            }
        }
    }

    /**
     * Stop the reading; every following read returns the end of the stream.
     */
    public void shutDown() {
        isShutDown = true;
        pushedCount = 0;
        transaction = null;
    }

    /**
     * Read a character reference after a '&amp;' was read, e.g. "amp;", "#160;" or "#xA0;". If the following characters
     * are no valid reference, they are pushed back and the '&amp;' itself is returned.
     * @return the referenced character
     * @throws IOException if the source fails
     */
    public char readQuotedChar() throws IOException {
        StringBuilder name = new StringBuilder();
        int c;
        while( true ) {
            c = read();
            if( c == ';' ) {
                break;
            }
            if( c == -1 || name.length() > MAX_ENTITY_LENGTH || !( Character.isLetterOrDigit( (char)c ) || ( c == '#' && name.length() == 0 ) ) ) {
                // no reference, keep the characters as text
                if( c != -1 ) {
                    push( (char)c );
                }
                pushBack( name );
                return '&';
            }
            name.append( (char)c );
        }
        Character ch = resolve( name.toString() );
        if( ch == null ) {
            push( ';' );
            pushBack( name );
            return '&';
        }
        return ch.charValue();
    }

    /**
     * Push back the characters of the buffer so that they are read in their order again.
     */
    private void pushBack( StringBuilder chars ) {
        for( int i = chars.length() - 1; i >= 0; i-- ) {
            push( chars.charAt( i ) );
        }
    }

    /**
     * Resolve the name of a character reference.
     * @param name the name without '&amp;' and ';'
     * @return the character or null if unknown
     */
    private static Character resolve( String name ) {
        if( name.length() == 0 ) {
            return null;
        }
        if( name.charAt( 0 ) == '#' ) {
            try {
                int code;
                if( name.length() > 1 && ( name.charAt( 1 ) == 'x' || name.charAt( 1 ) == 'X' ) ) {
                    code = Integer.parseInt( name.substring( 2 ), 16 );
                } else {
                    code = Integer.parseInt( name.substring( 1 ) );
                }
                if( code < 0 || code > 0xFFFF ) {
                    return null;
                }
                return Character.valueOf( (char)code );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        Character extra = EXTRA_ENTITIES.get( name );
        if( extra != null ) {
            return extra;
        }
        Entity entity = getDTD().getEntity( name );
        if( entity != null && entity.getData() != null && entity.getData().length == 1 ) {
            return Character.valueOf( entity.getData()[0] );
        }
        return null;
    }

    /**
     * The default DTD of the JDK; creating a ParserDelegator loads it.
     */
    private static synchronized DTD getDTD() {
        if( dtd == null ) {
            new ParserDelegator();
            try {
                dtd = DTD.getDTD( "html32" );
            } catch( IOException e ) {
                throw new IllegalStateException( e );
            }
        }
        return dtd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        source.close();
    }
}
