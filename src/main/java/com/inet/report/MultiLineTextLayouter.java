package com.inet.report;

import com.inet.report.layout.FontLayout;
import com.inet.report.layout.Type1CEFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for calculations and manipulation with multi-lined text elements.
 * Instantiate object of this class for each multi-lined text element you need to adjust.
 * 
 */
public class MultiLineTextLayouter {

    static final boolean TEST_ALL_LOGICAL_FONTS = true;
	/**
	 * Decrement of the downward search in getFontSizeTwips(String); each step costs one
	 * calculateScaleRatio call.
	 */
	private static final int ITERATION_STEP_TWIPS = 2;
	
	/**
	 * default font size for logical font size adjusting
	 */
	private static int DEFAULT_FONT_SIZE_TWIPS = 240;
	
	/**
     * API client can set own default font using this field. By default is "SansSerif"
     */
    private static String defaultFontName = "SansSerif";
    
    /**
     * API client can set own default style of default font. By default it's Font.PLAIN (0)
     */
    private static int defaultFontStyle = 0;
    
    private int elementWidthTwips;
    private int elementHeightTwips;
    private int maxFontSizeTwips;
    private int minScaledSizeTwips;
    
    private FontLayout defaultFontLayout;
    private FontLayout fontLayout;
    private double scaleFactor = 1.0;
    
    private int baseFontSizeTwips;
    private Type1CEFont ceFont;
    
	private static final float FONT_CORRECTION = 0.0f;
	private static final int FONT_CORRECTION2_TWIPS = 8;
	
    /**
     * Creates and initializes the object, using font with least optimal dimensions
     * 
     * @param xmlGeneratedRenderer - the renderer this object is going to work with
     * @param element - the multi-line element (including the line spacing config)
     * @param minScaledSizeTwips - the least font size in twips up to which the text can be scaled 
     *   
     * @throws ReportException
     */
    public MultiLineTextLayouter(RendererBase<?> xmlGeneratedRenderer, Element element, int minScaledSizeTwips) throws ReportException {
    	// The other constructor checks the dimensions before the font is loaded. The 240-twip
    	// default layout is the reference that all later scaling is measured against.
    	this(element.getWidth(), element.getHeight(), minScaledSizeTwips);
        String wholeTextOfelement = getWholeTextOfElement(element);
    	defaultFontLayout = xmlGeneratedRenderer.getFontLayout(defaultFontName, defaultFontStyle, DEFAULT_FONT_SIZE_TWIPS, wholeTextOfelement);
    }

    
    /**
     * Creates the object for the given element dimensions without loading a font.
     *  
     * @param elementWidthTwips
     * @param elementHeightTwips
     * @param minScaledSizeTwips
     * 
     * @throws IllegalArgumentException
     */
    MultiLineTextLayouter(int elementWidthTwips, int elementHeightTwips, int minScaledSizeTwips) {
    	// Only exactly zero is rejected for width and height; negative values pass these checks.
    	if (minScaledSizeTwips < 0)
    		throw new IllegalArgumentException("min size of the scaled font must be nonnegative");
    	if (elementWidthTwips == 0)
    		throw new IllegalArgumentException("element width 0 is not allowed");
    	if (elementHeightTwips == 0)
    		throw new IllegalArgumentException("element height 0 is not allowed");
    	this.elementWidthTwips = elementWidthTwips;
    	this.elementHeightTwips = elementHeightTwips;
    	this.minScaledSizeTwips = minScaledSizeTwips;
    }

    
    /**
     * Finds the biggest size (among default font sizes) of the text to fit to the element 
     * 
     * @param textElement - the text element in Report Section Designer
     * @return the suggested font size in twips
     * @throws IllegalArgumentException
     */
    int getFontSizeTwips(Element textElement) throws IllegalArgumentException {
        // The cast to Text below depends on this type check.
        if (textElement.getType() != 35) {
        	throw new IllegalArgumentException("Scaled font size can be calculated for Text element only");
        }
        // One string per paragraph. Paragraphs without font elements add no entry, so the list can
        // be shorter than elements.length.
        List<String> text = new ArrayList<String>();
        Text textElementCasted = (Text)textElement;
        int size = textElementCasted.elements.length;
        for (int i = 0; i < size; i++) {
            AbstractFontElement[] fontElements = textElementCasted.elements[i].elements;
            if (fontElements.length > 0) {
                String line = fontElements[0].text;
                for (int j = 1; j < fontElements.length; j++) {
                    line += fontElements[j].text;
                }
                text.add(line);
            }
        }
        // The default size is returned for an empty list; the warning is issued only when
        // warnings are enabled.
        if (text.size() == 0) {
            if (BaseUtils.isWarning()) {
            	BaseUtils.warning("font scale failed: text not found");
            }
            return DEFAULT_FONT_SIZE_TWIPS;
        }
        // The height step must run first: it sets scaleFactor and, if needed, defaultFontLayout,
        // which the width step then uses. The line count here includes empty paragraphs.
        calculateMaxFontSizeBasedOnElementHeight(textElementCasted.elements.length);
		calculateMaxFontSizeBasedOnElementWidth(text);
		if (minScaledSizeTwips > 0) {
			float minHeight = calculateTextListHeight(text, minScaledSizeTwips);
			if (minHeight > elementHeightTwips)
				throw new IllegalArgumentException("The element is too small to contain the signature description: minimal height with the same width is " + minHeight  + " twips");
		}
		// Grows from minScaledSizeTwips in 10-twip steps and stops before the first size whose
		// height would reach the element height, e.g. 170 is kept when 180 is too tall.
		int fontSizeStepTwips = 10;
		int result = minScaledSizeTwips;
		while (calculateTextListHeight(text, result + fontSizeStepTwips) < elementHeightTwips){
			result += fontSizeStepTwips;
			// The cap at maxFontSizeTwips applies only when warnings are enabled.
			if (result > maxFontSizeTwips && BaseUtils.isWarning()) {
				BaseUtils.warning("calculated font size > max font size");
				result = maxFontSizeTwips;
				break;
			}
		}
		return result;
    }
    
    /**
     * Finds an appropriate font size (as big as possible) to fit the text element,
     * using the font layout of the text's first font element.
     * 
     */
    int getFontSizeTwipsForCeFonts(Element textElement) throws IllegalArgumentException {
		List<String> text = new ArrayList<String>();
		Text textElementCasted = (Text)textElement;
		int size = textElementCasted.elements.length;
		for (int i = 0; i < size; ++i) {
			AbstractFontElement[] fontElements = textElementCasted.elements[i].elements;
			if (fontElements.length > 0) {
				String line = fontElements[0].text;
				for (int j = 1; j < fontElements.length; j++) {
					line += fontElements[j].text;
				}
				text.add(line);
				// Only the first font element of the first non-empty paragraph sets fontLayout,
				// and only if none is set yet.
				if (fontLayout == null) {
					fontLayout = fontElements[0].getFontContext().getFontLayout();
				}
			}
		}
		if (text.size() == 0) {
			if (BaseUtils.isWarning()) {
				BaseUtils.warning("font scale failed: text not found");
			}
			return DEFAULT_FONT_SIZE_TWIPS;
		}
		adjustFontSizeOnElementHeight(textElementCasted.elements.length);
		adjustFontSizeOnElementWidth(text);
		if (minScaledSizeTwips > 0) {
			float minHeight = calculateTextListHeight(text, minScaledSizeTwips);
			if (minHeight > elementHeightTwips)
				throw new IllegalArgumentException("The element is too small to contain the signature description: minimal height with the same width is " + minHeight  + " twips");
		}
		// Unlike getFontSizeTwips(Element), the scale steps here use fontLayout, while this loop
		// still measures with defaultFontLayout, and no maxFontSizeTwips cap applies.
		int fontSizeStepTwips = 10;
		int result = minScaledSizeTwips;
		while (calculateTextListHeight(text, result + fontSizeStepTwips) < elementHeightTwips) {
			result += fontSizeStepTwips;
		}
		return result;
	}

	/**
	 * Calculates the scale factor from the height available for each text line
	 *
	 */
    private void calculateMaxFontSizeBasedOnElementHeight(int textLineCount) {
		// Integer division: 1440 twips for 3 lines gives 480 per line. A line count of 0 throws
		// ArithmeticException.
		int fontSizeBasedOnHeight = elementHeightTwips / textLineCount;
		if (defaultFontLayout == null) {
			defaultFontLayout = ceFont.getLayout(DEFAULT_FONT_SIZE_TWIPS);
		}
		int fontHeight = getFontHeightTwips(defaultFontLayout);
		// Per-line height over the reference line height, e.g. 480 / 320 = 1.5.
		double ratio = fontSizeBasedOnHeight * 1d / fontHeight;
		scaleFactor = ratio;
	}
    
    /**
     * Recalculates the max font size based on the element width.
     * 
     */
    private void calculateMaxFontSizeBasedOnElementWidth(List<String> text) {
		// textWidth is the widest single character seen so far, carried across lines, not a line
		// width.
		int textWidth = 0;
	    for (int i = 0; i < text.size(); i++) {
	        String line = text.get(i);
	    	for (int j = 0; j < line.length(); j++) {
				int charWidth = defaultFontLayout.charWidth(line.charAt(j));
				if (textWidth < charWidth) {
					textWidth = charWidth;
				}
			}
			// The quotient is computed in floating point: 3000 / 220 gives about 13.64.
			double ratio = 1d * elementWidthTwips / textWidth;
			// Keeps the smaller of the height and width factors; a factor of 1.5 gives a max size
			// of 360 twips.
			scaleFactor = scaleFactor < ratio ? scaleFactor : ratio;
			maxFontSizeTwips = (int)(DEFAULT_FONT_SIZE_TWIPS * scaleFactor);
		}
    }
    
    private void adjustFontSizeOnElementHeight(int textLineCount) {
		int textHeight = elementHeightTwips / textLineCount;
		if (fontLayout == null) {
			fontLayout = ceFont.getLayout(DEFAULT_FONT_SIZE_TWIPS);
		}
		scaleFactor = textHeight * 1f / getFontHeightTwips(fontLayout);
	}
    
    private void adjustFontSizeOnElementWidth(List<String> text) {
		int textWidth = 0;
        for (int i = 0; i < text.size(); i++) {
            String line = text.get(i);
        	for (int j = 0; j < line.length(); j++) {
        		// textWidth again keeps the widest scaled character over all lines.
        		int charWidth = (int) (scaleFactor * fontLayout.charWidth(line.charAt(j)));
        		if (textWidth < charWidth) {
    				textWidth = charWidth;
    			}
        	}
        	// Shrinks so the widest scaled character fits: factor 2.0, widest 300, width 240 gives
        	// 1.6.
        	if(textWidth > elementWidthTwips){
        		scaleFactor = scaleFactor * elementWidthTwips / textWidth;
        	}
        }
    }
	
    /**
     * Finds the biggest size of a string to fit to the element
     * 
     * @param string  - a simple String text
     * @return the suggested font size in twips
     * @throws IllegalArgumentException
     */
    int getFontSizeTwips(String string) throws IllegalArgumentException {
        if (string == null || string.length() == 0) {
        	if (BaseUtils.isWarning()) {
				BaseUtils.warning("font scale failed: text not found");
			}
			return DEFAULT_FONT_SIZE_TWIPS;
        }
        List<String> text = new ArrayList<String>();
        text.add(string);
    	adjustFontSizeOnElementWidth(text);
		float result;
		result = calculateScaleRatio(baseFontSizeTwips, string);
		// A ratio within 0.0001 of 1 counts as the whole text fitting.
		if (Math.abs(1d - result) < 0.0001)
			return baseFontSizeTwips;
		// If even the least size does not fit, no search can succeed.
		if (Math.abs(1d - calculateScaleRatio(minScaledSizeTwips, string)) >= 0.0001)
			throw new IllegalArgumentException("font size scaling failed: least size " + minScaledSizeTwips / 20d + "pt" + " is not sufficient; please expand your text element");
		// With 0 < ratio < 1 the square root is larger, so result2 >= result1: ratio 0.64 at 240
		// twips gives 153 and 192.
		int result1 = (int) (result * baseFontSizeTwips);
		int result2 = (int) (Math.sqrt(result) * baseFontSizeTwips);
        // After these branches result1 always holds a size that fits and result2 the upper bound.
        if (result1 < minScaledSizeTwips) {
        	if (result2 < minScaledSizeTwips){
        		throw new IllegalArgumentException("font size scaling failed: font size " + result1 + " lays below the lowest possible level " + minScaledSizeTwips / 20d + "pt; please expand your text element");
        	}
        	result1 = minScaledSizeTwips;
        }
        else if (Math.abs(1d - calculateScaleRatio(result1, string)) >= 0.0001) {
        	// A linear estimate that does not fit becomes the upper bound, with the least size as
        	// the lower one.
        	result2 = result1;
        	result1 = minScaledSizeTwips;
        }
        if (Math.abs(1d - calculateScaleRatio(result2, string)) < 0.0001) {
        	result1 = result2;
        	result2 = baseFontSizeTwips;
        }
        // search downwards from the upper bound for the first size that fits
        int fontSize = result2;
        do {
        	fontSize -= ITERATION_STEP_TWIPS;
        } while (fontSize > result1 && !(Math.abs(1d - calculateScaleRatio(fontSize, string)) < 0.0001));
        // result1 is known to fit, so it is the fallback.
        if (fontSize < result1) {
        	fontSize = result1;
        }
		return fontSize;
    }

	private int getFontHeightTwips(FontLayout fontLayout) {
		return (fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading());
	}

	/**
	 * Finds a ratio between the fact width and the maximal width occupied by text
	 * 
	 * @param fontSize - the font size, the ratio is wanted for
	 * @param line  - a simple String text
	 * @return a simple ratio as <code>widthOccupied / maximalWidth</code>
	 */
	private float calculateScaleRatio(int fontSize, String line) {
		// Wraps the text greedily character by character at the given size and returns placed
		// width over total width; 1 means nothing overflows.
		FontLayout fontLayout = ceFont.getLayout(fontSize);
		int textHeight = getFontHeightTwips(fontLayout);
		int wideText = 0;
		int lineCount = 0;
		int text_widthwise = 0;
		int remainingWidth = 0;
		int helpHeight = 0;
		int i = 0;
		while (i < line.length()) {
			// A character wider than the element never fits; lines are still opened until the
			// height runs out, so the loop ends.
			int charWidth = fontLayout.charWidth(line.charAt(i));
			if (wideText + charWidth <= elementWidthTwips) {
				wideText += charWidth;
				i++;
				continue;
			}
			text_widthwise += wideText;
			int helpWidth = elementWidthTwips - wideText;
			wideText = 0;
			// start a new line; the same character is placed again on it
			if (helpHeight + 2 * textHeight <= elementHeightTwips) {
				// A line opens only if it fits below the current one: height 1000 with line height
				// 300 allows three lines in total.
				helpHeight += textHeight;
				lineCount++;
				continue;
			}
			// On the last line the unused tail counts as placed, and everything from the current
			// character on counts as remaining.
			text_widthwise += helpWidth;
			remainingWidth = charWidth;
			for (int j = i + 1; j < line.length(); j++) {
				remainingWidth += fontLayout.charWidth(line.charAt(j));
			}
			break;
		}
		text_widthwise += wideText;
		return 1f * text_widthwise / (text_widthwise + remainingWidth);
	}

	/**
	 * Finds the height of the text lines in a width limited column, using the default font layout
	 */
    int calculateTextListHeight(List<String> text, int fontSizeTwips) {
    	// A size of 360 twips gives factor 1.5 against the 240-twip reference layout.
    	double fontFactor = 1d * fontSizeTwips / DEFAULT_FONT_SIZE_TWIPS;
		int lineHeight = (int) (fontFactor * getFontHeightTwips(defaultFontLayout));
    	int textHeight = 0;
		for (String line : text) {
    		// Each string wraps separately, so every paragraph starts on a new line.
    		textHeight += lineHeight * calculateLinesNumber(line, defaultFontLayout, fontFactor);
    	}
    	return textHeight;
    }
    
    /**
     * Finds number of lines for text in a width limited column, using particular font layout
     */
    int calculateLinesNumber(String line, FontLayout fontLayout, double fontFactor) {
    	int wideText = 0;
    	int textWidth = 0;
    	for (int i = 0; i < line.length(); i++) {
    		// Each width is widened by a further 4/3 on top of fontFactor and truncated to int.
    		int charWidth = (int) (fontLayout.charWidth(line.charAt(i)) * fontFactor * 4d / 3d);
    		if (wideText + charWidth <= elementWidthTwips) {
    			wideText += charWidth;
			}
    		else {
    			wideText = charWidth;
    			textWidth++;
    		}
    	}
    	// A line with no width yields 0 lines and adds no height.
    	if (wideText > 0)
    		return textWidth + 1;
    	return textWidth;
    }

    private String getWholeTextOfElement(Element element) {
        StringBuilder elementsText = new StringBuilder();
        if (element instanceof Text) {
            Text text = (Text)element;
            for (int i = 0; i < text.elements.length; i++) {
                Paragraph paragraph = text.elements[i];
                for (int j = 0; j < paragraph.elements.length; j++) {
                    // Paragraph texts are joined with no separator.
                    elementsText.append(paragraph.elements[j].text);
                }
            }
        }
        return elementsText.toString();
    }

}
