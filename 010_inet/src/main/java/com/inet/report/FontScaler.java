package com.inet.report;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.ToUnicodeCMap;

import java.util.ArrayList;

/**
 * Calculate font size so that it fits the given area. Used for signatures.  
 */
public class FontScaler {

	private static int defaultFontSize = 240;

	private LayoutFont font;
	private int maxFontSize;
	private double scale = 1;

	private static String fontName = "SansSerif";
	private static int fontStyle = 0;

	private int minFontSize;
	private int maxWidth;
	private int maxHeight;
	private ToUnicodeCMap fontProvider;


	/**
	 * 
	 * @param element text element with signature
	 * @param minFontSize minimal font size. Exception is thrown is it is not enough to place all the description.
	 */
	public FontScaler(ReportContext<?> context, Element element, int minFontSize) throws ReportException {
		this( element.getWidth(), element.getHeight(), minFontSize);
		String text = getElementText( element);
		// The font is laid out at defaultFontSize with the full text, which the scale calculations
		// treat as the reference size.
		font = context.getLayoutFont( fontName, fontStyle, defaultFontSize, text);
	}

	/**
	 * 
	 * @param minFontSize minimal font size. Exception is thrown is it is not enough to place all the description.
	 */
	FontScaler(int elementWidth, int elementHeight, int minFontSize)
	{
		// Width and height are only checked against zero; negative values pass.
		if( minFontSize < 0 )
			throw new IllegalArgumentException("min size of the scaled font must be nonnegative");

		if( elementWidth == 0 )
			throw new IllegalArgumentException("element width 0 is not allowed");

		if( elementHeight == 0 )
			throw new IllegalArgumentException("element height 0 is not allowed");

		this.maxWidth = elementWidth;
		this.maxHeight = elementHeight;
		this.minFontSize = minFontSize;
	}

	int calculateFontSize( Element element) throws IllegalArgumentException
	{
		// Type 35 is the only type cast to Text below.
		if( element.getType() != 35 )
			throw new IllegalArgumentException("Scaled font size can be calculated for Text element only");

		java.util.List<String> paragraphsText = new ArrayList<String>();
		Text text = (Text) element;
		for (int paragraphId = 0, pCount = text.paragraphs.length; paragraphId < pCount; ++paragraphId)
		{
			AbstractFontElement[] fontElements = text.paragraphs[paragraphId].fontElements;
			if( fontElements.length > 0  )
			{
				String paragraphText = fontElements[0].text;
				for (int i = 1, e = fontElements.length; i < e; ++i)
					paragraphText += fontElements[i].text;
				paragraphsText.add( paragraphText);
			}
		}

		// No paragraph with font elements: the default size is returned without measuring.
		if( paragraphsText.size() == 0)
		{
			if( BaseUtils.isWarning())
				BaseUtils.warning("font scale failed: text not found");
			return defaultFontSize;
		}

		// Must run before limitScaleByWidth, which reads scale and sets maxFontSize from it.
		updateScaleRatio( text.paragraphs.length);

		limitScaleByWidth( paragraphsText);

		if( minFontSize > 0 )
		{
			// Fails early if even the minimum size cannot fit the text in the element height.
			float minHeight = measureRequiredHeight( paragraphsText, minFontSize);
			if (minHeight > maxHeight) {
				throw new IllegalArgumentException("The element is too small to contain the signature description: minimal height with the same width is "
						+ minHeight + " twips");
			}
		}

		// The search starts at minFontSize and grows in steps of 10 while the next size still
		// fits, so the result is the largest multiple-of-10 offset that fits, capped at
		// maxFontSize.
		int fontSize = minFontSize;
		int step = 10;

		while( measureRequiredHeight( paragraphsText, fontSize+step) < maxHeight)
		{
			fontSize += step;

			if( fontSize > maxFontSize )
			{
				if( BaseUtils.isWarning())
					BaseUtils.warning("calculated font size > max font size");
				fontSize = maxFontSize;
				break;
			}
		}

		return fontSize;
	}

	private void updateScaleRatio( int paragraphCount)
	{	
		// the area is divided equally for each paragraph
		// so in order to fit the signature text into the element
		// the height should be not greater than this value:
		int maxParagraphHeight = maxHeight/paragraphCount;

		// The package constructor leaves font null; then it comes from fontProvider, which must be
		// set.
		if( font == null)
			font = fontProvider.getGroup(defaultFontSize);
		scale = 1.0*maxParagraphHeight/(float) getLineHeight( font);
	}

	private void limitScaleByWidth( java.util.List<String> textParagraphs)
	{
		int maxCharWidth = 0;
		for (int i = 0; i < textParagraphs.size(); i++)
		{
			String paragraph = textParagraphs.get(i);
			for (int sym = 0; sym < paragraph.length(); sym++)
			{
				int width = font.charWidth( paragraph.charAt(sym));
				if( maxCharWidth < width)
					maxCharWidth = width;
			}

			// Integer division: with maxWidth 1000 and maxCharWidth 300 the ratio is 3, not 3.33;
			// a zero widest char width throws ArithmeticException.
			double fittingScaleRatio = maxWidth/maxCharWidth;

			// The scale only shrinks, so the height limit from updateScaleRatio and the width
			// limit from the widest character both hold.
			scale = Math.min( scale, fittingScaleRatio);
			maxFontSize = (int) (defaultFontSize*scale);
		}
	}

	private int getLineHeight( LayoutFont font)
	{
		return font.getAscent()+ font.getDescent() + font.getLeading();
	}

	/** 
	 * Computes spare element height required to place the given text 
	 * using the given font size. Text can be split into several lines. 
	 */
	int measureRequiredHeight( java.util.List<String> paragraphs, int fontSize)
	{
		// detect item height by scale factor
		double scale = 1.0*fontSize/defaultFontSize;
		// Line height is scaled from the font laid out at defaultFontSize, so measurements at any
		// size reuse one font.
		int lineHeight = (int) (scale*getLineHeight(font));
		int requiredHeight = 0;

		for (String paragraph : paragraphs)
		{
			int lineCount = countWrappedLines( paragraph, font, scale);
			requiredHeight += lineCount*lineHeight;
		}

		return requiredHeight;
	}

	int countWrappedLines( String paragraph, LayoutFont font, double scale)
	{
		int currentLineWidth = 0;
		int lineCount = 0;
		for (int i = 0; i < paragraph.length(); i++)
		{
			// Scaled glyph width times 4/3; e.g. width 600 at scale 0.5 gives 400.
			int charWidth = (int) (font.charWidth( paragraph.charAt(i))*scale*4/3);
			// A character that alone is wider than maxWidth still starts its own line, so every
			// character lands on some line.
			if( currentLineWidth + charWidth <= maxWidth )
				currentLineWidth += charWidth;
			else
			{
				lineCount++;
				currentLineWidth = charWidth;
			}
		}
		// Counts the last, unfinished line; an empty paragraph gives 0 lines.
		if( currentLineWidth > 0 )
			lineCount++;
		return lineCount;
	}

	private String getElementText( Element e)
	{
		StringBuilder res = new StringBuilder();

		if(e instanceof Text)
		{
			Text t = (Text) e;
			for (int i = 0; i < t.paragraphs.length; i++)
			{
				Paragraph p = t.paragraphs[i];
				for( int j = 0; j < p.fontElements.length; j++)
					res.append( p.fontElements[j].text);
			}
		}
		return res.toString();
	}
}
