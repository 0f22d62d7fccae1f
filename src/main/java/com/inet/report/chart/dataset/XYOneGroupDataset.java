package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unlike the regular XY dataset, this dataset allows to use an arbitrary category group for the 
 * category axis. 
 *  
 */
public class XYOneGroupDataset extends XYForEachRecordDataset {

    /** The group to use for the category axis. */
    private Group categoryGroup;

    /**
     * Constructs a dataset using the given <code>Chart</code>.
     * 
     * @param chart the chart.
     */
    public XYOneGroupDataset( Chart2 chart ) {
        super( chart );
    }

    /**
     * Widens the parent's protected hook to public, so setDataField attaches new fields to this
     * group.
     */
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    public void setCategoryGroup( Field gr ) {
        categoryGroup = ChartUtils.createGroup( gr, getChart() );
        // Every existing X, Y and size field is regrouped here, because setDataField groups only
        // the fields it creates.
        resetSummaryFields( categoryGroup );
    }

    public void removeCategoryGroup() {
        categoryGroup = null;
        resetSummaryFields( null );
    }

    /**
     * Assigns the group to all summary fields (if not null).
     * 
     * @param grp may be <code>null</code>
     */
    private void resetSummaryFields( Group grp ) {
        // Covers all FIELDS_COUNT slots and skips empty ones.
        for( int i = 0; i < FIELDS_COUNT; i++ ) {
            SummaryField f = getDataField( i );
            if( f != null )
                f.setGroup( grp );
        }
        updateReferences();
    }

    public String verify( ChartStyle style ) {
        StringBuilder errorMessage = new StringBuilder();
        
        errorMessage.append( super.verify( style ) );
        
        if( categoryGroup == null ) {
            errorMessage.append( "Category group is null. " );
        }
        
        return errorMessage.toString();
    }

    /**
     * Returns the dataset referenced objects.
     * 
     * @return the dataset referenced objects.
     */
    public List getReferencedObject() {
        // Appends to the parent's list, so the parent must return a list that accepts add.
        List list = super.getReferencedObject();
        
        if( getCategoryGroup() != null ) {
            list.add( getCategoryGroup() );
        }
        
        return list;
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
        XMLUtilities.writeExpandedToken( writer, baseInd, "Groups", null, true );
    }

    /**
     * {@inheritDoc}
     */
    void readProperties( NodeList nodes ) {
        // Fields are read by the parent first; only the first "Groups" element is read here for
        // the category group.
        super.readProperties( nodes );

        for( int j = 0; j < nodes.getLength(); j++ ) {
            if( nodes.item( j ) instanceof Element ) {
                Element e1 = (Element)nodes.item( j );
                if( e1.getNodeName().equals( "Groups" ) ) {
                    ChartXMLUtils.readGroup( e1, this, getChart() );
                    return;
                }
            }
        }
    }

    protected String getName() {
        return "XYOneGroupDataset";
    }

}
