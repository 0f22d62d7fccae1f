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
 * Unlike the regular stock dataset, this dataset allows to use an arbitrary category group for the 
 * category axis. 
 *  
 */
public class StockOneGroupDataset extends StockForEachRecordDataset {
    /** The group to use for the category axis. */
    private Group categoryGroup;

    /**
     * Constructs a dataset using the given <code>Chart</code>.
     * 
     * @param chart the chart.
     */
    public StockOneGroupDataset( Chart2 chart ) {
        super( chart );
    }

    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Every existing stock summary is moved to the new group, so the summaries are computed for
     * each category rather than for each record.
     */
    public void setCategoryGroup( Field gr ) {
        categoryGroup = ChartUtils.createGroup( gr, getChart() );
        resetSummaryFields( categoryGroup );
    }

    public void removeCategoryGroup() {
        categoryGroup = null;
        resetSummaryFields( null );
    }

    /**
     * Assigns the group to all Open summary, High summary, Low summary and
     * Close summary fields (if not null).
     * 
     * @param grp
     *            may be <code>null</code>
     */
    protected void resetSummaryFields( Group grp ) {
        // Indices 0 to 3 are the four stock summaries (open, high, low, close); a slot left empty
        // is skipped, so the group can be set before the fields exist.
        for( int i = 0; i < 4; i++ ) {
            SummaryField f = getDataField( i );
            if( f != null )
                f.setGroup( grp );
        }
        // Runs even when no field changed, so the chart still learns that the category group
        // itself was replaced or removed.
        updateReferences();
    }

    public String verify( ChartStyle style ) {
        StringBuilder errorMessage = new StringBuilder();

        // The parent's messages come first, and the category group check is appended after them.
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
        // Extends the parent's list in place, so the parent must return a list that accepts add.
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
        // Only the category group is written, and it is written with the flag set to true.
        ChartXMLUtils.saveGroup( writer, idt, getCategoryGroup(), true );
        XMLUtilities.writeExpandedToken( writer, baseInd, "Groups", null, true );
    }

    /**
     * {@inheritDoc}
     */
    void readProperties( NodeList nodes ) {
        // The parent reads its own nodes first; this loop then reads only the first "Groups"
        // element and ignores any later ones.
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
        return "StockOneGroupDataset";
    }

}
