/*
 * Builds a date number style whose content is a list of pattern tokens. The constructor picks the
 * tokens from the date format type: type 2 builds them from the custom settings, while types 1, 3
 * and 0 parse the locale's SHORT, MEDIUM or LONG date pattern. writeEndTag writes those tokens,
 * and equals and hashCode compare them along with the base state.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * The date style.
 */
class DateStyle extends DateTimeStyleBase {

    /**
     * Stays null when the settings are null or the type is not 0 to 3.
     */
    private List<NumberFormatTokens.Token2> dateParts;

    /**
     * Creates a new instance with the locale and date format provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param loc the object encapsulating the regional settings.
     * @param dateFormatSettings the date format.
     */
    DateStyle(XmlWriter writer, Locale loc, DateFormatSettings dateFormatSettings) {
        super(writer, "date", loc);

        // With null settings, construction stops here and dateParts stays null.
        if (dateFormatSettings == null)
            return;

        // the type of the date format
        int type = dateFormatSettings.getDateFormatType();

        if (type == 2) {
            dateParts = buildDateElements(dateFormatSettings);
        } else if (type == 1) {
            // The cast requires the locale's date instance to be a SimpleDateFormat, because
            // parsePattern reads its toPattern() text.
            dateParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, loc));
        } else if (type == 3) {
            dateParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, loc));
        } else if (type == 0) {
            dateParts = NumberFormatTokens.parsePattern((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG, loc));
        }
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        super.writeStartTag();
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        // The tokens are written before super.writeEndTag runs, so they come before anything the
        // base class writes at the end.
        writeElements(getWriter(), dateParts);
        super.writeEndTag();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null token list hashes as 0, which matches the null handling in equals.
        result = prime * result + (dateParts == null ? 0 : dateParts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DateStyle other = (DateStyle)obj;
        if (dateParts == null) {
            if (other.dateParts != null) {
                return false;
            }
        } else if (!dateParts.equals(other.dateParts)) {
            return false;
        }
        return true;
    }
}
