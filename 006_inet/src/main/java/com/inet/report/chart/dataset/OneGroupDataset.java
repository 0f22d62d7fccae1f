package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DChartUtilities;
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
 * Dataset which consists of summary fields and and a grouping which applies to all of these summary fields.<br>
 * This class implements the PieDataset interface, since one category is required.
 *
 * <p><img src="doc-files/OneGroupDataset.png"></p>
 *
 */
@PublicApi
public class OneGroupDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {

    /**
     * Holds a reference to the category of this dataset.
     */
    private Group m_categoryGroup;

    /**
     * Shadows the superclass provider. getLabelProvider below returns this one.
     */
    private final LabelProvider labelProvider = new CategoryLabelProvider();

    /**
     * Creates a new instance of OneGroupDataset.
     *
     * @param this_ the calling context.
     */
    public OneGroupDataset( Chart2 this_ ) {
        super( this_ );
    }

    // Getter Setter, Adder, Remover

    /**
     * Return the category group field of this dataset.
     *
     * @return the category group field
     */
    @Override
    public Group getCategoryGroup() {
        return m_categoryGroup;
    }

    /**
     * Set the category field.
     *
     * @param g the new category field.
     */
    public void setCategoryGroup( Field g ) {
        this.m_categoryGroup = ArgumentErrors2.createGroup( g, getChart() );
        // Only fields present at this moment are updated here.
        applyCategoryGroup( m_categoryGroup );
    }

    /**
     * Applies the category group to all summary fields.
     *
     * @param group the group to apply to the datafields
     */
    private void applyCategoryGroup( Group group ) {

        // Every data field receives the same group.
        for( int i = 0; i < getDataFieldsCount(); i++ ) {
            SummaryField f = getDataField( i );
            if( f != null ) {
                f.setGroup( group );
            }
        }
        updateReferences();
    }

    /**
     * Removes the category.
     */
    public void removeCategoryGroup() {
        m_categoryGroup = null;
        // Clearing the category also sets the group of every data field to null.
        applyCategoryGroup( null );
    }

    @Override
    public String verify( ChartStyle chartStyle ) {

        StringBuilder verifyFailureMsgB = new StringBuilder();

        verifyFailureMsgB.append( super.verify( chartStyle ) );

        // Adds to the superclass message, which already reports an empty field list.
        if( this.m_categoryGroup == null ) {
            verifyFailureMsgB.append( "Category group is null. " );
        }
        return verifyFailureMsgB.toString();
    }

    /**
     * Implements the AbstractDataset interface.
     *
     * @return the referenced objects
     */
    @Override
    public List getReferencedObject() {

        // get fields of super class
        List referencedFields = super.getReferencedObject();

        // The superclass list is fresh, so adding the group here is local.
        if( this.getCategoryGroup() != null ) {
            referencedFields.add( this.getCategoryGroup() );
        }
        return referencedFields;
    }

    // methods for xml saving

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveGroups( PrintWriter p, int offset ) {
        String indent = BaseUtils.getIndent( offset++ );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, false );

        // Called even when the category group is null.
        ChartXmlUtils.saveGroup( p, offset, getCategoryGroup(), true );

        ChartFormatUtils.writeTag( p, indent, "Groups", null, true );
    }

    // methods for xml retrieving

    /**
     * {@inheritDoc}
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
        return "OneGroupDataset"; //$NON-NLS-1$
    }

    /**
     * @return a new or static labelprovider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class CategoryLabelProvider implements LabelProvider {

        /**
         * getLabel with invalid parameters
         * @param type
         */
        @Override
        public String getLabel( int type ) {
            // Labels are only derived with exactly one data field; otherwise every label is empty.
            if( getDataFieldsCount() != 1 )
                return "";
            String categoryName = null;
            if( getCategoryGroup() != null ) {
                // The category's field name is passed as dimensionZ, the slot that the overload
                // below reads as the category.
                categoryName = DChartUtilities.getFieldName( getCategoryGroup().getField() );
            }
            String yName = null;
            if( getDataFieldsCount() > 0 ) {
                yName = getDataField( 0 ).getName();
            }
            return getLabel( type, categoryName, null, yName, null );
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
            String yName = ArgumentErrors2.emptyIfNull( dimensionY );
            // dimensionZ serves as the category name; dimensionX and categoryName are ignored.
            String cyName = ArgumentErrors2.emptyIfNull( dimensionZ );
            switch( type ) {
                case 0 : // title
                    // The title needs both names, for example "Amount <separator> Region"; if
                    // either is empty, the title is empty.
                    if( cyName.length() > 0 && yName.length() > 0 ) {
                        return yName + " " + ArgumentErrors2.getMsg( "Title_Separator", getChart().getLocalizationResources() ) + " "
                                + cyName;
                    }
                    return "";
                // Type 2 is the category name and type 4 the y name; either may be empty.
                case 2 : // x axis label
                    return cyName;
                case 4 : // y axis label
                    return yName;
                default :
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
