package com.inet.report.layout;

/**
 * A run of text in one font style key; its width is held in the inherited width field.
 */
public final class LayoutTextElement extends LayoutChunk {
	private String text;
	private FontStyleKey fontRef;

	/**
	 * Constructs a new LayoutTextElement.
	 * 
	 * @param text
	 * @param font
	 */
	public LayoutTextElement(String text, FontStyleKey font) {
		baseWidth = 1;
		this.text = text;
		fontRef = font;
	}

	@Override
	public final String toString() {
		return text + "(" + getWidth() + ")";
	}

	/**
	 * Returns the text.
	 * 
	 * @return String
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Appends the text and the width of the given element to this element
	 * (doesn't check whether the fonts match).
	 */
	public final void append(LayoutTextElement sib) {
		text = text.concat(sib.text);
		// Adds the widths instead of measuring the joined text again.
		width += sib.getWidth();
	}

	/**
	 * Appends the given text to the text of this element without updating the
	 * width.
	 */
	public final void appendText(String addText) {
		// Leaves width unchanged; setText measures the text again.
		text = text.concat(addText);
	}

	/**
	 * Returns true if this element uses the same font reference as the
	 * given element.
	 * 
	 * @return boolean
	 * @param fc
	 *            the element to compare with
	 */
	public final boolean hasSameFont(LayoutTextElement fc) {
		// Compares references, so two distinct but equal keys count as different fonts.
		return fontRef == fc.getFontRef();
	}

	/**
	 * Returns the font.
	 * 
	 * @return Font
	 */
	public final LayoutFont getFont() {
		return fontRef.getFont();
	}

	/**
	 * Returns the color.
	 * 
	 * @return int
	 */
	public final int getColor() {
		return fontRef.getColor();
	}

	/**
	 * Manually set the text and update the width of this field accordingly.
	 * 
	 * @param str
	 */
	public final void setText(String str) {
		text = str;
		// The width is measured with the current font's stringWidth.
		width = fontRef.getFont().stringWidth(str);
	}

	/**
	 * Returns the fontRef.
	 * 
	 * @return FontStyleKey
	 */
	public final FontStyleKey getFontRef() {
		return fontRef;
	}
}
