package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;

import org.w3c.dom.Element;

/**
 * An abbreviation is a symbol that replaces a part of a value; the value is divided by the divisor
 * and the symbol is displayed with the result.<BR>
 * For example, billions can be displayed as "B", thousands as "K"...<BR>
 * Abbreviations are predefined in the class for none, thousands / K, millions / M and billions / B.
 */
@PublicApi
public class Abbreviation implements Serializable {

    /**
     * Used to display no abbreviation.
     */
    public static final Abbreviation ABBREVIATION_NONE = new Abbreviation(1, "");

    /**
     * Used to display thousands as "K".
     */
    public static final Abbreviation ABBREVIATION_THOUSANDS = new Abbreviation(1000, "K");

    /**
     * Used to display millions as "M".
     */
    public static final Abbreviation ABBREVIATION_MILLIONS = new Abbreviation(1000000, "M");

    /**
     * Used to display billions as "B".
     */
    public static final Abbreviation ABBREVIATION_BILLIONS = new Abbreviation(1000000000, "B");

    /**
     * Lookup table for getAbbreviation, which matches only by symbol. An abbreviation not listed
     * here cannot be restored from XML.
     */
    private static final Abbreviation[] abbreviations = { ABBREVIATION_NONE, ABBREVIATION_THOUSANDS,
            ABBREVIATION_MILLIONS, ABBREVIATION_BILLIONS };

    private final double divisor;

    private final String symbol;

    /**
     * This field is never set in this class, so it stays false and the symbol is appended after
     * the number. It is part of hashCode but not of equals.
     */
    private boolean symbolFirst;

    /**
     * Creates an instance that divides the value by the given number when formatting.
     * 
     * @param divisor the divisor
     * @param symbol the abbreviation symbol to be displayed
     */
    private Abbreviation(double divisor, String symbol) {
        if (symbol == null) {
            throw ChartUtils.createNullParameterException("symbol");
        }
        this.divisor = divisor;
        this.symbol = symbol;
    }

    /**
     * Gets the divisor.
     * 
     * @return the divisor (e.g. 1000 for thousands)
     */
    public double getDivisor() {
        return divisor;
    }

    /**
     * Gets the symbol.
     * 
     * @return the symbol to be displayed when the value is divided by the divisor
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * @param value
     * @param format
     * @return The formatted string value obeying the inserted format.
     */
    String format(double value, NumberFormat format) {
        // For example, 2500000 with ABBREVIATION_MILLIONS gives 2.5, formatted and followed by
        // "M", such as "2.5M".
        double divided = value / divisor;
        if (symbolFirst) {
            return symbol + format.format(divided);
        }
        return format.format(divided) + symbol;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Abbreviation) {
            Abbreviation abbreviation = (Abbreviation) other;
            // Equality compares only divisor and symbol; symbolFirst is ignored.
            if (getDivisor() != abbreviation.getDivisor()) {
                return false;
            }
            if (!getSymbol().equals(abbreviation.getSymbol())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return (symbol + divisor + symbolFirst).hashCode();
    }

    void saveProperties(StringBuilder buf, int indent) {
        // The "none" abbreviation writes no tag. On reading, a missing tag falls back to
        // ABBREVIATION_NONE, so the round trip holds.
        if (this.equals(ABBREVIATION_NONE)) {
            return;
        }
        XMLUtilities.writeValueToken(buf, indent, "Abbreviation", getSymbol());
    }

    /**
     * @param currentElement
     * @return The corresponding abbrevation for the element.
     */
    public static Abbreviation getAbbreviation(Element currentElement) {
        // An empty or unmatched "value" attribute yields ABBREVIATION_NONE and never null.
        Abbreviation result = ABBREVIATION_NONE;
        String val = currentElement.getAttribute("value");
        if (val.length() > 0) {
            for (int i = 0; i < abbreviations.length; ++i) {
                if (abbreviations[i].getSymbol().equals(val)) {
                    return abbreviations[i];
                }
            }
        }
        return result;
    }

    /*
     * We override readResolve to guarantee singleton behavior for Abbreviations.
     */
    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back to the matching constant, so identity comparisons keep
        // working. A value matching no constant resolves to null.
        Abbreviation abbreviation = null;

        if (this.equals(ABBREVIATION_BILLIONS)) {
            abbreviation = ABBREVIATION_BILLIONS;
        } else if (this.equals(ABBREVIATION_MILLIONS)) {
            abbreviation = ABBREVIATION_MILLIONS;
        } else if (this.equals(ABBREVIATION_NONE)) {
            abbreviation = ABBREVIATION_NONE;
        } else if (this.equals(ABBREVIATION_THOUSANDS)) {
            abbreviation = ABBREVIATION_THOUSANDS;
        }

        return abbreviation;
    }

}
