package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;

/**
 * Base class for value tasks with a preformatted text, a font and a size.
 */
abstract class TextLayoutOp extends ValueLayoutOp
{
    /**
     * The task text.
     */
    private final String    text;

    /**
     * The task font.
     */
    private final TextStyle font;

    /**
     * Its meaning depends on the subclass: ValueLayoutOpWithDate passes its left padding here, the
     * date tasks a size.
     */
    private final int       size;

    /**
     * Creates a new instance.
     *
     * @param text the preformatted text
     * @param font the TextStyle
     * @param size the size
     */
    public TextLayoutOp( String text, TextStyle font, int size )
    {
        // All three are fixed; subclasses read them through the getters.
        this.text = text;
        this.font = font;
        this.size = size;
    }

    /**
     * Return the formated value as text.
     *
     * @return the text
     */
    String getText()
    {
        return text;
    }

    /**
     * Return the Font of this text part.
     *
     * @return the font
     */
    TextStyle getFont()
    {
        return font;
    }

    /**
     * Return the size.
     *
     * @return the size
     */
    public int getSize()
    {
        return size;
    }
}
