package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This dataset allows to use a category group on the category axis and a second group which controls multiple series in
 * the chart. The categories and the series are represented by summary fields.
 * 
 * 
 */
public class TwoGroupsDataset extends AbstractDataset implements StandardDataset {

    /** The chart which owns this dataset. */
    private Chart2 chart;

    /** The group used for the category axis. */
    private Group categoryGroup;
    /** The group used for the series axis. */
    private Group seriesGroup;
    /** The data field. */
    private SummaryField dataField;

    /** The label provider for this dataset. */
    private LabelProvider provider = new TwoGroupsLabelProvider();

    /**
     * Constructor for the dataset.
     * 
     * @param _chart
     *            the chart which owns the dataset.
     */
    public TwoGroupsDataset( Chart2 _chart ) {
        // The owning chart is required, because group creation and reference updates are delegated
        // to it.
        if( _chart == null ) {
            throw ChartUtils.createNullParameterException( "chart" );
        }

        chart = _chart;
    }

    public Chart2 getChart() {
        return chart;
    }

    /**
     * Returns the category group.
     * 
     * @return the category group.
     */
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets the category group.
     * 
     * @param gr
     *            the category group.
     */
    public void setCategoryGroup( Field gr ) {
        categoryGroup = ChartUtils.createGroup( gr, chart );
        updateReferences();
    }

    /**
     * Removes the category group.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        updateReferences();
    }

    /**
     * Returns the series group.
     * 
     * @return the series group.
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }

    /**
     * Sets the series group.
     * 
     * @param gr
     *            the series group.
     */
    public void setSeriesGroup( Field gr ) {
        // The series group is also pushed into the data field, so the summary is computed for each
        // series value; a data field set later picks it up in setDataField.
        seriesGroup = ChartUtils.createGroup( gr, chart );

        if( dataField != null ) {
            dataField.setGroup( seriesGroup );
        }

        updateReferences();
    }

    /**
     * Removes the series group.
     */
    public void removeSeriesGroup() {
        seriesGroup = null;

        // The data field is detached from the removed group, so its summary is no longer split by
        // series.
        if( dataField != null ) {
            dataField.setGroup( null );
        }

        updateReferences();
    }

    /**
     * Returns the data field.
     * 
     * @return the data field.
     */
    public SummaryField getDataField() {
        return dataField;
    }

    /**
     * Returns the data field.
     * 
     * @param name
     *            the field name.
     * @return the data field <code>null</code> if not available.
     */
    public SummaryField getDataField( String name ) {
        if( name == null ) {
            throw ChartUtils.createNullParameterException( "name" );
        }

        // Returns the field only when its name matches exactly; a field that has no name never
        // matches.
        if( getDataField() != null && getDataField().getName() != null && getDataField().getName().equals( name ) ) {
            return getDataField();
        }

        return null;
    }

    public List getDataFields() {
        // The list always has length 1 and holds a null entry while no data field is set.
        return Arrays.asList( new SummaryField[] { dataField } );
    }

    /**
     * Sets the data field.
     * 
     * @param fldsInd
     * @param fld
     * @param sm
     */
    public void setDataField( int fldsInd, Field fld, Field sm, int summaryAtEachCategoryType ) {
        SummaryField sf = ChartUtils.createChartSummaryField( this,
                                                              fldsInd,
                                                              fld,
                                                              sm,
                                                              summaryAtEachCategoryType,
                                                              false );
        ChartUtils.initializeDefaultProperties( this, sf );
        // Binds the new summary to the current series group, which may be null, so setSeriesGroup
        // and setDataField can be called in either order.
        sf.setGroup( getSeriesGroup() );
        dataField = sf;
        updateReferences();
    }

    /**
     * Removes the data field.
     */
    public void removeDataField() {
        dataField = null;
        updateReferences();
    }

    public String verify( ChartStyle style ) {
        StringBuilder errorMessage = new StringBuilder();

        if( dataField == null ) {
            errorMessage.append( "Data field is null. " );
        }

        if( categoryGroup == null ) {
            // A space goes in before each group message, so a message that follows another is
            // separated by two spaces.
            errorMessage.append( ' ' );
            errorMessage.append( "Fist group is null. " );
        }

        if( seriesGroup == null ) {
            errorMessage.append( ' ' );
            errorMessage.append( "Second group is null. " );
        }

        return errorMessage.toString();
    }

    /**
     * Returns the dataset referenced objects.
     * 
     * @return the dataset referenced objects.
     */
    public List getReferencedObject() {
        List list = new ArrayList();

        if( getCategoryGroup() != null ) {
            list.add( getCategoryGroup() );
        }
        if( getSeriesGroup() != null ) {
            list.add( getSeriesGroup() );
        }
        if( getDataField() != null ) {
            list.add( getDataField() );
        }

        return list;
    }

    /**
     * Updates all the dataset's references.
     */
    public void updateReferences() {
        // The chart owns the references, so every setter ends here to refresh the chart's view of
        // this dataset.
        chart.updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    protected void saveGroups( PrintWriter writer, int idt ) {
        String baseInd = BaseUtils.getIndent( idt );
        idt++;
        // write the group part
        XMLUtilities.writeExpandedToken( writer, baseInd, "Groups", null, false );
        ChartXMLUtils.saveGroup( writer, idt, getCategoryGroup(), true );
        // The category group is written first with the flag true and the series group second with
        // the flag false; readGroup is expected to rely on this order.
        ChartXMLUtils.saveGroup( writer, idt, getSeriesGroup(), false );
        XMLUtilities.writeExpandedToken( writer, baseInd, "Groups", null, true );
    }

    /**
     * {@inheritDoc}
     */
    void readProperties( NodeList nodes ) {
        for( int j = 0; j < nodes.getLength(); j++ ) {
            if( nodes.item( j ) instanceof Element ) {
                Element e1 = (Element)nodes.item( j );
                // Fields and groups are read in document order, and every matching element is
                // processed.
                if( e1.getNodeName().equals( "Sums" ) ) { // summary
                                                          // fields
                    ChartXMLUtils.readField( e1, this, chart );
                }
                else if( e1.getNodeName().equals( "Groups" ) ) { // groups
                    ChartXMLUtils.readGroup( e1, this, chart );
                }
            }
        }
    }

    protected String getName() {
        return "TwoGroupsDataset";
    }

    public LabelProvider getLabelProvider() {
        return provider;
    }

    private class TwoGroupsLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex ) {
            String categoryLabel = null;
            if( getCategoryGroup() != null ) {
                categoryLabel = DChartUtilities.getFieldName( getCategoryGroup().getField() );
            }
            String groupLabel = null;
            if( getSeriesGroup() != null ) {
                groupLabel = DChartUtilities.getFieldName( getSeriesGroup().getField() );
            }
            String dataLabel = null;
            if( getDataField() != null ) {
                dataLabel = getDataField().getName();
            }
            return getLabel( labelIndex, categoryLabel, groupLabel, dataLabel, null );
        }

        /**
         * {@inheritDoc}
         */
        public String getLabel( int labelIndex, String categoryLabel, String groupLabel, String value, String value2 ) {
            // Null labels become non-null, so the length checks below can treat a missing part as
            // empty.
            categoryLabel = ChartUtils.getNonNullString( categoryLabel );
            groupLabel = ChartUtils.getNonNullString( groupLabel );
            value = ChartUtils.getNonNullString( value );

            switch( labelIndex ) {
                case 0:
                    // Case 0 builds the combined title only when all three parts are present;
                    // otherwise it falls through to case 3 and returns only the group label.
                    if( categoryLabel.length() > 0 && groupLabel.length() > 0 && value.length() > 0 ) {
                        return value
                               + " "
                               + ChartUtils.getMsg( "Title_Separator", getChart().getLocalizationResources() )
                               + " "
                               + categoryLabel
                               + " "
                               + ChartUtils.getMsg( "Group_Separator", getChart().getLocalizationResources() )
                               + " "
                               + groupLabel;
                    }
                    // Nobreak
                case 3:
                    return groupLabel;
                case 2:
                    return categoryLabel;
                case 4:
                    return value;
                default:
                    return "";
            }
        }

    };

}
