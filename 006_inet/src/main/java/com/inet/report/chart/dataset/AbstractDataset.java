package com.inet.report.chart.dataset;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartFormatUtils;
import com.inet.report.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Abstract dataset.
 *
 */
@InternalApi
public abstract class AbstractDataset {

    /**
     * Load from nodes.
     *
     * @param list the list
     */
    abstract void loadFromNodes( NodeList list );

    /**
     * Gets the name.
     *
     * @return the name
     */
    abstract String getName();

    /**
     * Used by descendants to save their groups.
     *
     * @param p the p
     * @param offset the offset
     */
    protected void saveGroups( PrintWriter p, int offset ) {
        // default implementation
    }

    /**
     * Returns a list of all the objects referenced by the chart. E.g., fields, summaries.
     *
     * @return the referenced objects
     */
    public List<SummaryField> getReferencedObject() {
        // Every concrete dataset is cast to BaseDataset. Null entries are dropped, and unset Gantt
        // slots are null. The result is a new list, so subclasses can append to it without
        // touching the stored fields.
        List fields = ( ( BaseDataset ) this ).getDataFields();
        List res = new ArrayList<>();
        Iterator it = fields.iterator();
        while( it.hasNext() ) {
            SummaryField f = ( SummaryField ) it.next();
            if( f != null ) {
                res.add( f );
            }
        }
        return res;
    }

    /**
     * Save the dataset
     * 
     * @param p the writer to write on
     */
    protected void saveProperties( PrintWriter p, int offset ) {
        // The Dataset tag uses the current indent, and its children are one level deeper. For
        // example, offset 2 puts Dataset at depth 2 and Sums at depth 3.
        String indent = BaseUtils.getIndent( offset++ );
        StringBuilder b = new StringBuilder();
        ChartFormatUtils.appendAttribute( b, "type", getName() );
        ChartFormatUtils.writeTag( p, indent, "Dataset", b, false );

        // Data fields are written before groups, and the Dataset tag is closed only after both.
        saveDataFields( p, offset );

        saveGroups( p, offset );

        ChartFormatUtils.writeTag( p, indent, "Dataset", null, true );
    }

    /**
     * Save the datafields for the dataset
     * 
     * @param p writer to write on
     */
    protected void saveDataFields( PrintWriter p, int offset ) {
        String indent = BaseUtils.getIndent( offset++ );
        ChartFormatUtils.writeTag( p, indent, "Sums", null, false );
        Iterator it = ( ( BaseDataset ) this ).getDataFields().iterator();
        while( it.hasNext() ) {
            SummaryField field = ( SummaryField ) it.next();
            // Unlike getReferencedObject, null entries are passed on here and not skipped.
            ChartXmlUtils.saveSummaryField( p, offset, field );
        }
        ChartFormatUtils.writeTag( p, indent, "Sums", null, true );
    }
}
