package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset, which consists of summary fields and a context which applies all data records.
 *
 * <p><img src="doc-files/ForEachRecordDataset.png"></p>
 *
 */
@PublicApi
public class ForAllRecordsDataset extends AbstractDataset implements PieDataset, StandardDataset {

    /**
     * The list of data fields for this dataset.
     */
    private ArrayList<SummaryField> dataFields;

    /**
     * The context object for his object.
     */
    private final Chart2 chart;

    /**
     * Subclasses declare their own provider field and override getLabelProvider; they do not
     * replace this one.
     */
    private LabelProvider labelProvider = new GrandTotalsLabelProvider();

    /**
     * Creates a new instance of ForAllRecordsDataset.
     *
     * @param chart the calling context.
     */
    public ForAllRecordsDataset( Chart2 chart ) {
        // The chart is required because reference updates and label lookups go through it.
        if( chart == null ) {
            throw ArgumentErrors2.argumentNull( "chart" ); //$NON-NLS-1$
        }
        this.chart = chart;
        dataFields = new ArrayList<>();
    }

    /**
     * Return the context of this object
     *
     * @return the context for this object
     */
    @Override
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Adds a data field to this dataset.
     *
     * @param operation the summary function to use on the field
     * @param source the field to operate on
     * @param windowedField the second field of the summary function
     * @param parameter the parameter of the summary function
     * @return <code>true</code> if successful
     */
    public boolean addDataField( int operation, Field source, Field windowedField, int parameter ) {
        // The summary is created and checked before it is added. The chart's references are
        // refreshed after every change.
        SummaryField summary = ArgumentErrors2.createSummaryField( this, operation, source, windowedField, parameter, false );
        ArgumentErrors2.checkSummaryField( this, summary );
        boolean result = dataFields.add( summary );
        updateReferences();
        return result;
    }

    /**
     * Returns the data field specified by the given index.
     *
     * @param index the index of the field to return
     * @return the field at the selected index
     */
    public SummaryField getDataField( int index ) {
        return ( SummaryField ) dataFields.get( index );
    }

    @Override
    public SummaryField getDataField( String name ) {
        // Returns the first field with this exact name. Fields without a name are skipped, and
        // null is returned when nothing matches.
        if( name == null ) {
            throw ArgumentErrors2.argumentNull( "name" );
        }
        for( int i = 0; i < getDataFieldsCount(); i++ ) {
            if( getDataField( i ).getName() != null && getDataField( i ).getName().equals( name ) ) {
                return getDataField( i );
            }
        }
        return null;
    }

    @Override
    public List getDataFields() {
        // Returns the live list. Changes made through it do not trigger updateReferences.
        return dataFields;
    }

    /**
     * Removes the selected data field.
     *
     * @param index the index of the field to remove
     */
    public void removeDataField( int index ) {
        // Later fields shift down one index. An index out of range throws
        // IndexOutOfBoundsException.
        dataFields.remove( index );
        updateReferences();
    }

    /**
     * Removes all data fields from this dataset.
     */
    public void removeAllDataFields() {
        // Removes from the front one at a time, so references are refreshed once per removed
        // field.
        while( getDataFieldsCount() > 0 ) {
            removeDataField( 0 );
        }
    }

    /**
     * Returns the number of data fields.
     *
     * @return the number of data fields associated with this dataset
     */
    public int getDataFieldsCount() {
        return dataFields.size();
    }

    /**
     * Returns the category group; this dataset has none.
     *
     * @return always <code>null</code>
     */
    protected Group getCategoryGroup() {
        return null;
    } // getCategoryGroup()

    /**
     * Implements the verifiable interface.
     *
     * @param chartStyle the calling style plotter.
     * @return String an empty string or a detailed message about the verification failure.
     */
    @Override
    public String verify( ChartStyle chartStyle ) {
        StringBuilder verifyFailureMsgB = new StringBuilder();

        // An empty result means the dataset is valid. Messages end with a space so that subclasses
        // can append theirs.
        if( dataFields.isEmpty() ) {
            verifyFailureMsgB.append( "Data fields list is empty. " );
        }
        return verifyFailureMsgB.toString();
    }

    /**
     * Implements the AbstractDataset interface.
     */
    @Override
    public void updateReferences() {
        chart.updateReferences();
    }

    /**
     * Initialize the dataset from the node list.
     *
     * @param list The NodeList with dataset information.
     */
    @Override
    void loadFromNodes( NodeList list ) {
        DatasetXmlLoader.readDataFields( list, this, chart );
    }

    @Override
    protected String getName() {
        return "ForAllRecordsDataset";
    }

    /**
     * @return a new or static labelprovider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /** provide title for grand totals */
    private class GrandTotalsLabelProvider implements LabelProvider {
        /**
         * getLabel with invalid parameters
         */
        @Override
        public String getLabel( int type ) {
            switch( type ) {
                // Only the title (type 0) has text; every other label type is empty.
                case 0 : // title
                    return ArgumentErrors2.getMsg( "ShowingGrandTotals", getChart().getLocalizationResources() );
                default :
                    return ""; //$NON-NLS-1$
            }
        }

        /**
         * Returns the title
         */
        @Override
        public String getLabel( int type, String dimensionZ, String dimensionX, String dimensionY, String categoryName ) {
            // The dimension arguments are ignored, and the fixed grand-totals texts are used.
            return getLabel( type );
        }
    }
}
