/*
 * Builds a "time" number style as a list of format tokens, chosen once in the constructor and
 * written out in writeElement. A custom setting is built from its settings, while the preset types
 * tokenize the locale's standard long, medium or short time pattern. Equality and hashing combine
 * the base style with this token list.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Time number style writer.
 */
class TimeCell extends DateTimeStyleBase {

    /**
     * Stays null when the settings are null or the type matches none of the four branches.
     */
    private List<NumberFormatTokens.Token2> timeFormats;

    /**
     * Creates a new time style
     * @param writer the xml writer used.
     * @param locale the locale used
     * @param timeFormat the time format
     */
    TimeCell(XmlWriter writer, Locale locale, TimeFormatSettings timeFormat) {
        super(writer, "time", locale);
        
        if (timeFormat != null) {
            // Type 2 builds tokens from the custom settings, 0 uses LONG, 3 MEDIUM and 1 SHORT.
            // For example type 3 with an English locale tokenizes that locale's medium time
            // pattern.
            int timeFormatType = timeFormat.getTimeFormatType();
            if (timeFormatType == 2) {
                timeFormats = buildTimeElements(timeFormat);
            } else if (timeFormatType == 0) {
                // The cast requires the locale's time format to be a SimpleDateFormat, otherwise
                // it throws ClassCastException.
                timeFormats = NumberFormatTokens.tokenize((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG, locale));
            } else if (timeFormatType == 3) {
                timeFormats = NumberFormatTokens.tokenize((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, locale));
            } else if (timeFormatType == 1) {
                timeFormats = NumberFormatTokens.tokenize((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, locale));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        super.prepareElement();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // The tokens are written before the base class writes its part of the element.
        writeElements(writer, timeFormats);
        super.writeElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the token list into the base hash with the usual factor of 31, so a null list adds
        // 0.
        result = prime * result + ((timeFormats == null) ? 0 : timeFormats.hashCode());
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
        // The base comparison runs first, so getClass and the token list are checked only once the
        // base style agrees.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeCell other = (TimeCell)obj;
        // Two styles with null token lists compare equal, and a null list never equals a non-null
        // one.
        if (timeFormats == null) {
            if (other.timeFormats != null) {
                return false;
            }
        } else if (!timeFormats.equals(other.timeFormats)) {
            return false;
        }
        return true;
    }
}
