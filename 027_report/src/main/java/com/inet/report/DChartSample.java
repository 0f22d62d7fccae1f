package com.inet.report;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

/**
 * This is a sample Plot for demonstration.
 *
 */
public class DChartSample {
    //The wrapped sample chart.
    private JFreeChart chart;

    /**
     * Creates new DChartSample with a sample bar chart.
     *
     * @param parent
     *            The Extended Chart; it is not used by the sample.
     */
    public DChartSample(ChartExtended parent) {
        // The chart is built eagerly, so getImage never finds chart unset; parent is ignored.
        initChart();
    }

    public BufferedImage getImage(int width, int height){
        // Every call renders a new image at the requested size; nothing is cached between calls.
        BufferedImage img = chart.createBufferedImage(width, height);

        return img;
    }

    /**
     * This builds the sample data and the wrapped JFreeChart.
     */
    private void initChart() {
        // Build the Example Data
        CategoryDataset dataset = createDataset();
        this.chart = createChart(dataset);
    }

    /**
     * This creates a sample DataSet for this sample plot.
     *
     * @return the sample CategoryDataSet.
     */
    private static CategoryDataset createDataset() {

        // row keys...
        final String series1 = "First";
        // DefaultCategoryDataset keeps rows and columns in the order of their first addValue.
        // "First" therefore becomes series 0, "Second" series 1 and "Third" series 2, which the
        // series paints in createChart depend on.
        final String series2 = "Second";
        final String series3 = "Third";

        // column keys...
        final String category1 = "Category 1";
        final String category2 = "Category 2";
        final String category3 = "Category 3";
        final String category4 = "Category 4";
        final String category5 = "Category 5";

        // create the dataset...
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // 3 series × 5 categories = 15 values. Adding the same row and column key pair again would
        // replace the value instead of adding a bar.
        dataset.addValue(1.0, series1, category1);
        dataset.addValue(4.0, series1, category2);
        dataset.addValue(3.0, series1, category3);
        dataset.addValue(5.0, series1, category4);
        dataset.addValue(5.0, series1, category5);

        dataset.addValue(5.0, series2, category1);
        dataset.addValue(7.0, series2, category2);
        dataset.addValue(6.0, series2, category3);
        dataset.addValue(8.0, series2, category4);
        dataset.addValue(4.0, series2, category5);

        dataset.addValue(4.0, series3, category1);
        dataset.addValue(3.0, series3, category2);
        dataset.addValue(2.0, series3, category3);
        dataset.addValue(3.0, series3, category4);
        dataset.addValue(6.0, series3, category5);

        return dataset;

    }

    /**
     * Creates a sample Bar-Chart.
     *
     * @param dataset the data for the chart.
     *
     * @return The Bar-Chart.
     */
    private static JFreeChart createChart(CategoryDataset dataset) {

        // create the chart...
        JFreeChart chart = ChartFactory.createBarChart("Bar Chart Demo 1", // chart title
            "Category", // domain axis label
            "Value", // range axis label
            dataset, // data
            PlotOrientation.VERTICAL, // orientation
            true, // include legend
            true, // tooltips?
            false // URLs?
            );

        // NOW DO SOME OPTIONAL CUSTOMISATION OF THE CHART...

        // set the background color for the chart...
        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        // Domain gridlines are switched on explicitly. Only their paint is set for the range
        // gridlines.
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        // set the range axis to display integers only...
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // All sample values are whole numbers between 1 and 8, so integer tick units give ticks
        // without fractions.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // disable bar outlines...
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);

        // set up gradient paints for series...
        GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, Color.blue, 0.0f, 0.0f, new Color(0, 0, 64));
        GradientPaint gp1 = new GradientPaint(0.0f, 0.0f, Color.green, 0.0f, 0.0f, new Color(0, 64, 0));
        GradientPaint gp2 = new GradientPaint(0.0f, 0.0f, Color.red, 0.0f, 0.0f, new Color(64, 0, 0));
        // Paint index i matches series row i, so gp0 (blue) is "First", gp1 (green) "Second" and
        // gp2 (red) "Third".
        renderer.setSeriesPaint(0, gp0);
        renderer.setSeriesPaint(1, gp1);
        renderer.setSeriesPaint(2, gp2);

        CategoryAxis domainAxis = plot.getDomainAxis();
        // Math.PI / 6.0 is 30 degrees, so category labels are tilted upward by 30 degrees.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
        // OPTIONAL CUSTOMISATION COMPLETED.

        return chart;
    }

    /**
     * creates an error message for returning value of ChartValidator.validateDateFieldType() and ChartValidator.validateSummaryFieldType()
     *
     * @param firstSummaryField
     *            the field to validate
     * @param selectedPlaceStyle
     *            the ChartPlaceStyle of the Chart
     * @param skipNullData
     *            if null should be skipped while checking for field type
     * @param formula
     *            the associated extended chart
     * @param date
     *            true if the field is validated as a date field
     * @return String containing an error message or Empty (not null) if no error occurs
     */
    public static String createErrorMessageForCheckSummaryField (Field firstSummaryField, int selectedPlaceStyle, boolean skipNullData, ChartExtended formula, boolean date) {
        // With date set, skipNullData is not passed on and has no effect.
        if (date) {
            return ChartValidator.validateDateFieldType(firstSummaryField, selectedPlaceStyle, formula);
        }
        else {
            return ChartValidator.validateSummaryFieldType(firstSummaryField, selectedPlaceStyle, skipNullData, formula);
        }
    }

    /**
     * needed for computing if a second field in chart format is required
     *
     * @param chartPlaceStyle
     *            the ChartPlaceStyle of the Chart
     * @return true if a value for second field is required
     */
    public static boolean isSecondFieldRequired(int chartPlaceStyle) {
        // Only styles 10, 11 and 12 need a second field; every other value, including negative
        // ones, returns false.
        switch (chartPlaceStyle) {
            case 10:
            case 11:
            case 12: {
                return true;
            }
        }
        return false;
    }

    /**
     * needed for computing if a n_th field value in chart format is required
     *
     * @param operation
     *            the summary operation
     * @return true if a value for n_th field is required
     */
    public static boolean isNthRequired(int operation) {
        // Only operations 14, 15, 16 and 18 take an n argument; 17 is not in the set.
        switch (operation) {
            case 15:
            case 16:
            case 18:
            case 14: {
                return true;
            }
        }
        return false;
    }

    /**
     * needed for determine all parts of Name for a Summary Field with Formula
     *
     * @param formula
     *            the associated extended chart to get its localization resources
     * @param summaryField
     *            the field which name should be generate
     * @param operation
     *            the summary operation; 20 adds no operation name
     * @param valueOfN
     *            the value of n for operations of the type n_th_XXXX
     * @param valueOfN2
     *            the number in the generated Summary Field name; it is used if 1..n Summary Fields use the same operator
     * @return the generated Name of the SummaryField depended by additional information and Localization
     */
    public static String generateLocalizedSummaryFieldName (ChartExtended formula, Field summaryField, int operation, int valueOfN, int valueOfN2) {
        // The name is built as operation text, separator, reference name and an optional " #n"
        // suffix. For example, valueOfN2 = 2 appends " #2".
        StringBuffer name = new StringBuffer();
        // With operation 20 the name is only the reference name, and formula is never
        // dereferenced, so it may then be null.
        if (operation != 20) {
            String op = SummaryField.getOperationName(operation);
            // For operations 14, 15, 16 and 18 the localized text takes valueOfN as its argument;
            // for all others valueOfN is ignored.
            if (isNthRequired(operation)) {
                name.append(ChartValidator.getLocalizedMessageWithArg(op, new Integer(valueOfN), formula.getLocalizationResources()));
            }
            else {
                name.append(ChartValidator.getLocalizedMessage(op, formula.getLocalizationResources()));
            }
            name.append(ChartValidator.getLocalizedMessage("Sum_Separator", formula.getLocalizationResources()));
        }
        String refName = summaryField.getRefName();

        name.append(refName);
        // Only 0 suppresses the suffix; negative numbers are appended as they are, for example "
        // #-1".
        if (valueOfN2 != 0) {
            //if this is a field used more than once append a number for distinction
            name.append(" #");
            name.append(valueOfN2);
        }

        return name.toString();
    }

    /**
     * needed for returning error messages depended on field type
     *
     * @param mainField
     *            the field which is validated
     * @param currentStyle
     *            the ChartPlaceStyle currently used
     * @param formula
     *            the associated extended chart needed for its localization resources
     * @return String containing an error message or Empty (not null) if no error occurs
     */
    public static String createErrorMessageForCheckGroup (Field mainField, ChartStyle currentStyle, ChartExtended formula) {
        // These field kinds are rejected before their value type is read.
        if (mainField instanceof SummaryField || mainField instanceof SpecialField || mainField instanceof GroupField)
            return ChartValidator.getLocalizedMessage("NotSupportedGroupFieldType", formula.getLocalizationResources());

        // -1 marks an unknown type; a ReportException from getValueType is swallowed, so a failed
        // lookup yields "UnknownFieldType" instead of propagating.
        int mainType = -1;

        try {
            mainType = mainField.getValueType();
        }
        catch (ReportException e) {
            // just ignore
        }

        if (mainType == -1) {
            return ChartValidator.getLocalizedMessage("UnknownFieldType", formula.getLocalizationResources());
        }

        // Date styles accept only value types 9, 10 and 15, number styles only 6 and 7; any other
        // style accepts every known type. A null currentStyle throws here.
        if (currentStyle.equals(ContinuousAreaStyle.AREA_DATE) || currentStyle.equals(ContinuousBarStyle.BAR_DATE)
                || currentStyle.equals(ContinuousLineStyle.LINE_DATE)) {
            if (mainType != 9 && mainType != 10 && mainType != 15) {
                return ChartValidator.getLocalizedMessage("ChartSupportsDateOnly", formula.getLocalizationResources());
            }
        }
        else if (currentStyle.equals(ContinuousAreaStyle.AREA_NUMBER) || currentStyle.equals(ContinuousBarStyle.BAR_NUMBER)
                || currentStyle.equals(ContinuousLineStyle.LINE_NUMBER)) {
            if (mainType != 6 && mainType != 7) {
                return ChartValidator.getLocalizedMessage("ChartSupportsNumberOnly", formula.getLocalizationResources());
            }
        }

        // An empty string, never null, signals success, so callers must test for emptiness.
        return "";
    }

    /**
     * @return Paint[] with the default paint sequence of the plots
     */
    public final static Paint[] getDefaultColorSequence() {
        // Returns the array held by AbstractPlot itself, not a copy, so writing into it changes
        // the sequence for every caller. The other sequence getters build a new array on each
        // call.
        return AbstractPlot.DEFAULT_PAINT_SEQUENCE;
    }

    /**
     * @return Paint[] with a black and white (grey scale) color sequence
     */
    public final static Paint[] getDefaultBlackAndWhiteColorSequence() {
        // Ten greys, not sorted by brightness: for example 10 is followed by 192 and then 128, so
        // neighbouring series stay apart. The last entry is white.
        return new Color[] {
                new Color(10, 10, 10),
                Color.lightGray,
                Color.gray,
                new Color(220, 220, 220),
                Color.darkGray,
                new Color(150, 150, 150),
                new Color(75, 75, 75),
                new Color(125, 125, 125),
                new Color(195, 195, 195),
                Color.white
        };
    }

    /**
     * @return Paint[] with the color sequence of the old charts
     */
    public final static Paint[] getOldChartColorSequence() {
        // Thirty colours; a series index past the end needs wrapping by the caller.
        return new Color[] {
                Color.blue,//RGB(0, 0, 255)
                Color.red,//RGB(255, 0, 0)
                Color.yellow,//RGB(255, 255, 0)
                Color.green,//RGB(0, 255, 0)
                Color.cyan,//RGB(0, 255, 255)
                Color.magenta,//RGB(255, 0, 255)
                new Color(128, 64, 0), // brown
                Color.lightGray,
                new Color(10, 200, 10), // darker green
                Color.orange,
                new Color(170, 80, 180), // purple mix
                new Color(180, 180, 80), // olive
                new Color(64, 128, 128),//RGB(64, 128, 128)
                new Color(220, 40, 90),
                new Color(10, 10, 10),
                Color.pink,
                new Color(128, 0, 128),
                new Color(50, 190, 200), // a more light blue
                Color.gray,
                Color.white,
                new Color(105, 150, 100), // a more light greenish brown
                new Color(10, 10, 200), // a more dark blue
                new Color(220, 220, 30),
                new Color(240, 15, 160),// RGB(240, 15, 160)
                new Color(0, 170, 255),
                new Color(250, 160, 10),
                new Color(255, 100, 0), // orange
                new Color(10, 250, 160),
                new Color(100, 170, 170),
                new Color(180, 90, 80)
        };
    }

    /**
     * @return Paint[] with red-gradient color sequence
     */
    public final static Paint[] getDefaultRedGradientColorSequence() {

        // Twenty steps with red rising by about 4 per entry, from 179 to 255, while green and blue
        // rise together from 58 to 85.
        return new Color[] {
                new Color(179, 58, 58),
                new Color(183, 59, 59),
                new Color(187, 60, 60),
                new Color(191, 62, 62),
                new Color(195, 63, 63),
                new Color(199, 65, 65),
                new Color(203, 66, 66),
                new Color(207, 67, 67),
                new Color(211, 69, 69),
                new Color(215, 70, 70),
                new Color(219, 72, 72),
                new Color(223, 73, 73),
                new Color(227, 75, 75),
                new Color(231, 76, 76),
                new Color(235, 77, 77),
                new Color(239, 79, 79),
                new Color(243, 80, 80),
                new Color(247, 82, 82),
                new Color(251, 83, 83),
                new Color(255, 85, 85)
        };
    }

    /**
     * @return Paint[] with a gradient color sequence of green shades
     */
    public final static Paint[] getDefaultBlueGradientColorSequence() {

        // The same twenty steps as the red sequence, with the green channel leading, from
        // (58,179,58) to (85,255,85).
        return new Color[] {
                new Color(58, 179, 58),
                new Color(59, 183, 59),
                new Color(60, 187, 60),
                new Color(62, 191, 62),
                new Color(63, 195, 63),
                new Color(65, 199, 65),
                new Color(66, 203, 66),
                new Color(67, 207, 67),
                new Color(69, 211, 69),
                new Color(70, 215, 70),
                new Color(72, 219, 72),
                new Color(73, 223, 73),
                new Color(75, 227, 75),
                new Color(76, 231, 76),
                new Color(77, 235, 77),
                new Color(79, 239, 79),
                new Color(80, 243, 80),
                new Color(82, 247, 82),
                new Color(83, 251, 83),
                new Color(85, 255, 85)
        };
    }

    /**
     * @return Paint[] with a gradient color sequence of blue shades
     */
    public final static Paint[] getDefaultGreenGradientColorSequence() {

        // The same twenty steps, with the blue channel leading, from (58,58,179) to (85,85,255).
        return new Color[] {
                new Color(58, 58, 179),
                new Color(59, 59, 183),
                new Color(60, 60, 187),
                new Color(62, 62, 191),
                new Color(63, 63, 195),
                new Color(65, 65, 199),
                new Color(66, 66, 203),
                new Color(67, 67, 207),
                new Color(69, 69, 211),
                new Color(70, 70, 215),
                new Color(72, 72, 219),
                new Color(73, 73, 223),
                new Color(75, 75, 227),
                new Color(76, 76, 231),
                new Color(77, 77, 235),
                new Color(79, 79, 239),
                new Color(80, 80, 243),
                new Color(82, 82, 247),
                new Color(83, 83, 251),
                new Color(85, 85, 255)
        };
    }

    /**
     * @return Paint[] with red-blue-green-gradient color sequence
     */
    public final static Paint[] getDefaultRBGGradientColorSequence() {
        // Sixteen entries. The dominant channel falls by about 24 per step while the next one
        // rises, for example red 179→154→130→106→82→58 as blue climbs to 179, ending near red
        // again.
        return new Color[] {
                new Color(179, 58, 58), //red
                new Color(154, 58, 82),

                new Color(130, 58, 106),
                new Color(106, 58, 130),

                new Color(82, 58, 154),
                new Color(58, 58, 179), //blue
                new Color(58, 82, 154),

                new Color(58, 106, 130),
                new Color(58, 130, 106),

                new Color(58, 154, 82),
                new Color(58, 179, 58), //green
                new Color(82, 154, 58),

                new Color(106, 130, 58),
                new Color(130, 106, 58),

                new Color(154, 82, 58)
        };
    }

    /**
     * @return Paint[] with fire-gradient color sequence
     */
    public final static Paint[] getDefaultFireGradientColorSequence() {
        // Thirty entries: red climbs by 22 per step from black to 154, then red and green rise
        // toward orange, green jumps in steps of 27 up to yellow, and blue then rises by 36 per
        // step up to white.
        return new Color[] {
                new Color(0, 0, 0),
                new Color(22, 0, 0),
                new Color(44, 0, 0),
                new Color(66, 0, 0),
                new Color(88, 0, 0),
                new Color(110, 0, 0),
                new Color(132, 0, 0),
                new Color(154, 0, 0),
                new Color(180, 0, 0),
                new Color(190, 8, 0),
                new Color(200, 16, 0),
                new Color(210, 24, 0),
                new Color(220, 32, 0),
                new Color(230, 40, 0),
                new Color(240, 48, 0),
                new Color(255, 60, 0),
                new Color(255, 87, 0),
                new Color(255, 114, 0),
                new Color(255, 141, 0),
                new Color(255, 168, 0),
                new Color(255, 195, 0),
                new Color(255, 222, 0),
                new Color(255, 255, 0),
                new Color(255, 255, 36),
                new Color(255, 255, 72),
                new Color(255, 255, 108),
                new Color(255, 255, 144),
                new Color(255, 255, 180),
                new Color(255, 255, 216),
                new Color(255, 255, 255)
        };
    }

    //a helper method for Localization
    public static String getMsg (String key, ResourceBundle validationResources) {
        return ChartValidator.getLocalizedMessage(key, validationResources);
    }
}
