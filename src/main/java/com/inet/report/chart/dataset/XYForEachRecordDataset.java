package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.SummaryField;

import java.util.List;

public class XYForEachRecordDataset extends XYForAllRecordsDataset {
    /** The label provider for this dataset. */
    private LabelProvider provider = new XYForEachRecordLabelProvider();

    /** The field that names each record, can be null. */
    private Field labelField;

    /**
     * Constructor for the dataset.
     * 
     * @param _chart
     *            the chart which owns this dataset.
     */
    public XYForEachRecordDataset( Chart2 _chart ) {
        super( _chart );
    }

    protected String getName() {
        return "XYForEachRecordDataset";
    }

    /**
     * Returns the field that names each record (point) of the chart.
     *
     * @return the label field, null if none is set
     */
    public Field getLabelField() {
        return labelField;
    }

    /**
     * Sets the field that names each record (point) of the chart.
     *
     * @param field the label field, null for none
     */
    public void setLabelField( Field field ) {
        labelField = field;
        updateReferences();
    }

    /**
     * Returns the referenced objects, including the label field if one is set.
     *
     * @return the referenced objects
     */
    public List getReferencedObject() {
        List result = super.getReferencedObject();
        if( labelField != null ) {
            result.add( labelField );
        }
        return result;
    }

    public LabelProvider getLabelProvider() {
        return provider;
    }

    private class XYForEachRecordLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex ) {
            String xLabel = "";
            SummaryField xField = getXField();
            if( xField != null ) {
                xLabel = xField.getName();
            }
            String yLabel = "";
            SummaryField yField = getYField();
            if( yField != null ) {
                yLabel = yField.getName();
            }
            String sizeLabel = "";
            if( getSizeField() != null ) {
                sizeLabel = getSizeField().getName();
            }
            // Only three of the slots are filled: the Y label goes in the value position and the
            // size label in the last one.
            return getLabel( labelIndex, xLabel, null, yLabel, sizeLabel );
        }

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex, String xLabel, String unused, String yLabel, String sizeLabel ) {
            xLabel = ChartUtils.getNonNullString( xLabel );
            yLabel = ChartUtils.getNonNullString( yLabel );
            sizeLabel = ChartUtils.getNonNullString( sizeLabel );

            // Index 2 is the X axis, index 4 the Y axis and index 1 the size; any other index
            // gives an empty string.
            switch( labelIndex ) {
                case 2:
                    return xLabel;
                case 4:
                    return yLabel;
                case 1:
                    return sizeLabel;
                default:
                    return "";
            }
        }

    }

}
