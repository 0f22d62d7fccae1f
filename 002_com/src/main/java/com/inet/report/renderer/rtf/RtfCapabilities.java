package com.inet.report.renderer.rtf;

import com.inet.report.ReportException;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.doc.BaseCapabilities;

/**
 * The capabilities of the RTF export.
 */
public class RtfCapabilities extends BaseCapabilities
{

	private RtfFontTable fontTable;

	/**
	 * Instantiates a new rtf capabilities.
	 * 
	 * @param fontTable
	 *            the font table
	 */
	RtfCapabilities( RtfFontTable fontTable )
	{
		this.fontTable = fontTable;
	}

	/**
	 * Indicates if page breaks are supported.
	 * 
	 * @return always false
	 */
	@Override
	public boolean supportsPageBreaks()
	{
		return false;
	}

	/**
	 * {@link BaseCapabilities#getLineSpacing(int, boolean)}.
	 * 
	 * @param fontIds
	 *            the font ids
	 * @param keepAllLinesTogether
	 *            the keep all lines together
	 * @return the line spacing
	 */
	@Override
	public int getLineSpacing( int fontIds, boolean keepAllLinesTogether )
	{
		// Starts at 75 when all lines are kept together, otherwise 0. Font ids 1, 3 and 4 add 20,
		// id 2 adds 80, and other ids add nothing. Example: true with id 2 gives 155, false with
		// id 5 gives 0.
		int percent = keepAllLinesTogether ? 75 : 0;
		switch( fontIds )
		{
			case 1:
			case 3:
			case 4:
				percent += 20;
				break;
			case 2:
				percent += 80;
				break;
		}

		return percent;
	}

	/**
	 * {@link BaseCapabilities#supportsCertificates()}.
	 * 
	 * @return always false
	 */
	@Override
	public boolean supportsCertificates()
	{
		return false;
	}

	/**
	 * {@link BaseCapabilities#createTextLayout(String, int, int, String)}.
	 * 
	 * @param text
	 *            the font name
	 * @param style
	 *            the style
	 * @param fontSizeUnits
	 *            the font size units
	 * @param fontDefinition
	 *            the font definition
	 * @return the report font
	 * @throws ReportException
	 *             the report exception
	 */
	@Override
	public ReportFont createTextLayout( String text, int style, int fontSizeUnits,
			String fontDefinition ) throws ReportException
	{
		// Goes through the shared font table, so every created font also gets an entry there.
		return fontTable.createFont( text, style, fontSizeUnits, fontDefinition );
	}

}
