/*
 * Word filled by the parser, with text from the element content and a font built from the x_font
 * and x_fsize title properties.
 */
package com.inet.pdfc.parser;

import java.awt.Font;

public class HocrWordImpl extends HocrObjectImpl implements HocrWord {

    /**
     * Null until content that is not only whitespace arrives.
     */
    private String text;
    /**
     * Stays null when the word has no title or lies outside any line.
     */
    private Font font;

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Font getFont()
    {
        return font;
    }

    @Override
    public String toString() {
        return "\n\t\t\t\t\tOcrWord{" +
                "text='" + getText() + '\'' +
                ", font='" + getFont() + '\'' +
                ", id='" + getId() + '\'' +
                ", area=" + getArea() +
                '}';
    }
}
