package com.inet.report;

import com.inet.report.layout.FontMetricsBase;
import com.inet.report.pool.CMapBuilder;

/**
 * Class to calculate font size (as integer * 20).
 */
public class FontSizeCalculator {

	private int scaledFontSize;
	private int minFontSize;
	private int baseFontSize;
	private int maxWidth;
	private int maxHeight; // max width and height in twips
	private static int FONT_STYLE = 0;
	private static String FONT_NAME = "MyriadPro-Regular.otf";
	private CMapBuilder fontPool;

	/**
	 * fast forward to ready font size
	 * 
	 * @param width 1/1440th of an inch
	 * @param height 1/1440th of an inch
	 * @param fontsize as integer (fontsize * 20)
	 */
	public FontSizeCalculator(int width, int height, int fontsize) {
		this(width, height, fontsize, 100);
	}

	/**
	 * fast forward to ready font size
	 * 
	 * @param width 1/1440th of an inch
	 * @param height 1/1440th of an inch
	 * @param fontsize as integer (fontsize * 20)
	 * @param minFontSize the lowest font size to scale this element. (as integer (fontsize * 20))
	 */
	public FontSizeCalculator(int width, int height, int fontsize, int minFontSize) {
		if (minFontSize <= 0) {
			throw new IllegalArgumentException("min size of the scaled font must be greater then 0");
		}
		if (width == 0) {
			throw new IllegalArgumentException("element width 0 is not allowed");
		}
		if (height == 0) {
			throw new IllegalArgumentException("element height 0 is not allowed");
		}
		if (fontsize == 0) {
			throw new IllegalArgumentException("font size 0 is not allowed");
		}
		fontPool = new CMapBuilder(FONT_NAME,FONT_STYLE,1);
		maxWidth = width;
		maxHeight = height;
		baseFontSize = fontsize;
		this.minFontSize = minFontSize;
		fitFontHeight();
	}

	/**
	 * at return scaledFontSize holds the according field size
	 */
	private void fitFontHeight() {
		FontMetricsBase fontMetrics = fontPool.getSubrange(baseFontSize);
		float height = textHeight(fontMetrics);

		// check, if unscaled font fits into element's height
		if (height > maxHeight) {
			scaledFontSize = (int)(maxHeight * baseFontSize / height);
			if (scaledFontSize < minFontSize) {
				throw new IllegalArgumentException("adjusting height failed: calculated font size is too small: "
						+ (scaledFontSize / 20.) + "pt; please expand your text element");
			}
		} else {
			scaledFontSize = baseFontSize;
		}
	}

	/**
	 * detect, if font is too wide and shrink the font size so that it fits into width
	 * 
	 * @param text the text to be measured
	 */
	private void fitFontWidth(String text) {
		FontMetricsBase fontMetrics = fontPool.getSubrange(scaledFontSize);
		int width, maxlen;
		maxlen = 0;
		width = 0;
		for (int i = 0; i < text.length(); i++) {
			width = fontMetrics.measureChar(text.charAt(i));
			if (maxlen < width) {
				maxlen = width;
			}
		}

		if (maxlen > maxWidth) {
			scaledFontSize = (maxWidth * scaledFontSize / maxlen);
			if (scaledFontSize < minFontSize) {
				throw new IllegalArgumentException("adjusting width failed: calculated font size is too small "
						+ (scaledFontSize / 20.) + "pt; please expand your text element");
			}
		}
	}

	/**
	 * Scale font size to maximal fill element while displaying whole text
	 * 
	 * @param text the text to be measured
	 * @return scaled font size
	 * @throws IllegalArgumentException if the fitted font become smaller than the smallest scalable font size, and/or
	 *             adjusting width or height failed
	 */
	public int scaleFontSize(String text) throws IllegalArgumentException {
		if (text == null || text.length() == 0) {
			if (BaseUtils.isStatusEnabled()) {
				BaseUtils.logWarn("font scale failed: text not found");
			}
			return baseFontSize;
		}

		fitFontWidth(text);

		float fillRatio = measureFillRatio(scaledFontSize, text);

		// check if target size is already reached
		if (Math.abs(1.0 - fillRatio) < 0.0001) {
			return scaledFontSize;
		}

		// check if target size fits into available place
		if (Math.abs(1.0 - measureFillRatio(this.minFontSize, text)) >= 0.0001) {
			throw new IllegalArgumentException("font size scaling failed: least size " + (this.minFontSize / 20.)
					+ "pt is not sufficient; please expand your text element");
		}

		// scale to target size: lower bound by the fill ratio, upper bound by its square root
		int minFontSize = (int) (fillRatio * scaledFontSize);
		int maxFontSize = (int) (Math.sqrt(fillRatio) * scaledFontSize);

		if (minFontSize < this.minFontSize) {
			if (maxFontSize < this.minFontSize) {
				throw new IllegalArgumentException("font size scaling failed: font size " + minFontSize
						+ " lays below the lowest possible level " + 5.0
						+ "pt; please expand your text element");
			}
			minFontSize = this.minFontSize;
		} else if (Math.abs(1.0 - measureFillRatio(minFontSize, text)) >= 0.0001) {
			maxFontSize = minFontSize;
			minFontSize = this.minFontSize;
		}

		if (Math.abs(1.0 - measureFillRatio(maxFontSize, text)) < 0.0001) {
			minFontSize = maxFontSize;
			maxFontSize = scaledFontSize;
		}

		// fontsize raster is 1/20 point; step down until the whole text fits or the lower bound is reached
		int fontSize = maxFontSize;
		do {
			fontSize -= 2;
		} while (fontSize > minFontSize && !(Math.abs(1.0 - measureFillRatio(fontSize, text)) < 0.0001));
		if (fontSize < minFontSize) {
			fontSize = minFontSize;
		}
		return fontSize;
	}

	/**
	 * Measure a line height of the provided text
	 * 
	 * @param fontMetrics which font metrics to use
	 * @return text line height
	 */
	private int textHeight(FontMetricsBase fontMetrics) {
		return fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
	}

	/*
	 * Measure fill ratio by the given text when scaled to the given font size
	 */
	float measureFillRatio(int fontSize, String text) {
		FontMetricsBase fontMetrics = fontPool.getSubrange(fontSize);
		int height = textHeight(fontMetrics);

		int totalWidth = 0;
		int lineWidth = 0, nextCharWidth, remainderLength = 0;
		int lineHeight = 0, maxLineCount = 0;
		int i = 0;
		while (i < text.length()) {
			nextCharWidth = fontMetrics.measureChar(text.charAt(i));
			if (lineWidth + nextCharWidth <= maxWidth) {
				lineWidth += nextCharWidth;
				i++;
				continue;
			}
			totalWidth += lineWidth;
			int lineRest = maxWidth - lineWidth;
			lineWidth = 0;
			if (lineHeight + (2 * height) <= maxHeight) {
				// start a new line and measure the current character again
				lineHeight += height;
				maxLineCount++;
				continue;
			}
			totalWidth += lineRest;
			remainderLength = nextCharWidth;
			for (int j = i + 1; j < text.length(); j++) {
				remainderLength += fontMetrics.measureChar(text.charAt(j));
			}
			break;
		}
		totalWidth += lineWidth;
		return ((float) totalWidth / (totalWidth + remainderLength));
	}

}
