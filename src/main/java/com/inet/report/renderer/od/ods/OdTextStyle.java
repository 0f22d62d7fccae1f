/*
 * A named text style of family "text" that wraps its own OdTextProperties and delegates every
 * formatting getter and setter to it. The document assigns the name through generateName, and
 * writeStartXml writes the superclass's start output followed by the properties element, so the
 * properties end up inside the style element. Equality and hash look only at the wrapped
 * formatting, not at the style name, so two styles with different generated names but identical
 * formatting are equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class OdTextStyle extends OdAbstractStyle {

    /**
     * Created by the constructor and never replaced, so each style owns a separate properties
     * object.
     */
    private final OdTextProperties textProperties;

    OdTextStyle(final OdsDocument document, final String fontName, final float fontSize, final int fontColor,
            final boolean isBold, final boolean isItalic, final boolean isUnderline, final boolean isStrikethrough) {
        super(document, OdsConstants.STYLE_FAMILY_TEXT_VALUE);
        this.textProperties = new OdTextProperties(document);
        textProperties.setFontName(fontName);
        textProperties.setFontSize(fontSize);
        textProperties.setFontColor(fontColor);
        textProperties.setBold(isBold);
        textProperties.setItalic(isItalic);
        textProperties.setUnderline(isUnderline);
        textProperties.setStrikethrough(isStrikethrough);
    }

    /**
     * Copies the values out of the given properties rather than sharing the object, so later
     * changes to either side do not affect the other.
     */
    OdTextStyle(final OdsDocument document, final OdTextProperties textProperties) {
        this(document, textProperties.getFontName(), textProperties.getFontSize(), textProperties.getFontColor(),
                textProperties.isBold(), textProperties.isItalic(), textProperties.isUnderline(), textProperties
                        .isStrikethrough());
    }

    OdTextStyle(final OdsDocument document) {
        // Default style: Arial, size 10, colour 0, with no bold, italic, underline or
        // strikethrough.
        this(document, "Arial", 10f, 0, false, false, false, false);
    }

    @Override
    void generateName(final int inc) {
        // E.g. an increment of 3 gives the name "T3".
        setName(OdsConstants.TEXT_STYLE_PREFIX + inc);
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
        // Written after the superclass start output and before its end output, which places the
        // text-properties element inside the style.
        textProperties.write();
    }

    String getFontName() {
        return textProperties.getFontName();
    }

    /**
     * Registers the font with the document and stores the name it returns; the constructors store
     * the font name directly without registering it.
     */
    void setFont(final String fontName) {
        final OdsDocument document = getDocument();
        textProperties.setFontName(document.addFontStyle(fontName));
    }

    int getFontColor() {
        return textProperties.getFontColor();
    }

    void setFontColor(final int fontColor) {
        textProperties.setFontColor(fontColor);
    }

    boolean isBold() {
        return textProperties.isBold();
    }

    void setBold(final boolean isBold) {
        textProperties.setBold(isBold);
    }

    boolean isItalic() {
        return textProperties.isItalic();
    }

    void setItalic(final boolean isItalic) {
        textProperties.setItalic(isItalic);
    }

    boolean isUnderline() {
        return textProperties.isUnderline();
    }

    void setUnderline(final boolean isUnderline) {
        textProperties.setUnderline(isUnderline);
    }

    boolean isStrikeout() {
        return textProperties.isStrikethrough();
    }

    void setStrikeout(final boolean isStrikeout) {
        textProperties.setStrikethrough(isStrikeout);
    }

    float getFontSize() {
        return textProperties.getFontSize();
    }

    /**
     * Takes an int, widened to float, so fractional sizes can only be set through a constructor.
     */
    void setFontSize(final int fontSize) {
        textProperties.setFontSize(fontSize);
    }

    /**
     * Same formula as OdTextProperties.hashCode over the wrapped values, so a style and its
     * properties produce the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + textProperties.getFontColor();
        result = prime * result
                + ((textProperties.getFontName() == null) ? 0 : textProperties.getFontName().hashCode());
        result = prime * result + (int)textProperties.getFontSize();
        result = prime * result + (textProperties.isBold() ? 1231 : 1237);
        result = prime * result + (textProperties.isItalic() ? 1231 : 1237);
        result = prime * result + (textProperties.isStrikethrough() ? 1231 : 1237);
        result = prime * result + (textProperties.isUnderline() ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OdTextStyle other = (OdTextStyle)obj;
        if (textProperties.getFontColor() != other.textProperties.getFontColor()) {
            return false;
        }
        if (textProperties.getFontName() == null) {
            if (other.textProperties.getFontName() != null) {
                return false;
            }
        } else if (!textProperties.getFontName().equals(other.textProperties.getFontName())) {
            return false;
        }
        if (textProperties.getFontSize() != other.textProperties.getFontSize()) {
            return false;
        }
        if (textProperties.isBold() != other.textProperties.isBold()) {
            return false;
        }
        if (textProperties.isItalic() != other.textProperties.isItalic()) {
            return false;
        }
        if (textProperties.isStrikethrough() != other.textProperties.isStrikethrough()) {
            return false;
        }
        if (textProperties.isUnderline() != other.textProperties.isUnderline()) {
            return false;
        }
        return true;
    }
}
