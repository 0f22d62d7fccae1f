package com.inet.report.chart.plot;

import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.PieLegendGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.format.ChartFormat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Class to hold all supported legend layouts.
 *
 */
public class PieLegendLayout implements Serializable {

    /**
     * This is the XML element name written by getProperties. The reader is handed the element and
     * only reads its value attribute.
     */
    static final String TOKEN_LEGEND_LAYOUT = "LegendLayout";

    /**
     * Will generate the legend like: {Label}
     */
    public static final PieLegendLayout SHOW_LABEL                      = new PieLegendLayout("PieLegendLayout.SHOW_LABEL");
    /**
     * Will generate the legend like: {Label} ({Amount})
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT           = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_AMOUNT");
    /**
     * Will generate the legend like: {Label} ({Percentage})
     */
    public static final PieLegendLayout SHOW_LABEL_AND_PERCENTAGE       = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE");
    /**
     * Will generate the legend like: {Label} ({Amount}, {Percentage})
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE = new PieLegendLayout("PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE");

    /**
     * Lookup table for getPieLegendLayout. A new layout must be added here, or it can never be
     * read back from XML.
     */
    private static final PieLegendLayout[] ALL_LEGEND_LAYOUTS = new PieLegendLayout[] {SHOW_LABEL, SHOW_LABEL_AND_AMOUNT,
        SHOW_LABEL_AND_PERCENTAGE, SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE};

    private final String name;

    private PieLegendLayout(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PieLegendLayout)) {
            return false;
        }
        PieLegendLayout other = (PieLegendLayout)o;
        // Identity is the name alone, which keeps equals consistent with hashCode.
        if (toString().equals(other.toString()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Initialize the {@link PieLegendLayout} for a chart with the given {@link java.util.Locale}
     *
     * @param jfreePlot The jfree pie plot for which the legend layout should be set.
     * @param piePlot the report pie plot object.
     * @param locale The locale for this chart.
     */
    void initLegendLayout(org.jfree.chart.plot.PiePlot jfreePlot, PiePlot piePlot, Locale locale) {
        // Locale defaults, used unless the plot's item label format is a NumberFormat. In that
        // case the format replaces either the percentage or the amount format, depending on
        // whether it is a percent format.
        NumberFormat amountFormat = NumberFormat.getInstance(locale);
        NumberFormat percentageFormat = NumberFormat.getPercentInstance(locale);
        if (piePlot.getItemLabelFormat() instanceof NumberFormat) {
            ChartFormat numberFormat = piePlot.getItemLabelFormat();
            // Changes the locale on the plot's own format object, not on a copy.
            numberFormat.setLocale(locale);
            if (ChartUtils.isPercentFormat(numberFormat)) {
                percentageFormat = (NumberFormat) numberFormat;
            } else {
                amountFormat = (NumberFormat) numberFormat;
            }
        }
        // Only InetPiePlot supports a custom legend generator; other jfree plots keep their
        // default legend.
        if (jfreePlot instanceof InetPiePlot) {
            PieLegendGenerator tmpCustomLegendLabelGenerator = null;
            // generator modes: 0 label, 1 label and amount, 2 label and percentage, 3 label, amount and percentage
            if (equals(PieLegendLayout.SHOW_LABEL)) {
                // The mode numbers are the generator's codes, and the order of the branches is
                // unrelated to them: for example, amount and percentage maps to 3.
                tmpCustomLegendLabelGenerator = new PieLegendGenerator(0, amountFormat, percentageFormat);
            } else if (equals(PieLegendLayout.SHOW_LABEL_AND_AMOUNT)) {
                tmpCustomLegendLabelGenerator = new PieLegendGenerator(1, amountFormat, percentageFormat);
            } else if (equals(PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE)) {
                tmpCustomLegendLabelGenerator = new PieLegendGenerator(3, amountFormat, percentageFormat);
            } else if (equals(PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE)) {
                tmpCustomLegendLabelGenerator = new PieLegendGenerator(2, amountFormat, percentageFormat);
            }
            if (tmpCustomLegendLabelGenerator != null) {
                ((InetPiePlot)jfreePlot).setMultiColumnLegendLabelGenerator(tmpCustomLegendLabelGenerator);
            }
        }
    }

    /**
     * Get this {@link PiePlot} {@link PieLegendLayout} as XML formatted String.
     *
     * @param initialIndent The number of indent before the value token.
     * @return The {@link PieLegendLayout} as XML formatted String.
     */
    StringBuilder getProperties(int initialIndent) {
        StringBuilder result = new StringBuilder();
        XMLUtilities.writeValueToken(result, initialIndent, TOKEN_LEGEND_LAYOUT, toString());
        return result;
    }

    /**
     * Create a {@link PieLegendLayout} by the given {@link Element} node
     *
     * @param node Create a {@link PieLegendLayout} by the given node.
     * @return A {@link PieLegendLayout} or a default layout if the {@link Element} hasn't a matching value.
     */
    static PieLegendLayout getPieLegendLayout(Element node) {
        PieLegendLayout tmpLegendLayout = PieLegendLayout.SHOW_LABEL;
        String tmpValue = node.getAttribute("value");
        // A missing value attribute gives an empty string, and that or an unknown value falls back
        // to SHOW_LABEL.
        if (tmpValue.length() > 0) {
            for (int i = 0; i < ALL_LEGEND_LAYOUTS.length; i++) {
                if (ALL_LEGEND_LAYOUTS[i].toString().equals(tmpValue)) {
                    tmpLegendLayout = ALL_LEGEND_LAYOUTS[i];
                    break;
                }
            }
        }
        return tmpLegendLayout;
    }

    /**
     * Maps a deserialized copy back onto the shared constant. An unknown name yields null.
     */
    private Object readResolve() throws ObjectStreamException {
        Object result = null;
        if (equals(SHOW_LABEL)) {
            result = SHOW_LABEL;
        } else if (equals(SHOW_LABEL_AND_AMOUNT)) {
            result = SHOW_LABEL_AND_AMOUNT;
        } else if (equals(SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE)) {
            result = SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
        } else if (equals(SHOW_LABEL_AND_PERCENTAGE)) {
            result = SHOW_LABEL_AND_PERCENTAGE;
        }
        return result;
    }
}
