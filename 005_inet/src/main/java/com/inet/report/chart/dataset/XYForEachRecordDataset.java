package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.SummaryField;

/**
 * Dataset for xy plots. This dataset type produce a XYSeries for each record.
 */
@PublicApi
public class XYForEachRecordDataset extends XYForAllRecordsDataset {

    /**
     * Shadows the parent's provider so this dataset reports per-record labels.
     */
    private LabelProvider labelProvider;

    /**
     * Constructor.
     *
     * @param chart - chart with which this dataset is associated
     */
    public XYForEachRecordDataset(Chart2 chart) {
        super(chart);
        labelProvider = new XYLabelProvider();
    }

    /**
     * Returns xml tag name
     */
    @Override
    protected String getName() {
        return "XYForEachRecordDataset"; //$NON-NLS-1$	
    }

    /**
     * Returns label provider that can generate dataset description.
     *
     * @return label provider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class XYLabelProvider implements LabelProvider {

        /**
         * Generates dataset description default text.
         *
         * @see LabelProvider#getLabel
         */
        @Override
        public String getLabel(int lang) {
            // Missing fields start as empty strings; a field with a null name is turned back into
            // empty by formatLabel.
            String categoryName = ""; //$NON-NLS-1$
            SummaryField xField = getXField();
            if (xField != null) {
                categoryName = xField.getName();
            }
            String seriesName = ""; //$NON-NLS-1$
            SummaryField yField = getYField();
            if (yField != null) {
                seriesName = yField.getName();
            }

            String sizeField = ""; //$NON-NLS-1$
            if (getSizeField() != null) {
                sizeField = getSizeField().getName();
            }
            // The Y field name goes into the fourth argument, so kind 4 returns it; the third
            // argument is passed as null and never read.
            return formatLabel(lang, categoryName, null, seriesName, sizeField);
        }

        public String formatLabel(int lang, String categoryName, String reserved, String seriesName, String sizeField) {
            categoryName = ChartUtils.nullToEmpty(categoryName);
            seriesName = ChartUtils.nullToEmpty(seriesName);
            sizeField = ChartUtils.nullToEmpty(sizeField);
            // Kind 2 gives the X name, kind 4 the Y name and kind 1 the size name; kind 0 and
            // others give an empty string.
            switch (lang) {
                case 2:
                    return categoryName;
                case 4:
                    return seriesName;
                case 1:
                    return sizeField;
                default:
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
