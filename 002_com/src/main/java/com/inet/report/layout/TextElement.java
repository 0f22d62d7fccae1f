package com.inet.report.layout;

/**
 * A TextElement is an element containing only a formatted string
 *
 *
 */
public class TextElement extends LayoutChunk {

    private String text;

    private TextAttributes style;

    /**
     * Create a new TextElement with a string and a style
     *
     * @param text Text of this element
     * @param style Textattributes (like style, size, padding etc)
     */
    public TextElement(String text, TextAttributes style) {
        this.chunkType = 1;
        this.text = text;
        this.style = style;
    }

    /**
     * Return the whole string representation of this element.
     * Format: <code>Text(Width)</code>
     */
    @Override
    public String toString(){
        return text+"("+getWidth()+")";
    }

    /**
     * Returns the formated text of this element
     */
    public String getText() {
        return text;
    }

    /**
     * Appends a other text element. Updates width
     */
    public void append(TextElement element){
        // Widths are simply added; the styles of the two elements are not compared here.
        text = text.concat(element.text);
        width+=element.getWidth();
    }

    /**
     * Appends the given String without updating the width
     */
    public void appendText(String append){
        // The width is left unchanged, so it no longer matches the text until setText recomputes
        // it.
        text = text.concat(append);
    }

    /**
     * Compares the style of this element with that of the given element
     */
    public boolean sameStyle(TextElement otherElement){
        // This compares identity: two equal but distinct TextAttributes objects count as different
        // styles.
        return style == otherElement.getStyle();
    }

    /**
     * Returns the font of the style of this element
     */
    public ReportFont getFont(){
        return style.getFont();
    }

    /**
     * get ReportFont color
     * @return currently set text color.
     */
    public int getColor() {
        return style.getColor();
    }

    /**
     * Set a new string and update width
     */
    public void setText(String text){
        this.text = text;
        // The width is always taken from the style's font, so text and width stay consistent.
        this.width = style.getFont().stringWidth(text);
    }

    /**
     * Returns the attributes of this text
     */
    public TextAttributes getStyle() {
        return style;
    }
}
