package com.inet.report.layout;

/**
 * Font with the fixed metrics of a standard java font.
 */
public class JavaFont extends MetricsFont {

	/**
	 * Ascend for standard java font. 
	 */
	private static final int javaAscend = 833;

	/**
	 * Descend for standard java font. 
	 */
	private static final int javaDescend = 301;

	/**
	 * Leading for standard java font. 
	 */
	private static final int javaLeading = 0;

	/**
	 * Height for standard java font. 
	 */
	private static final int javaHeight = 1134;

	/**
	 * Constructs a new JavaFont.
	 * 
	 * @param name
	 * @param style
	 * @param size
	 */
	public JavaFont(String name, int style, int size) {
		// The fixed metrics add up: ascent 833 plus descent 301 equals height 1134.
		super(name, style, size, javaAscend, javaDescend, javaLeading, javaHeight);
	}

	/**
	 * Returns a fixed char width of 0.6 of the size; control characters have no width.
	 */
	@Override
	public int charWidth(char ch) {
		if (ch < ' ') {
			return 0;
		}
		// 0.6 of the size, rounded half up: size 12 gives (72+5)/10 = 7, and size 11 gives 71/10 =
		// 7.
		int width = 6*getSize();
		return (width + 5)/10;
	}
}
