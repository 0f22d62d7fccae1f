/*
 * Shared base for value operations. It holds the preformatted display text, font context and
 * alignment, which subclasses such as TimeValue pass along in their draw method; the operation
 * type comes from ValueLayoutOperation.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.layout.FontContext;

abstract class Value extends ValueLayoutOperation {
    private final String display;
    private final FontContext fontContext;
    private final int align;

    public Value( String display, FontContext fontContext, int align ) {
        super();
        this.display = display;
        this.fontContext = fontContext;
        this.align = align;
    }

    /**
     * @return the display
     */
    String getDisplay() {
        return this.display;
    }

    /**
     * @return the fontContext
     */
    FontContext getFontContext() {
        return this.fontContext;
    }

    /**
     * @return the align
     */
    public int getAlign() {
        return this.align;
    }
}
