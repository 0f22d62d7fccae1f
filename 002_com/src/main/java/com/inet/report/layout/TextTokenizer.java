package com.inet.report.layout;

import java.io.Serializable;

/**
 * Helper class to separate Strings into tokens
 * 
 * 
 */
final class TextTokenizer implements Serializable
{

	private String text = "";

	int pos;

	int tokenStart;

	private boolean finished;

	private int spacePos;

	private int newlinePos;

	private int returnPos;

	private int tabPos;

	/**
	 * Initialize this tokenizer with a new String
	 * @param a_text the new string
	 */
	final void init( String a_text )
	{
		text = a_text;
		pos = 0;
		finished = false;
		// Passing -1 forces a fresh search, because -1 is below pos.
		spacePos = findBreak( -1 );
		newlinePos = findChar( '\n', -1 );
		returnPos = findChar( '\r', -1 );
		tabPos = findChar( '\t', -1 );
	}

	/**
	 * return next character of the tokenizer
	 * 
	 * @param a_char Character to find
	 * @param a_actualPos Old position (possible return value)
	 * @return Position of char in Text (or a_actualPos)
	 */
	private final int findChar( char a_char, int a_actualPos )
	{
		// A cached position is reused while it is still at or after pos. A char that is not found
		// is stored as Integer.MAX_VALUE, which sorts after every real position.
		if (a_actualPos >= pos)
		{
			return a_actualPos;
		}
		int l_newPos = text.indexOf( a_char, pos );
		if (l_newPos == -1)
		{
			return 0x7FFFFFFF;
		}
		return l_newPos;
	}

    /**
     * Suche Umbruchposition
     * @param a_actualPos - position ab da gesucht werden soll (wenn noch nicht genug war)
     * @return neue Position (oder a_actualPos)
     */
	private final int findBreak( int a_actualPos )
	{
		int len = text.length();
		int l_startIndex;
		// The search starts one past pos, except at the start of the text, so a break char at pos
		// is not found again. Spaces and chars in 0x2E80–0xFAFF are break points.
		if (pos > 0)
		{
			l_startIndex = pos + 1;
		}
		else
		{
			l_startIndex = pos;
		}
		if (a_actualPos >= l_startIndex )
		{
			return a_actualPos;
		}
		for ( int l_pos = l_startIndex; l_pos < len; ++l_pos )
		{
			char ch = text.charAt( l_pos );
			if (ch == ' ' || ch >= 0x2e80 && ch < 0xfb00 )
			{
				return l_pos;
			}
		}
		return 0x7FFFFFFF;
	}

	/**
	 * return the next token of the tokenizer
	 * @return the next token as string
	 */
	final String nextToken()
	{
		// tokenStart is set before the finished check, so remainder() after the end returns an
		// empty string.
		tokenStart = pos;
		if (finished) {
			return null;
		}

		spacePos = findBreak(spacePos);
		newlinePos = findChar('\n', newlinePos);
		returnPos = findChar('\r', returnPos);
		tabPos = findChar('\t', tabPos);

		int minPos = spacePos;
		if (newlinePos < minPos)
		{
			minPos = newlinePos;
		}
		if (tabPos < minPos)
		{
			minPos = tabPos;
		}
		// Both "\r\n" and a lone "\r" are returned as a single "\n".
		if (returnPos < minPos)
		{
			minPos = returnPos;
			if (pos == returnPos)
			{
				if (newlinePos == returnPos + 1) {
					pos = newlinePos + 1;
				}
				else
				{
					pos = pos + 1;
				}
				return "\n";
			}
		}
		// When no delimiter is left, the rest of the text becomes the final token.
		if (minPos == 0x7FFFFFFF)
		{
			finished = true;
			pos = text.length();
			return text.substring(tokenStart);
		}
		if (minPos == newlinePos)
		{
			if (pos == newlinePos)
			{
				pos++;
				return "\n";
			}
		}
		else if (minPos == tabPos)
		{
			if (pos == tabPos)
			{
				pos++;
				return "\t";
			}
		}

		// Example: "a b" yields "a", then " b"; the space starts the next token.
		int l_pos = pos;

		/* Setze neuen Endpunkt */
		pos = minPos;

		/* Wenn Leerzeichen (Normalfall), bleibt neue Position! Also kommt in der naechsten Iteration ein Leerstring raus! Sonst vom Endpunkt ein Zeichen weitergehen ...
		 */
		if (l_pos == pos) {
			// A delimiter at pos would give an empty token, so it is returned as a one-char token
			// instead.
			pos += 1;
		}
		return text.substring( l_pos, pos );
	}

	/**
	 * return the last token of the tokenizer
	 * @return the last token as string
	 */
	final String remainder()
	{
		return text.substring( tokenStart );
	}

}
