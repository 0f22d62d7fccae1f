package com.inet.report.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * This is a reader, which reads all text between the given tag and the
 * close tag
 */
public class TaggedReader
{
    private final String openTag;
    private final String closeTag;
    
    /**
     * The constructor.
     * 
     * @param tag the tag 
     */
    public TaggedReader(String tag)
    {
        // The opening tag is prepended in readWrapped because the caller has already consumed it
        // from the reader.
        this.openTag = '<' + tag + '>';
        this.closeTag = "</" + tag + '>';
    }
    
    /**
     * Reads from the given reader the next text in the tag, and puts all again in one new reader.
     * 
     * @param reader the main reader which contains at least this open tag text.
     * @return the new reader only with this tag text.
     * @throws IOException if reading fails
     */
    public StringReader readWrapped(BufferedReader reader) throws IOException
    {
        StringBuilder wrappedText = new StringBuilder();
        wrappedText.append(this.openTag);
        char currChar;

        while (true)
        {
            currChar = (char)reader.read();
            wrappedText.append(currChar);

            if (currChar == (char)-1 || !shouldContinue(wrappedText))
            {
                break;
            }
        }

        return new StringReader(wrappedText.toString());
    }
    
    private boolean shouldContinue(StringBuilder wrappedRead)
    {
        // The substring comparison runs only after a '>' once enough text has been read, which
        // avoids a match test on every character.
        if(wrappedRead.length() < this.closeTag.length() || wrappedRead.charAt(wrappedRead.length() - 1) != '>')
        {
            return true;
        }
        
        if (wrappedRead.substring(wrappedRead.length() - this.closeTag.length(), wrappedRead.length()).equals(this.closeTag))
        {
            return false;
        }
        
        return true;
    }
}
