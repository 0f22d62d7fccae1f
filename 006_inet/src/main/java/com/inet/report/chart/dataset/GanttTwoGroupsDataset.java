package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.chart.ChartFormatUtils;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Dataset for gantt charts where each category is connected to certain records and a certain second field can be used as category.
 *
 * <p><img src="doc-files/GanttTwoGroupsDataset.png"></p>
 *
 */
@PublicApi
public class GanttTwoGroupsDataset extends GanttOneGroupDataset {

    /**
     * Holds a reference to the series of this dataset. Can be <code>null</code>.
     */
    private Group seriesGroup;

    /**
     * Creates a new instance of GanttTwoGroupsDataset.
     *
     * @param this_ the calling context.
     */
    public GanttTwoGroupsDataset( Chart2 this_ ) {
        super( this_ );
    }

    /**
     * Return the series group field of this dataset.<br>
     * This can be <code>null</code>.
     *
     * @return the series group field
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }

    /**
     * Set the series field.
     *
     * @param f the new series field.
     */
    public void setSeriesGroup( Field f ) {
        this.seriesGroup = ArgumentErrors2.createGroup( f, getChart() );
        // Passing false means the series group is applied to all three slots, replacing whatever
        // group they held.
        applyGroup( seriesGroup, false );
    }

    /**
     * Remove the series group.
     */
    public void removeSeriesGroup() {
        this.seriesGroup = null;
        // The fields' group becomes null, not the category group.
        applyGroup( null, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify( ChartStyle chartStyle ) {

        StringBuilder verifyFailureMsgB = new StringBuilder();

        verifyFailureMsgB.append( super.verify( chartStyle ) );

        // Both groups are required, so an empty result needs start, end, category and series.
        if( this.seriesGroup == null ) {
            verifyFailureMsgB.append( "Series group is null. " );
        }
        return verifyFailureMsgB.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject() {

        // get fields of super class
        List referencedFields = super.getReferencedObject();

        if( this.getSeriesGroup() != null ) {
            referencedFields.add( this.getSeriesGroup() );
        }
        return referencedFields;
    }

    /**
     * See {@link AbstractDataset#saveGroups(PrintWriter, int)}.
     */
    @Override
    protected void saveGroups( PrintWriter p, int offset ) {
        String indent = BaseUtils.getIndent( offset++ );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, false );

        // The category is written first and flagged true, then the series flagged false; the
        // inherited loadFromNodes reads this Groups element back.
        ChartXmlUtils.saveGroup( p, offset, getCategoryGroup(), true );
        ChartXmlUtils.saveGroup( p, offset, getSeriesGroup(), false );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, true );
    }

    @Override
    protected String getName() {
        return "GanttTwoGroupsDataset"; //$NON-NLS-1$
    }
}
