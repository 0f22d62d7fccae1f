package com.inet.report.chart.plot;

import com.inet.report.chart.PropertyWriter;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Defines the layout of the legend labels for pie charts.
 */
public class PieLegendLayout implements Serializable {

    /**
     * Shows the legend item names only.
     */
    public static final PieLegendLayout SHOW_LABEL = new PieLegendLayout("PieLegendLayout.SHOW_LABEL"); //$NON-NLS-1$

    /**
     * Shows the legend item names with amounts.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_AMOUNT"); //$NON-NLS-1$

    /**
     * Shows the legend item names with percentages.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_PERCENTAGE = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE"); //$NON-NLS-1$

    /**
     * Shows item names, amounts and percentages.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE"); //$NON-NLS-1$

    /**
     * Lookup table for getPieLegendLayout; a new constant must be added here too, or reading it
     * back falls through to SHOW_LABEL.
     */
    private static final PieLegendLayout[] ALL_VALUES = {SHOW_LABEL, SHOW_LABEL_AND_AMOUNT, SHOW_LABEL_AND_PERCENTAGE, SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE };

    private final String key;


    private PieLegendLayout(String key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PieLegendLayout)) {
            return false;
        }

        PieLegendLayout other = (PieLegendLayout)o;

        // Equality rests on the key alone, so keys must stay unique across the constants.
        if (!this.toString().equals(other.toString())) {
            return false;
        }

        return true;
    }

    public String toString() {
        return key;
    }


    /**
     * @param tabsQty indentation for child properties
     * @return StringBuffer
     */
    final StringBuffer toPropertyBuffer(int tabsQty) {
        // Writes a LegendLayout value element whose text is the key; getPieLegendLayout reads that
        // same value attribute back.
        StringBuffer buf = new StringBuffer();
        PropertyWriter.appendValueElement(buf, tabsQty, "LegendLayout", toString());
        return buf;
    }

    /**
     * Helper method that will turn an XML element into the corresponding
     * {@link PieLegendLayout} value.
     * @param element the XML element to be converted.
     * @return the matching {@link PieLegendLayout}.
     */
    public static PieLegendLayout getPieLegendLayout(Element element) {
        // A missing, empty or unknown value falls back to SHOW_LABEL instead of failing.
        PieLegendLayout ret = PieLegendLayout.SHOW_LABEL;
        String sText = element.getAttribute("value");
        if (sText.length() > 0) {
            for (int i = 0; i < ALL_VALUES.length; i++) {
                if (ALL_VALUES[i].toString().equals(sText)) {
                    ret = ALL_VALUES[i];
                    break;
                }
            }
        }
        return ret;
    }
}
