package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.XYStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * A dataset for xy styles. The dataset is used if only grand totals should shown in the xy charts.
 * 
 */
@PublicApi
public class XYForAllRecordsDataset extends AbstractDataset implements XYDataset
{
    /**
     * Label provider
     *
     */
    private class GrandTotalLabelProvider implements LabelProvider 
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type)
        {
            // Only type 0 gets a text, the localized "ShowingGrandTotals" message; all other types
            // yield an empty string.
            switch(type)
            {
                case 0:
                    return ChartHelper.getMsg("ShowingGrandTotals",getChart().getLocalizationResources());
                default:
                    return "";
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type, String category, String series, String val1, String val2)
        {
            // The data arguments are ignored.
            return getLabel(type);
        }        
    }
    
    private Chart2 chart;

    /**
     * Fixed slots: 0 x, 1 y, 2 size. Unset slots stay null.
     */
    private final SummaryField[] dataFields;

    private LabelProvider labelProvider = new GrandTotalLabelProvider();
    
    /**
     * Creates an xy dataset without any grouping.
     * 
     * @param chart the chart to use
     */
    public XYForAllRecordsDataset(Chart2 chart)
    {
        if (chart==null)
        {
            throw ChartHelper.createNullArgumentException("chart");//$NON-NLS-1$
        }
        this.chart=chart;
        // Always three entries; index-based access and loops assume 0 to 2.
        this.dataFields = new SummaryField[3];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Chart2 getChart()
    {
        return chart;
    }

    /**
     * Returns the data field with the given name.
     * 
     * @param name The name.
     * @return the data field with the given name or <code>null</code>
     */
    @Override
    public SummaryField getDataField(String name)
    {
        if (name==null)
        {
            throw ChartHelper.createNullArgumentException("name");//$NON-NLS-1$
        }
        // Returns the first slot with a matching name, in the order x, y, size.
        for(int i=0;i<3;i++)
        {
            if(getDataField(i)!=null && getDataField(i).getName()!=null && getDataField(i).getName().equals(name))
            {
                return getDataField(i);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDataFields()
    {
        // A fixed-size view of the array: always three entries, may contain nulls.
        return Arrays.asList(dataFields);
    }

    /**
     * Returns the group the data fields are grouped on.
     * 
     * @return always <code>null</code>
     */
    protected Group getCategoryGroup()
    {
        // No grouping here; subclasses override this so new fields get their group.
        return null;
    }

    /**
     * Returns the data field the represents size values.
     * 
     * @return the size field.
     */
    @Override
    public SummaryField getSizeField()
    {
        return getDataField(2);
    }

    /**
     * Sets the field that summarizes data for the size field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setSizeField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(2, summaryOperation, field, field2nd, nth);
    }

    /**
     * Returns the data field the represents x values.
     * 
     * @return the x field.
     */
    @Override
    public SummaryField getXField()
    {
        return getDataField(0);
    }

    /**
     * Sets the field that summarizes data for the x field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setXField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(0, summaryOperation, field, field2nd, nth);
    }

    /**
     * Returns the data field the represents y values
     * 
     * @return the y field.
     */
    @Override
    public SummaryField getYField()
    {
        return getDataField(1);
    }

    /**
     * Sets the field that summarizes data for the y field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setYField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(1, summaryOperation, field, field2nd, nth);
    }

    /**
     * The new field replaces the slot and takes the current category group, which may be null.
     */
    private void setSummaryField(int index, int operation, Field field, Field field2nd, int nth)
    {
        Group oldGrp = null;
        SummaryField newsF = ChartHelper.createSummaryField(this, operation, field, field2nd, nth, false);
        ChartHelper.registerSummaryField(this,newsF);
        // getCategoryGroup is virtual, so the subclass group applies here.
        newsF.setGroup(getCategoryGroup());
        this.dataFields[index] = newsF;
        updateReferences();
    }

    /**
     * Returns an summary field.
     * 
     * @param index the index of the field to get
     * @return the field at the given index or <code>null</code>
     */
    protected SummaryField getDataField(int index)
    {
        // Throws ArrayIndexOutOfBoundsException outside 0 to 2.
        return dataFields[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify(ChartStyle style)
    {
        // Empty means valid; otherwise one sentence per missing field.
        StringBuilder sb = new StringBuilder();
        if (getDataField(0) == null)
        {
            sb.append("X field is null. ");//$NON-NLS-1$ 
        }
        if (getDataField(1) == null)
        {
            sb.append("Y field is null. ");//$NON-NLS-1$ 
        }
        // Size is required only for the bubble style. A null style throws NullPointerException
        // here.
        if (style.equals(XYStyle.BUBBLE) && getDataField(2) == null)
        {
            sb.append("Size field is null. ");//$NON-NLS-1$ 
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readXml(NodeList child)
    {
        // Only data fields are read here; subclasses read their groups as well.
        DatasetXmlLoader.readDataFields(child, this, chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        return "XYForAllRecordsDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider()
    {
        return labelProvider;
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateReferences()
    {
        // Lets the chart refresh what it refers to after any field or group change.
        chart.updateReferences();
    }
}
