package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * This class defines a tag Tokenizer. The text is split at commas.
 */
public class CommaTokenizer extends CharTokenizer
{
    /**
     * The default constructor of the class.
     *
     * @param r the reader used
     */
    public CommaTokenizer(Reader r)
    {
        super(r);
    }

    /**
     * This method defines which characters to keep.
     *
     * @param c the character to check
     * @return if the character is a comma return FALSE else TRUE
     */
    @Override
    protected boolean isTokenChar(char c)
    {
        // Only the comma separates tokens, so spaces stay inside a token: "a b,c" gives "a b" and
        // "c".
        if ((',' == c))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
