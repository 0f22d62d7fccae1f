package com.izforge.izpack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class Utils
{

	/**
	 * Breaks a single line of text into lines of about 80 characters. A line is extended up to
	 * the next space so that words are not split.
	 *
	 * @param text
	 * 		Text to reformat.
	 * @return The reformatted string.
	 */
	public static String breakTextSingleLine(String text)
	{
		StringBuilder breakText = new StringBuilder();
		// Lines are cut every 80 chars and then extended through the next space; e.g. a word
		// crossing column 80 stays whole and the line ends after its following space.
		int offset = 80;
		int length = text.length();
		int beginIndex = 0;
		int endIndex = beginIndex + offset; // end of the first line

		while (endIndex < length)
		{
			String substring = text.substring(beginIndex, endIndex);
			breakText.append(substring);
			beginIndex += offset;
			endIndex += offset;

			// As long as the last character of a line is non white space, make lines longer.
			// This ensures words are not splitted in two lines.
			if (!substring.endsWith(" "))
			{
				while (beginIndex < length)
				{
					char charAt = text.charAt(beginIndex);
					// endIndex moves along with beginIndex so the next chunk is still 80
					// characters long after the extension.
					beginIndex++;
					endIndex++;
					breakText.append(charAt);
					if (charAt == ' ') break;
				}
			}
			breakText.append("\n");
		}
		// Remainder shorter than 80 characters; the input is the whole text when it is at most 80
		// long.
		breakText.append(text.substring(beginIndex, length));
		return breakText.toString();
	}

	/**
	 * Calls breakTextSingleLine for each '\n' separated line of the passed string. If the
	 * resulting string after breaking does not end in a '\n', it is added.
	 *
	 * @param text
	 * 		Text to reformat.
	 * @return The reformatted string.
	 */
	public static String breakText(String text)
	{
		// The tokenizer skips empty tokens, so blank lines are dropped from the result.
		StringTokenizer tok = new StringTokenizer(text, "\n");
		StringBuilder b = new StringBuilder();
		while (tok.hasMoreElements())
		{
			String token = (String) tok.nextElement();
			String breakTextSingleLine = breakTextSingleLine(token);
			b.append(breakTextSingleLine);
			if (!breakTextSingleLine.endsWith("\n")) b.append("\n");
		}
		return b.toString();
	}

	public static void copyfile(String srFile, String dtFile)
	{
		try
		{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			// The source file is set to be deleted when the JVM exits, so this acts as a delayed
			// move.
			f1.deleteOnExit();
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			// Streams are not closed when an exception occurs; errors are only logged.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException ex)
		{
			Debug.error(ex);
		} catch (IOException e)
		{
			Debug.error(e);
		}

	}
}
