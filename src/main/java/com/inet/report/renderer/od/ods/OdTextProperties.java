/*
 * Holds character formatting and writes it as a single style:text-properties element, emitted
 * entirely from writeEndXml since writeStartXml does nothing. Font size, italic and bold are
 * repeated in the Asian and complex-script attribute variants so every script gets the same look.
 * Equality and hash cover all seven fields, so two separately built instances with the same
 * formatting compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

class OdTextProperties extends OdAbstractXmlEntry {

    private String fontName;

    private float fontSize;

    /**
     * Colour as an int, converted to the fo:color value by OdHelper.getColorAsString; 0 until set.
     */
    private int fontColor;

    private boolean isBold;

    private boolean isItalic;

    private boolean isUnderline;

    private boolean isStrikethrough;

    OdTextProperties(final OdsDocument document) {
        super(document);
    }

    String getFontName() {
        return fontName;
    }

    void setFontName(final String fontName) {
        this.fontName = fontName;
    }

    float getFontSize() {
        return fontSize;
    }

    void setFontSize(final float fontSize) {
        this.fontSize = fontSize;
    }

    int getFontColor() {
        return fontColor;
    }

    void setFontColor(final int fontColor) {
        this.fontColor = fontColor;
    }

    boolean isBold() {
        return isBold;
    }

    void setBold(final boolean isBold) {
        this.isBold = isBold;
    }

    boolean isItalic() {
        return isItalic;
    }

    void setItalic(final boolean isItalic) {
        this.isItalic = isItalic;
    }

    boolean isUnderline() {
        return isUnderline;
    }

    void setUnderline(final boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    boolean isStrikethrough() {
        return isStrikethrough;
    }

    void setStrikethrough(final boolean isStrikethrough) {
        this.isStrikethrough = isStrikethrough;
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {}

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument doc = getDocument();
        doc.writeStartElement("style:text-properties");
        // Written as given; when set through OdTextStyle.setFont it is the name returned by the
        // document's addFontStyle.
        doc.writeAttribute("style:font-name", fontName);
        // Computed once and reused for the Western, Asian and complex font-size attributes.
        final String fontSizeAsString = OdHelper.getFontSizeAsString(fontSize);
        doc.writeAttribute("fo:font-size", fontSizeAsString);
        doc.writeAttribute("style:font-size-asian", fontSizeAsString);
        doc.writeAttribute("style:font-size-complex", fontSizeAsString);
        doc.writeAttribute("fo:color", OdHelper.getColorAsString(fontColor));
        // The four flags add attributes only when true, so a plain style writes only font name,
        // sizes and colour.
        if (isStrikethrough) {
            doc.writeAttribute("style:text-line-through-style", "solid");
        }
        if (isUnderline) {
            doc.writeAttribute("style:text-underline-style", "solid");
            doc.writeAttribute("style:text-underline-width", "auto");
            doc.writeAttribute("style:text-underline-color", "font-color");
        }
        if (isItalic) {
            doc.writeAttribute("fo:font-style", "italic");
            doc.writeAttribute("style:font-style-asian", "italic");
            doc.writeAttribute("style:font-style-complex", "italic");
        }
        if (isBold) {
            doc.writeAttribute("fo:font-weight", "bold");
            doc.writeAttribute("style:font-weight-asian", "bold");
            doc.writeAttribute("style:font-weight-complex", "bold");
        }
        doc.writeEndElement();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fontColor;
        result = prime * result + ((fontName == null) ? 0 : fontName.hashCode());
        // The size is truncated for hashing, so 10.2 and 10.8 hash alike while equals still
        // compares the exact float; equal objects therefore keep equal hashes.
        result = prime * result + (int)fontSize;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isBold ? 1231 : 1237);
        result = prime * result + (isItalic ? 1231 : 1237);
        result = prime * result + (isStrikethrough ? 1231 : 1237);
        result = prime * result + (isUnderline ? 1231 : 1237);
        return result;
    }

    /**
     * Compares the fields directly; since all are mutable, changing one after the object is used
     * as a hash key leaves it in the wrong bucket.
     */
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
        OdTextProperties other = (OdTextProperties)obj;
        if (fontColor != other.fontColor) {
            return false;
        }
        if (fontName == null) {
            if (other.fontName != null) {
                return false;
            }
        } else if (!fontName.equals(other.fontName)) {
            return false;
        }
        if (fontSize != other.fontSize) {
            return false;
        }
        if (isBold != other.isBold) {
            return false;
        }
        if (isItalic != other.isItalic) {
            return false;
        }
        if (isStrikethrough != other.isStrikethrough) {
            return false;
        }
        if (isUnderline != other.isUnderline) {
            return false;
        }
        return true;
    }
}
