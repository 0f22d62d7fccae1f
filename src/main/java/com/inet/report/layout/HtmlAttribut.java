package com.inet.report.layout;

/**
 * Attribute in a HTML document.
 *
 *
 */
final class HtmlAttribut {
    private HtmlAttribut parent;
    private final short tag;
    private String fontName;
    private int color = -1;
    private short fontSize;
    private byte bold;
    private byte italic;
    private byte underline;
    private byte strikeout;
    private byte pre;
    private byte align;

    /**
     * Constructor.
     * 
     * @param parent parent
     * @param tagId Tag id sate
     */
    HtmlAttribut(HtmlAttribut parent, short tagId) {
        this.parent = parent;
        this.tag = tagId;
        // Only the root has defaults; every other getter walks up to the parent, so a child always
        // needs a root ancestor or it throws a NullPointerException.
        if (parent == null) {
            fontName = "SansSerif";
            color = 0x0000;
            // 240 twips is 12 points.
            fontSize = 240;
            // For these flags 0 means inherit, 1 means off and 2 means on; the root sets all to
            // off.
            bold = 1;
            italic = 1;
            underline = 1;
            strikeout = 1;
            pre = 1;
            align = 1;
        }
    }

    /**
     * Gets the font name.
     * @return the font name.
     */
    final String getFontName() {
        if (fontName != null) {
            return fontName;
        }
        return parent.getFontName();
    }

    /**
     * Gets the font size.
     * @return font size in twips
     */
    final int getFontSize() {
        // 0 means inherit; sizes above 32767 twips wrap when cast to short and may read as
        // inherit.
        if (fontSize > 0) {
            return fontSize;
        }
        return parent.getFontSize();
    }

    /**
     * Gets the text color.
     * @return RGB color
     */
    final int getColor() {
        // -1 means inherit; the root uses black.
        if (color >= 0) {
            return color;
        }
        return parent.getColor();
    }

    /**
     * Check if font is bold.
     * @return true = bold
     */
    final boolean isBold() {
        if (bold > 0) {
            return bold == 2;
        }
        return parent.isBold();
    }

    /**
     * Check if font is italic.
     * @return true = italic
     */
    final boolean isItalic() {
        if (italic > 0) {
            return italic == 2;
        }
        return parent.isItalic();
    }

    /**
     * Gets the font style.
     * @return font style: bold = 1, italic = 2, underline = 4, strikeout = 8
     */
    final int getCCFontStyle() {
        return (isBold() ? 1 : 0) + (isItalic() ? 2 : 0) + (isUnderline() ? 4 : 0)
            + (isStrikeout() ? 8 : 0);
    }

    /**
     * Check if text is underlined.
     * @return true = underline
     */
    boolean isUnderline() {
        if (underline > 0) {
            return underline == 2;
        }
        return parent.isUnderline();
    }

    /**
     * Check if text is striked out.
     * @return true = strike out
     */
    boolean isStrikeout() {
        if (strikeout > 0) {
            return strikeout == 2;
        }
        return parent.isStrikeout();
    }

    /**
     * Check if text is in pre.
     * @return true = pre
     */
    final boolean isPre() {
        if (pre > 0) {
            return pre == 2;
        }
        return parent.isPre();
    }

    /**
     * Gets the paragraph align.
     * @return {@link ParagraphFormat#ALIGN_LEFT}, {@link ParagraphFormat#ALIGN_RIGHT},
     * {@link ParagraphFormat#ALIGN_CENTERED}, {@link ParagraphFormat#ALIGN_JUSTIFY}
     */
    final int getAlign() {
        // 0 means inherit; the root uses 1.
        if (align > 0) {
            return align;
        }
        return parent.getAlign();
    }

    /**
     * Sets the font name.
     * @param fontName the font name.
     */
    void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Sets the text color.
     * @param color RGB color
     */
    void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the font size.
     * @param size font size in twips
     */
    void setFontSize(int size) {
        this.fontSize = (short)size;
    }

    /**
     * Sets a bold font.
     * @param value bold
     */
    void setBold(boolean value) {
        if (value) {
            bold = 2;
        } else {
            bold = 1;
        }
    }

    /**
     * Sets a italic font.
     * @param value italic
     */
    void setItalic(boolean value) {
        if (value) {
            italic = 2;
        } else {
            italic = 1;
        }
    }

    /**
     * Sets a underline font.
     * @param value underline
     */
    void setUnderline(boolean value) {
        if (value) {
            underline = 2;
        } else {
            underline = 1;
        }
    }

    /**
     * Sets a striked out font.
     * @param value strike out
     */
    void setStrikeout(boolean value) {
        if (value) {
            strikeout = 2;
        } else {
            strikeout = 1;
        }
    }

    /**
     * Sets a pre font.
     * @param value true = pre
     */
    void setPre(boolean value) {
        if (value) {
            pre = 2;
        } else {
            pre = 1;
        }
    }

    /**
     * Sets the paragraph align.
     * @param align {@link ParagraphFormat#ALIGN_LEFT}, {@link ParagraphFormat#ALIGN_RIGHT},
     * {@link ParagraphFormat#ALIGN_CENTERED}, {@link ParagraphFormat#ALIGN_JUSTIFY}
     */
    void setAlign(int align) {
        this.align = (byte)align;
    }

    /**
     * Remove a tag.
     * @param tagID of tag to remove
     * @return attribute without tag with tagID
     */
    HtmlAttribut removeTag(short tagID) {
        // Drops the nearest attribute with this tag and relinks the chain; if no tag matches the
        // chain stays as it is.
        if (tagID == tag) {
            return parent;
        }
        if (parent != null) {
            parent = parent.removeTag(tagID);
        }
        return this;
    }
}
