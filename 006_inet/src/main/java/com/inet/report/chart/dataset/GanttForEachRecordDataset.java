package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for gantt charts where each category is connected to certain records.
 *
 */
@PublicApi
public class GanttForEachRecordDataset extends AbstractDataset implements GanttDataset {

    /**
     * The list of data fields for this dataset.
     */
    private final SummaryField[] dataFields;

    /**
     * The context object for his object.
     */
    private Chart2 chart;

    /**
     * Created once per dataset and bound to this instance's chart.
     */
    private final LabelProvider labelProvider = new GanttLabelProvider();

    /**
     * Creates a new instance of GanttForEachRecordDataset
     *
     * @param chart the calling context.
     */
    public GanttForEachRecordDataset( Chart2 chart ) {
        if( chart == null )
            throw ArgumentErrors2.argumentNull( "chart" );
        this.chart = chart;
        // There are always three slots: 0 start, 1 end, 2 progress. Unset slots stay null.
        dataFields = new SummaryField[3];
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
     * Returns the category group; this dataset has none.
     *
     * @return always <code>null</code>
     */
    protected Group getCategoryGroup() {
        return null;
    }

    /**
     * Returns the data field with the given name.
     *
     * @param name the name of the field to return
     */
    @Override
    public SummaryField getDataField( String name ) {
        if( name == null ) {
            throw ArgumentErrors2.argumentNull( "name" );
        }
        // Always scans all three slots and skips the ones that are unset or unnamed.
        for( int i = 0; i < 3; i++ ) {
            if( getDataField( i ) != null && getDataField( i ).getName() != null && getDataField( i ).getName().equals( name ) ) {
                return getDataField( i );
            }
        }
        return null;
    }

    @Override
    public List getDataFields() {
        // A fixed-size view backed by the array. Null slots are included, and add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList( dataFields );
    }

    @Override
    public SummaryField getStartField() {
        return getDataField( 0 );
    }

    @Override
    public void setStartField( int method, Field startValues, Field group, int groupVal ) {
        setDataField( 0, method, startValues, group, groupVal );
    }

    @Override
    public SummaryField getEndField() {
        return getDataField( 1 );
    }

    @Override
    public void setEndField( int method, Field endValues, Field group, int groupVal ) {
        setDataField( 1, method, endValues, group, groupVal );
    }

    @Override
    public SummaryField getProgressField() {
        return getDataField( 2 );
    }

    @Override
    public void setProgressField( int method, Field progressValues, Field group, int groupVal ) {
        setDataField( 2, method, progressValues, group, groupVal );
    }

    /**
     * Sets the field to use.
     *
     * @param pos determines whether the start or end field is set. 0 sets start field, 1 end field and 2 the progress field.
     * @param operation the operation to apply to the field.
     * @param source the source field.
     * @param field the field.
     * @param parameter the parameter.
     */
    private void setDataField( int pos, int operation, Field source, Field field, int parameter ) {
        SummaryField summaryField;
        // The progress slot passes false as the last flag to createSummaryField, while the start
        // and end slots pass true.
        if( pos == 2 ) {
            summaryField = ArgumentErrors2.createSummaryField( this, operation, source, field, parameter, false );
        } else {
            summaryField = ArgumentErrors2.createSummaryField( this, operation, source, field, parameter, true );
        }
        ArgumentErrors2.checkSummaryField( this, summaryField );
        // apply the current category group, or the series group of a two-groups dataset
        summaryField.setGroup( this instanceof GanttTwoGroupsDataset ? ( (GanttTwoGroupsDataset)this ).getSeriesGroup() : getCategoryGroup() );
        // Replaces any earlier field in the same slot.
        dataFields[pos] = summaryField;
        updateReferences();
    }

    /**
     * Returns the data field specified by the given index.
     *
     * @param index the index of the field to return
     * @return the field at the specified index
     */
    protected SummaryField getDataField( int index ) {
        // Only indices 0 to 2 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return dataFields[index];
    }

    /**
     * Verifies the dataset.
     *
     * @param chartStyle the chart style.
     * @return an empty message if verifies is successful.
     */
    @Override
    public String verify( ChartStyle chartStyle ) {
        StringBuilder verifyFailureMsgB = new StringBuilder();

        // Only start and end are required; the progress field is optional.
        if( getDataField( 0 ) == null ) {
            verifyFailureMsgB.append( "Start field is null. " );
        }

        if( getDataField( 1 ) == null ) {
            verifyFailureMsgB.append( "End field is null. " );
        }
        return verifyFailureMsgB.toString();
    }

    /**
     * @return a new or static labelprovider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * Updates the references of the chart.
     */
    @Override
    public void updateReferences() {
        chart.updateReferences();
    }

    @Override
    void loadFromNodes( NodeList list ) {
        DatasetXmlLoader.readDataFields( list, this, chart );
    }

    @Override
    protected String getName() {
        return "GanttForEachRecordDataset"; //$NON-NLS-1$
    }

    private class GanttLabelProvider implements LabelProvider {

        /**
         * getLabel with invalid parameters
         * @param type
         */
        @Override
        public String getLabel( int type ) {
            switch( type ) {
                case 0 : // title
                    return ArgumentErrors2.getMsg( "GanttChart", getChart().getLocalizationResources() );
                default :
                    return ""; //$NON-NLS-1$
            }
        }

        /**
         * Returns the title
         * @param type
         * @param dimensionZ
         * @param dimensionX
         * @param dimensionY
         * @param categoryName
         */
        @Override
        public String getLabel( int type, String dimensionZ, String dimensionX, String dimensionY, String categoryName ) {
            // The dimension arguments are ignored; the title is always the Gantt chart text.
            return getLabel( type );
        }
    }
}
