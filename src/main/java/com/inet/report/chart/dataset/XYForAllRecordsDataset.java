package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.XYStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * This dataset shows summaries for the whole report and ignores any group.
 * 
 * 
 */
public class XYForAllRecordsDataset extends AbstractDataset implements XYDataset {
    /** The chart which owns this dataset. */
    private Chart2 chart;
    /** The data fields. */
    private final SummaryField[] dataFields;
    /** The label provider for this dataset. */
    private LabelProvider provider;
    /** The number of saved data field for bubble. */
    protected static final int FIELDS_COUNT = 3;

    /** The index in the array for the X-Field. */
    private static final int X_FIELD = 0;
    /** The index in the array for the Y-Field. */
    private static final int Y_FIELD = 1;
    /** The index in the array for the Size-Field. */
    private static final int SIZE_FIELD = 2;

    /**
     * Constructor for the dataset.
     * 
     * @param _chart
     *            the chart which owns this dataset.
     */
    public XYForAllRecordsDataset( Chart2 _chart ) {
        // The provider is created before the null check, so an instance of this class always has a
        // provider.
        provider = new XYForAllRecordsLabelProvider();

        if( _chart == null ) {
            throw ChartUtils.createNullParameterException( "chart" );
        }

        chart = _chart;
        // One slot for each of X, Y and size, indexed by X_FIELD, Y_FIELD and SIZE_FIELD; slots
        // start as null until set.
        dataFields = new SummaryField[FIELDS_COUNT];
    }

    /**
     * {@inheritDoc}
     */
    public Chart2 getChart() {
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getDataField( String name ) {
        if( name == null ) {
            throw ChartUtils.createNullParameterException( "name" );
        }

        for( int i = 0; i < FIELDS_COUNT; i++ ) {
            if( getDataField( i ) != null && getDataField( i ).getName() != null
                && getDataField( i ).getName().equals( name ) ) {
                return getDataField( i );
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getDataFields() {
        // The list is a fixed-size view backed by the array, so null entries appear for unset
        // fields and later changes to the array show through.
        return Arrays.asList( dataFields );
    }

    /**
     * Returns the category group. The default implementation always returns <code>null</code>.
     * 
     * This method is overridden e.g. by the XYOneGroupDataset
     * 
     * @return the category group.
     */
    protected Group getCategoryGroup() {
        // Returns null here, so fields created by this class are not grouped and summarize the
        // whole report; a subclass that returns a group makes new fields use that group.
        return null;
    }

    /**
     * Returns the size field. This field is only for the bubble chart necessary.
     * 
     * @return the size field.
     */
    public SummaryField getSizeField() {
        return getDataField( SIZE_FIELD );
    }

    /**
     * Sets the size field for the bubble chart.
     * 
     * @param fldsInd
     * @param fld
     * @param sm
     */
    public void setSizeField( int fldsInd, Field fld, Field sm, int summaryAtEachCategoryType ) {
        setDataField( SIZE_FIELD, fldsInd, fld, sm, summaryAtEachCategoryType );
    }

    /**
     * Returns the X field.
     * 
     * @return the X field.
     */
    public SummaryField getXField() {
        return getDataField( X_FIELD );
    }

    /**
     * Sets the X field.
     * 
     * @param fldsInd
     * @param fld
     * @param sm
     */
    public void setXField( int fldsInd, Field fld, Field sm, int summaryAtEachCategoryType ) {
        setDataField( X_FIELD, fldsInd, fld, sm, summaryAtEachCategoryType );
    }

    /**
     * Returns the Y field.
     * 
     * @return the Y field.
     */
    public SummaryField getYField() {
        return getDataField( Y_FIELD );
    }

    /**
     * Sets the Y field.
     * 
     * @param fldsInd
     * @param fld
     * @param sm
     */
    public void setYField( int fldsInd, Field fld, Field sm, int summaryAtEachCategoryType ) {
        setDataField( Y_FIELD, fldsInd, fld, sm, summaryAtEachCategoryType );
    }

    /**
     * Sets the X, Y, size field for the dataset.
     * 
     * @param pos
     *            the data field index.
     * @param fldsInd
     * @param fld
     * @param sm
     */
    private void setDataField( int pos, int fldsInd, Field fld, Field sm, int summaryAtEachCategoryType ) {
        Field ptcp = null;
        SummaryField sf = ChartUtils.createChartSummaryField( this,
                                                              fldsInd,
                                                              fld,
                                                              sm,
                                                              summaryAtEachCategoryType,
                                                              false );
        ChartUtils.initializeDefaultProperties( this, sf );
        // The field takes whatever category group the current class reports at creation time; a
        // later group change must regroup the fields itself.
        sf.setGroup( getCategoryGroup() );
        // Replaces any field already in that slot without detaching the old one.
        dataFields[pos] = sf;
        updateReferences();
    }

    /**
     * Returns the data field for the given index.
     * 
     * @param index
     *            the index.
     * @return the data field for the given index.
     */
    protected SummaryField getDataField( int index ) {
        // There is no bounds check, so an index outside 0 to FIELDS_COUNT - 1 throws
        // ArrayIndexOutOfBoundsException.
        return dataFields[index];
    }

    public String verify( ChartStyle style ) {
        StringBuilder errorMessage = new StringBuilder();

        if( getDataField( X_FIELD ) == null ) {
            errorMessage.append( "X field is null. " );
        }
        if( getDataField( Y_FIELD ) == null ) {
            errorMessage.append( "Y field is null. " );
        }

        // The size field is required only for the bubble style; the style must not be null,
        // because equals is called on it.
        if( style.equals( XYStyle.BUBBLE ) && getDataField( SIZE_FIELD ) == null ) {
            errorMessage.append( "Size field is null. " );
        }

        return errorMessage.toString();
    }

    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }

    private class XYForAllRecordsLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex ) {
            switch( labelIndex ) {
                case 0:
                    return ChartUtils.getMsg( "ShowingGrandTotals", getChart().getLocalizationResources() );
                default:
                    return "";
            }
        }

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex, String string, String string1, String string2, String string3 ) {
            // All indices are delegated to the single-argument form, so the passed labels are
            // ignored and only index 0 returns text.
            switch( labelIndex ) {
                default:
                    return getLabel( labelIndex );
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public void updateReferences() {
        chart.updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    void readProperties( NodeList nodes ) {
        DatasetUtilities.readProperties( nodes, this, chart );
    }

    protected String getName() {
        return "XYForAllRecordsDataset";
    }

}
