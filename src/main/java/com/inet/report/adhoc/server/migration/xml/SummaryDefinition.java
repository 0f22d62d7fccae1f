package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The definition of a Summary field
 *
 */
public class SummaryDefinition extends XmlNode {

    /**
     * The summary operations
     */
    public enum SummaryType {
        /**
         * sum values
         */
        Sum,

        /**
         * average values
         */
        Average,

        /**
         * variance
         */
        Variance,

        /**
         * standard deviation
         */
        StdDeviation,

        /**
         * maximum values
         */
        Maximum,

        /**
         * minimum values
         */
        Minimum,

        /**
         * value count
         */
        Count,

        /**
         * population variance
         */
        PopVariance,

        /**
         * population standard deviation
         */
        PopStdVariance,

        /**
         * distinct count
         */
        DistinctCount,

        /**
         * correlation
         */
        Correlation,

        /**
         * covariance
         */
        Covariance,

        /**
         * weighted average
         */
        WeightedAverage,

        /**
         * median
         */
        Median,

        /**
         * Percentile
         */
        Percentile,

        /**
         * Nth largest
         */
        NthLargest,

        /**
         * Nth smallest
         */
        NthSmallest,

        /**
         * Most common
         */
        Mode,

        /**
         * Nth common
         */
        NthMostFrequent,

        /**
         * Percentage of a group
         */
        Percentage,
        /**
         * No Summary required
         */
        NoSummaryOperation;

        private static final SummaryType[] summaryOps =
            {Sum, Average, Variance, StdDeviation, Maximum, Minimum, Count, PopVariance, PopStdVariance, DistinctCount,
             Correlation, Covariance, WeightedAverage, Median, Percentile, NthLargest, NthSmallest, Mode, NthMostFrequent,
             Percentage};
    }

    private FieldInfo source;
    private FieldInfo field;

    private int nth = 1;
    private SummaryType operation;

    private GroupingInfo group;

    private String name;

    SummaryDefinition() {
    }

    /**
     * The field to summary.
     *
     * @return the field
     */
    public FieldInfo getSource() {
        return source;
    }

    /**
     * Returns the field info, if this summary is part of a chart.
     *
     * @return the field info, if this summary is part of a chart.
     */
    public FieldInfo getField() {
        return field;
    }

    /**
     * The value of nth or percentage.
     *
     * @return the value of nth or percentage
     */
    public int getNth() {
        return nth;
    }

    /**
     * The operation to summary.
     *
     * @return the operation to summary
     */
    public SummaryType getOperation() {
        return operation;
    }

    /**
     *
     * Reads the information for a data summary field.
     */
    @Override
    public void readXml(Element element) {
        nth = Integer.parseInt(AttributeName.getValue(element, AttributeName.nth));
        operation = SummaryType.valueOf(AttributeName.getValue(element, AttributeName.operation));
        name = AttributeName.getValue(element, AttributeName.name);
        Element first = XmlListNode.firstChildElement(element);
        source = new FieldInfo();
        source.parse(first);
        for (Node childField = first.getNextSibling(); childField != null; childField = childField.getNextSibling()) {
            if (ElementName.Field.name().equals(childField.getNodeName())) {
                field = new FieldInfo();
                field.parse((Element)childField);
            } else if (ElementName.Group.name().equals(childField.getNodeName())) {
                group = new GroupingInfo();
                group.parse((Element)childField);
            }
        }
    }

}
