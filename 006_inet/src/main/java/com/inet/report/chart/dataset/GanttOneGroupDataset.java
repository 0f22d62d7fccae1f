package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartFormatUtils;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dataset for gantt charts where each category is connected to certain records and a certain field can be used as category.
 *
 *
 * <p><img src="doc-files/GanttOneGroupDataset.png"></p>
 *
 */
@PublicApi
public class GanttOneGroupDataset extends GanttForEachRecordDataset {

    /**
     * Holds a reference to the category of this dataset. Can be <code>null</code>.
     */
    private Group categoryGroup;

    /**
     * Creates a new instance of GanttOneGroupDataset.
     *
     * @param this_ the calling context.
     */
    public GanttOneGroupDataset( Chart2 this_ ) {
        super( this_ );
    }

    /**
     * Return the category group field of this dataset.<br>
     * This can be <code>null</code>.
     *
     * @return the category group field
     */
    @Override
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Set the category field.
     *
     * @param f the new category field.
     */
    public void setCategoryGroup( Field f ) {
        // The new group is applied at once to every set slot.
        this.categoryGroup = ArgumentErrors2.createGroup( f, getChart() );
        applyGroup( categoryGroup, true );
    }

    /**
     * Remove the category group.
     */
    public void removeCategoryGroup() {
        this.categoryGroup = null;
        // Clearing the category also clears the group on the fields.
        applyGroup( null, true );
    }

    /**
     * Applies the given group to the data fields of this dataset.
     *
     * @param group the group to apply to the data fields
     * @param outerMost whether the group is the category group
     */
    protected void applyGroup( Group group, boolean outerMost ) {
        // The series group (outerMost false) is always applied. The category group is applied
        // except on GanttTwoGroupsDataset, so setting a category there does not overwrite the
        // fields' series group.
        if( !outerMost || ( !( this instanceof GanttTwoGroupsDataset ) ) ) {
            for( int i = 0; i < 3; i++ ) {
                SummaryField f = getDataField( i );
                if( f != null ) {
                    f.setGroup( group );
                }
            }
        }
        // References are refreshed even when no field was changed.
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify( ChartStyle chartStyle ) {
        StringBuilder verifyFailureMsgB = new StringBuilder();

        // The superclass messages come first, so the combined text lists start/end problems before
        // group problems.
        verifyFailureMsgB.append( super.verify( chartStyle ) );

        if( this.categoryGroup == null ) {
            verifyFailureMsgB.append( "Category group is null. " );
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

        // The superclass list is fresh, so appending to it is local.
        if( this.getCategoryGroup() != null ) {
            referencedFields.add( this.getCategoryGroup() );
        }
        return referencedFields;
    }

    // methods for xml saving

    @Override
    protected void saveGroups( PrintWriter p, int offset ) {
        String indent = BaseUtils.getIndent( offset++ );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, false );

        // Called even when the category group is null.
        ChartXmlUtils.saveGroup( p, offset, getCategoryGroup(), true );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, true );
    }

    /**
     * See {@link AbstractDataset#loadFromNodes(NodeList)}.
     *
     * @param list NodeList with the fields
     */
    @Override
    void loadFromNodes( NodeList list ) {
        super.loadFromNodes( list );

        // Only the first Groups element is read, after the data fields.
        for( int i = 0, size = list.getLength(); i < size; i++ ) {
            if( list.item( i ) instanceof Element ) {
                Element e = ( Element ) list.item( i );
                String nodeName = e.getNodeName();
                if( nodeName.equals( "Groups" ) ) {
                    ChartXmlUtils.readGroups( e, this, getChart() );
                    break;
                }
            }
        }
    }

    @Override
    protected String getName() {
        return "GanttOneGroupDataset"; //$NON-NLS-1$
    }
}
