package com.inet.remote.gui.access;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Replace all [[key]] with parameters
 *
 */
public class PlaceholderOutputStream extends FilterOutputStream
{

    /**
     * A single '[' is held back until the next byte shows whether a placeholder begins.
     */
    private boolean pendingOpenBracket = false;

    /**
     * A single ']' inside a token is held back until the next byte shows whether it closes the
     * token.
     */
    private boolean pendingCloseBracket = false;

    private boolean inToken = false;

    private StringBuilder token = new StringBuilder();

    private Map<String, String> replacements;

    private OutputStream wrappedStream;

    /**
     * Creates a new instance.
     * 
     * @param out the actual OutputStream
     * @param replacements all [[key]] placeholder
     */
    public PlaceholderOutputStream( OutputStream out, Map<String, String> replacements )
    {
        super( out );
        this.wrappedStream = out;
        this.replacements = replacements;
    }

    /**
     * @return the outputStream
     */
    public OutputStream getOutputStream()
    {
        return wrappedStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int i ) throws IOException
    {
        // Works byte by byte and casts to char, so token names must be ASCII. Multi-byte
        // characters in a token are not rebuilt correctly.
        if( inToken )
        {
            // see if the new char ends the token
            if( pendingCloseBracket )
            {
                pendingCloseBracket = false;
                if( ']' == i )
                {
                    // ok we finished finding a token
                    inToken = false;
                    // Put the replacement in the stream
                    String replacement = replacements.get( token.toString() );
                    if( replacement != null )
                    {
                        // getBytes() uses the platform default charset, so non-ASCII replacement
                        // values depend on the JVM's encoding.
                        out.write( replacement.getBytes() );
                    }
                    else
                    {
                        // Unknown keys are written back unchanged, e.g. "[[foo]]" stays "[[foo]]".
                        out.write( '[' );
                        out.write( '[' );
                        out.write( token.toString().getBytes() );
                        out.write( ']' );
                        out.write( ']' );
                    }
                    token = new StringBuilder();
                }
                else
                {
                    // A lone ']' inside a token becomes part of the name, e.g. "[[a]b]]" looks up
                    // "a]b".
                    token.append( ']' );
                    token.append( (char)i );
                }
            }
            else if( ']' == i )
            {
                pendingCloseBracket = true;
            }
            else
            {
                // not ending so just accumulate
                token.append( (char)i );
            }
        }
        else
        {
            // see if new char starts a token
            if( pendingOpenBracket )
            {
                pendingOpenBracket = false;
                if( '[' == i )
                {
                    // ok we start a token
                    inToken = true;
                    token = new StringBuilder();
                }
                else
                {
                    // not a token just print out
                    out.write( '[' );
                    out.write( i );
                }
            }
            else if( '[' == i )
            {
                pendingOpenBracket = true;
            }
            else
            {
                // Default just copy the char to the stream
                out.write( i );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException
    {
        // Writes out any partial placeholder as raw text. Because a completed token resets token,
        // this is safe whenever parsing has finished. The state is reset afterwards, so held-back
        // text is written only once.
        String tokenStr = token.toString();
        if( pendingOpenBracket )
        {
            out.write( '[' );
        }
        else if( inToken )
        {
            out.write( '[' );
            out.write( '[' );
        }
        if( tokenStr != null && !tokenStr.isEmpty() )
        {
            out.write( tokenStr.getBytes() );
        }
        if( pendingCloseBracket )
        {
            out.write( ']' );
        }
        pendingOpenBracket = false;
        pendingCloseBracket = false;
        inToken = false;
        token = new StringBuilder();
        super.flush();
    }

}
