package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.SummaryField2;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper Class for Datasets which allows to read/write the Dataset to/from the Report Element like
 * other Chart relevant information (Title, Color, Pen, Font...)
 */
public class DatasetUtils
{

    /**
     * Read a Dataset from the given property Element
     * 
     * @param el the property element
     * @param parentChart the chart the dataset belongs to
     * @return the dataset, or <code>null</code> if the element has no type
     */
    public static BaseDataset readDataset( Element el, Chart2 parentChart )
    {
        // A missing "type" attribute reads as an empty string, so an element without a type yields
        // null and its children are not read.
        String datasetType = el.getAttribute( "type" );
        BaseDataset dataset = null;
        if( datasetType.length() > 0 )
        {
            // The instance is created from the type name first and only then filled from the
            // element's child nodes.
            dataset = createDataset( datasetType, parentChart );
            NodeList n = el.getChildNodes();
            ( (AbstractDataset)dataset ).loadFromNodes( n );
        }
        return dataset;
    }

    /**
     * Write the Dataset to the Property Buffer
     * 
     * @param dataset the dataset to write
     * @param propertiesToSave the target writer
     * @param indent indentation
     */
    public static void writeDataset( BaseDataset dataset, PrintWriter propertiesToSave, int indent )
    {
        ( (AbstractDataset)dataset ).saveProperties( propertiesToSave, indent );
    }


    /**
     * Returns a Dataset of the Type named <code>datasetType</code>
     *
     * @param datasetType The Dataset Type
     * @param parentChart the chart the dataset belongs to
     * @return The new Dataset. ( Null if <code>datasetType</code> is not a known type.)
     */
    public static BaseDataset createDataset( String datasetType, Chart2 parentChart )
    {
        // Names are matched exactly and case-sensitively against the class simple names. Any other
        // string, including an empty one, falls through to null.
        if( datasetType.equals( "ForAllRecordsDataset" ) )
        {
            return new ForAllRecordsDataset( parentChart );
        }
        else if( datasetType.equals( "ForEachRecordDataset" ) )
        {
            return new ForEachRecordDataset( parentChart );
        }
        else if( datasetType.equals( "OneGroupDataset" ) )
        {
            return new OneGroupDataset( parentChart );
        }
        else if( datasetType.equals( "TwoGroupsDataset" ) )
        {
            return new TwoGroupsDataset( parentChart );
        }
        else if( datasetType.equals( "GanttForEachRecordDataset" ) )
        {
            return new GanttForEachRecordDataset( parentChart );
        }
        else if( datasetType.equals( "GanttOneGroupDataset" ) )
        {
            return new GanttOneGroupDataset( parentChart );
        }
        else if( datasetType.equals( "GanttTwoGroupsDataset" ) )
        {
            return new GanttTwoGroupsDataset( parentChart );
        }
        else if( datasetType.equals( "StockForAllRecordsDataset" ) )
        {
            return new StockForAllRecordsDataset( parentChart );
        }
        else if( datasetType.equals( "StockForEachRecordDataset" ) )
        {
            return new StockForEachRecordDataset( parentChart );
        }
        else if( datasetType.equals( "StockOneGroupDataset" ) )
        {
            return new StockOneGroupDataset( parentChart );
        }
        else if( datasetType.equals( "XYForAllRecordsDataset" ) )
        {
            return new XYForAllRecordsDataset( parentChart );
        }
        else if( datasetType.equals( "XYForEachRecordDataset" ) )
        {
            return new XYForEachRecordDataset( parentChart );
        }
        else if( datasetType.equals( "XYOneGroupDataset" ) )
        {
            return new XYOneGroupDataset( parentChart );
        }
        else
        {
            return null;
        }
    }

    /**
     * Get all groups from the given dataset.
     *
     * @param dataset The dataset.
     * @return All groups that belong to the given dataset. Never <code>null</code>.
     * @throws IllegalStateException if the dataset is not from the List of supported Datasets
     */
    public static Group[] getGroups( BaseDataset dataset )
    {
        // This stays null only when the dataset is in none of the four families, including a null
        // dataset, since instanceof is false for null. That case ends in the IllegalStateException
        // below.
        Group[] groups = null;

        if( dataset instanceof StandardDataset )
        {
            if( dataset instanceof TwoGroupsDataset )
            {
                TwoGroupsDataset d = (TwoGroupsDataset)dataset;
                // Order is fixed: index 0 is the category group and index 1 is the series group.
                groups = new Group[2];
                groups[0] = d.getCategoryGroup();
                groups[1] = d.getSeriesGroup();
            }
            else if( dataset instanceof OneGroupDataset )
            {
                OneGroupDataset d = (OneGroupDataset)dataset;
                groups = new Group[]{ d.getCategoryGroup() };
            }
            else
            {
                //ForAllRecordsDataset And ForEachRecordDataset
                groups = new Group[0];
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            if( dataset instanceof GanttTwoGroupsDataset )
            {
                GanttTwoGroupsDataset d = (GanttTwoGroupsDataset)dataset;
                groups = new Group[2];
                groups[0] = d.getCategoryGroup();
                groups[1] = d.getSeriesGroup();
            }
            else if( dataset instanceof GanttOneGroupDataset )
            {
                GanttOneGroupDataset d = (GanttOneGroupDataset)dataset;
                groups = new Group[]{ d.getCategoryGroup() };
            }
            else
            {
                //GanttForEachRecordDataset
                groups = new Group[0];
            }
        }
        else if( dataset instanceof StockDataset )
        {
            if( dataset instanceof StockOneGroupDataset )
            {
                StockOneGroupDataset d = (StockOneGroupDataset)dataset;
                groups = new Group[]{ d.getCategoryGroup() };
            }
            else
            {
                //StockForAllRecordsDataset and StockForEachRecordDataset
                groups = new Group[0];
            }
        }
        else if( dataset instanceof XYDataset )
        {
            if( dataset instanceof XYOneGroupDataset )
            {
                XYOneGroupDataset d = (XYOneGroupDataset)dataset;
                groups = new Group[]{ d.getCategoryGroup() };
            }
            else
            {
                //XYForAllRecordsDataset And XYForEachRecordDataset
                groups = new Group[0];
            }
        }

        // Every known branch assigns an array, possibly empty, so null here means an unknown
        // dataset type.
        if( groups == null )
        {
            throw new IllegalStateException( "Get groups from dataset: unknown dataset." );
        }
        return groups;
    }

    /**
     * Returns all summary fields from the given dataset.
     *
     * @param dataset The dataset.
     * @return All summary fields that belong to the given dataset. Never <code>null</code>.
     * @throws IllegalStateException if the dataset is not from the List of supported Datasets
     */
    public static SummaryField[] getSummaryFields( BaseDataset dataset )
    {
        // Only ForAllRecordsDataset and TwoGroupsDataset fill this among standard datasets. Other
        // standard datasets leave it null and reach the IllegalStateException below.
        SummaryField[] sums = null;

        if( dataset instanceof StandardDataset )
        {
            if( dataset instanceof ForAllRecordsDataset )
            {
                ForAllRecordsDataset d = (ForAllRecordsDataset)dataset;
                // The array length follows getDataFieldsCount(). A count of zero gives an empty
                // array, not an exception.
                sums = new SummaryField[d.getDataFieldsCount()];
                for( int i = 0; i < sums.length; i++ )
                {
                    sums[i] = d.getDataField( i );
                }
            }
            else if( dataset instanceof TwoGroupsDataset )
            {
                TwoGroupsDataset d = (TwoGroupsDataset)dataset;
                sums = new SummaryField[]{ d.getDataField() };
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            GanttDataset d = (GanttDataset)dataset;
            // Length is 2 without a progress field and 3 with one. Order is always start, end,
            // then progress.
            if( d.getProgressField() == null )
            {
                sums = new SummaryField[2];
            }
            else
            {
                sums = new SummaryField[3];
            }
            sums[0] = d.getStartField();
            sums[1] = d.getEndField();
            if( d.getProgressField() != null )
            {
                sums[2] = d.getProgressField();
            }
        }
        else if( dataset instanceof StockDataset )
        {
            StockDataset d = (StockDataset)dataset;
            // Open and close are included only as a pair. If just one of them is set, only low and
            // high are returned (length 2); with both, the order is low, high, open, close.
            if( d.getOpenField() != null && d.getCloseField() != null )
            {
                sums = new SummaryField[4];
                sums[0] = d.getLowField();
                sums[1] = d.getHighField();
                sums[2] = d.getOpenField();
                sums[3] = d.getCloseField();
            }
            else
            {
                sums = new SummaryField[2];
                sums[0] = d.getLowField();
                sums[1] = d.getHighField();
            }
        }
        else if( dataset instanceof XYDataset )
        {
            XYDataset d = (XYDataset)dataset;
            // Length is 2 without a size field and 3 with one. Order is always x, y, then size.
            if( d.getSizeField() == null )
            {
                sums = new SummaryField[2];
            }
            else
            {
                sums = new SummaryField[3];
            }
            sums[0] = d.getXField();
            sums[1] = d.getYField();
            if( d.getSizeField() != null )
            {
                sums[2] = d.getSizeField();
            }
        }

        if( sums == null )
        {
            throw new IllegalStateException( "Get sums from dataset: unknown dataset." );
        }
        return sums;
    }


    /**
     * Returns the number of groups, a dataset uses.
     *
     * @param dataset The dataset.
     * @return An integer value, 0 for datasets that are not handled.
     */
    public static int getGroupCount( BaseDataset dataset )
    {
        // Types not matched below keep 0, which covers ForAllRecordsDataset,
        // StockForAllRecordsDataset, XYForAllRecordsDataset and unknown types. This count is not
        // the length of getGroups(): OneGroupDataset counts 2 here but getGroups() returns one
        // group.
        int count = 0;

        if( dataset instanceof StandardDataset )
        {
            if( dataset instanceof OneGroupDataset || dataset instanceof TwoGroupsDataset )
            {
                count = 2;
            }
            else if( dataset instanceof ForEachRecordDataset )
            {
                count = 1;
            }
        }
        else if( dataset instanceof GanttDataset )
        {
            if( dataset instanceof GanttTwoGroupsDataset || dataset instanceof GanttOneGroupDataset )
            {
                count = 2;
            }
            else
            {
                // Every Gantt dataset without groups counts 1, unlike the other families, where
                // only the for-each-record variant does.
                count = 1;
            }
        }
        else if( dataset instanceof StockDataset )
        {
            if( dataset instanceof StockOneGroupDataset )
            {
                count = 2;
            }
            else if( dataset instanceof StockForEachRecordDataset )
            {
                count = 1;
            }
        }
        else if( dataset instanceof XYDataset )
        {
            if( dataset instanceof XYOneGroupDataset )
            {
                count = 2;
            }
            else if( dataset instanceof XYForEachRecordDataset )
            {
                count = 1;
            }
        }
        return count;
    }


    /**
     * Reads the summary fields of all "Sums" child elements into the dataset.
     */
    static void readSums( NodeList n, BaseDataset dataset, Chart2 parentChart )
    {
        String name;
        // Text and whitespace children are skipped. Every element named "Sums" is read, in
        // document order, so several Sums elements all reach the dataset.
        for( int j = 0; j < n.getLength(); j++ )
        {
            if( n.item( j ) instanceof Element )
            {
                Element child = (Element)n.item( j );
                name = child.getNodeName();
                if( name.equals( "Sums" ) )
                {
                    SummaryField2.readSums( child, dataset, parentChart );
                }
            }
        }
    }

}
