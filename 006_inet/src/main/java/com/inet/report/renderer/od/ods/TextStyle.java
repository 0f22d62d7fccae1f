package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Text style for the font
 */
class TextStyle extends NamedStyle {
    
    /**
     * Holds every font attribute of the style; equals and hashCode compare only these values, so
     * two styles with the same font settings count as equal.
     */
    private final CellContent fontProperties;
    
    /**
     * @param writer the xml writer used
     * @param fontName The font
     * @param fontSize The fontsize in points
     * @param fontColor the font color
     * @param bold if the font is bold
     * @param italic if the font is in italic style
     * @param underline if the font is underlined
     * @param strikeOut if the font is struck out
     */
    TextStyle(XmlWriter writer, String fontName, float fontSize, int fontColor, boolean bold, boolean italic, boolean underline, boolean strikeOut) {
        // The style family is "text", so this style applies to text spans rather than to whole
        // cells.
        super(writer, "text");
        
        fontProperties = new CellContent(writer);
        fontProperties.setFontName(fontName);
        fontProperties.setFontSize(fontSize);
        fontProperties.setFontColor(fontColor);
        fontProperties.setBold(bold);
        fontProperties.setItalic(italic);
        fontProperties.setUnderline(underline);
        fontProperties.setStrikeOut(strikeOut);
    }
    
    /**
     * @param writer the xml writer used
     * @param properties the font properties to copy
     */
    TextStyle(XmlWriter writer, CellContent properties) {
        this(writer, properties.getFontName(), properties.getFontSize(), properties.getFontColor(), properties.isBold(), properties.isItalic(), properties.isUnderline(), properties.isStrikeOut());
    }

    /**
     * @param writer the xml writer used
     */
    TextStyle(XmlWriter writer) {
        // Default font: Arial, 10 points, color 0, with bold, italic, underline and strike-out all
        // off.
        this(writer, "Arial", 10, 0, false, false, false, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void setDecimals(int decimals) {
        // The name is built only from the given number, so "decimals" 3 yields "T3"; callers must
        // pass distinct numbers to keep style names distinct.
        setName("T" + decimals); //$NON-NLS-1$
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        super.prepareElement();
        // The font properties are written after the base style has prepared its own element, so
        // they land inside that style element.
        fontProperties.write();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fontProperties.getFontColor();
        result = prime * result + ((fontProperties.getFontName() == null) ? 0 : fontProperties.getFontName().hashCode());
        // The size is cut to an int, so 10.2 and 10.7 hash alike while equals still tells them
        // apart; this keeps the hash consistent with equals.
        result = prime * result + (int) fontProperties.getFontSize();
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (fontProperties.isBold() ? 1231 : 1237);
        result = prime * result + (fontProperties.isItalic() ? 1231 : 1237);
        result = prime * result + (fontProperties.isStrikeOut() ? 1231 : 1237);
        result = prime * result + (fontProperties.isUnderline() ? 1231 : 1237);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals a plain TextStyle.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TextStyle other = (TextStyle)obj;
        if (fontProperties.getFontColor() != other.fontProperties.getFontColor()) {
            return false;
        }
        if (fontProperties.getFontName() == null) {
            if (other.fontProperties.getFontName() != null) {
                return false;
            }
        } else {
            if (!fontProperties.getFontName().equals(other.fontProperties.getFontName())) {
                return false;
            }
        }
        // Float sizes are compared exactly with !=, so 10.0 and 10.000001 are different styles.
        if (fontProperties.getFontSize() != other.fontProperties.getFontSize()) {
            return false;
        }
        if (fontProperties.isBold() != other.fontProperties.isBold()) {
            return false;
        }
        if (fontProperties.isItalic() != other.fontProperties.isItalic()) {
            return false;
        }
        if (fontProperties.isStrikeOut() != other.fontProperties.isStrikeOut()) {
            return false;
        }
        if (fontProperties.isUnderline() != other.fontProperties.isUnderline()) {
            return false;
        }
        return true;
    }
}
