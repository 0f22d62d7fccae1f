package com.inet.report.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a block of tags from a reader. If read properly the string is stored in a StringReader. The
 * block has to be surrounded by open and close tags.
 * 
 */
public final class TagBlockReader
{

    /**
     * The open tag. It's always "<tag>".
     */
    private final String openTag;

    /**
     * The close tag. It's always "</tag>".
     */
    private final String closeTag;

    /**
     * Constructs a new TagBlockReader for the given element.
     * 
     * @param elementName The element's name.
     */
    public TagBlockReader( final String elementName )
    {
        // For "Chart" the tags are "<Chart>" and "</Chart>".
        openTag = new StringBuffer().append( '<' ).append( elementName ).append( '>' ).toString();
        closeTag = new StringBuffer().append( "</" ).append( elementName ).append( '>' ).toString();
    }

    /**
     * Reads an XML element between the open and close tag from the given bufferred reader.
     * 
     * @param reader The BufferedReader to read from.
     * @return A StringReader reading the block read from the given reader.
     * @exception java.io.IOException is thrown if the reader has a problem.
     */
    public final StringReader readElement( final BufferedReader reader ) throws IOException
    {
        final StringBuffer buffer;

        buffer = new StringBuffer();
        // The open tag is prepended rather than read, so the reader is expected to sit just after
        // it. The result always starts with the open tag.
        buffer.append( openTag );

        // Read char by char until the end of the stream or the closing tag is reached.
        char c;

        do
        {
            // read() returns -1 at the end of the stream, which becomes 0xffff after the cast.
            // That char is still appended before the loop stops.
            c = (char)reader.read();
            buffer.append( c );
        }
        while( ( c != -1 ) && ( c != 0xffff ) && notAtClosingTag( buffer ) );

        return new StringReader( buffer.toString() );
    }

    /**
     * Checks whether the given string ends with the closing tag. If does not then this method
     * returns <CODE>true</CODE>.
     * 
     * @param buffer The buffer to check.
     * @return <CODE>false</CODE> if the given string ends with the closing tag and
     *         <CODE>true</CODE> otherwise.
     */
    private boolean notAtClosingTag( final StringBuffer buffer )
    {
        // Testing the last char first avoids building a substring for every character read.
        if( buffer.length() < closeTag.length() || buffer.charAt( buffer.length() - 1 ) != '>' )
        {
            return true;
        }

        // Example: for closeTag "</Chart>", a buffer ending in "...</Chart>" stops the read loop.
        if( buffer.substring( buffer.length() - closeTag.length(), buffer.length() ).equals( closeTag ) )
        {
            return false;
        }

        return true;
    }
}
