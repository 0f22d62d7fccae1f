package com.inet.jfree.chart.plot;

import java.io.Serializable;
import java.text.AttributedString;
import java.text.NumberFormat;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

/**
 * Generates the legend texts of pie sections: the label alone, or the label with the amount, the
 * percentage of the total or both. The parts can be had as columns for a multi-column legend.
 */
public class PieLegendGenerator implements PieSectionLabelGenerator, Serializable {

    /** Mode: the label alone. */
    public static final int LABEL = 0;

    /** Mode: the label and the amount. */
    public static final int LABEL_AMOUNT = 1;

    /** Mode: the label and the percentage. */
    public static final int LABEL_PERCENTAGE = 2;

    /** Mode: the label, the amount and the percentage. */
    public static final int LABEL_AMOUNT_PERCENTAGE = 3;

    private final int mode;

    private final NumberFormat amountFormat;

    private final NumberFormat percentageFormat;

    /**
     * Creates a generator.
     *
     * @param mode 0 label, 1 label and amount, 2 label and percentage, 3 label, amount and
     *            percentage
     * @param amountFormat the format of the amounts
     * @param percentageFormat the format of the percentages
     */
    public PieLegendGenerator(int mode, NumberFormat amountFormat, NumberFormat percentageFormat) {
        this.mode = mode;
        this.amountFormat = amountFormat;
        this.percentageFormat = percentageFormat;
    }

    /**
     * Returns the number of columns this generator makes.
     *
     * @return 1 for the label alone, 3 for label, amount and percentage, else 2
     */
    public int getColumnCount() {
        switch(mode) {
            case LABEL_AMOUNT:
            case LABEL_PERCENTAGE:
                return 2;
            case LABEL_AMOUNT_PERCENTAGE:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Returns the columns of the legend entry of a section.
     *
     * @param dataset the dataset
     * @param key the key of the section
     * @return the label, followed by the amount and/or the percentage as the mode asks
     */
    public String[] generateColumns(PieDataset dataset, Comparable key) {
        String[] columns = new String[getColumnCount()];
        columns[0] = String.valueOf(key);
        Number value = dataset.getValue(key);
        int i = 1;
        if(mode == LABEL_AMOUNT || mode == LABEL_AMOUNT_PERCENTAGE) {
            columns[i++] = value == null ? "-" : amountFormat.format(value);
        }
        if(mode == LABEL_PERCENTAGE || mode == LABEL_AMOUNT_PERCENTAGE) {
            double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
            double percent = value == null || total == 0 ? 0 : value.doubleValue() / total;
            columns[i++] = percentageFormat.format(percent);
        }
        return columns;
    }

    /**
     * Returns the legend text of a section, the columns after the label in parentheses, e.g.
     * "North (12, 30%)".
     */
    @Override
    public String generateSectionLabel(PieDataset dataset, Comparable key) {
        if(dataset == null || key == null) {
            return null;
        }
        String[] columns = generateColumns(dataset, key);
        StringBuilder label = new StringBuilder(columns[0]);
        for(int i = 1; i < columns.length; i++) {
            label.append(i == 1 ? " (" : ", ").append(columns[i]);
        }
        if(columns.length > 1) {
            label.append(')');
        }
        return label.toString();
    }

    @Override
    public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
        return null;
    }
}
