package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.StockStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * A dataset for stock styles. The dataset is used if only group values should shown in the stock charts.
 * 
 */
@PublicApi
public class StockForAllRecordsDataset extends AbstractDataset implements StockDataset
{
    /**
     * Label provider for the grand totals.
     *
     */
    private class ShowingGrandTotalsLabelProvider implements LabelProvider 
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type)
        {
            // Only type 0 gets a text, the localized "ShowingGrandTotals" message; every other
            // type yields an empty string.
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
            // The category, series and value arguments are ignored, so the label never varies with
            // the data.
            return getLabel(type);
        }        
    }
    
    private Chart2 chart;

    /**
     * Fixed slots: 0 low, 1 high, 2 open, 3 close. Unset slots stay null.
     */
    private final SummaryField[] dataFields;

    /**
     * Subclasses declare their own labelProvider field and override getLabelProvider, so this
     * instance is only returned for this exact class.
     */
    private LabelProvider labelProvider = new ShowingGrandTotalsLabelProvider();

    /**
     * Creates a stock dataset without any grouping.
     * 
     * @param chart the chart to use
     */
    public StockForAllRecordsDataset(Chart2 chart)
    {
        if (chart==null)
        {
            throw ChartHelper.createNullArgumentException("chart");//$NON-NLS-1$
        }
        this.chart=chart;
        // Always four entries; getDataField(int) and the loops below assume indexes 0 to 3.
        this.dataFields = new SummaryField[4];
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
        // Scans all four slots and returns the first match, so with duplicate names the lower slot
        // wins (low before high before open before close).
        for(int i=0;i<4;i++)
        {
            // Slots that are empty or whose field has no name are skipped instead of failing.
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
        // The list is a fixed-size view backed by the array: it always has four entries, may
        // contain nulls, and reflects later setters.
        return Arrays.asList(dataFields);
    }

    /**
     * Returns the group the data fields are grouped on.
     * 
     * @return always <code>null</code>
     */
    protected Group getCategoryGroup()
    {
        // No grouping here, so new summary fields get a null group; subclasses override this to
        // return their domain group.
        return null;
    }

    /**
     * Returns the data field that represents low values in the stock chart.
     * 
     * @return the low field.
     */
    @Override
    public SummaryField getLowField()
    {
        return getDataField(0);
    }

    /**
     * Sets the field that summarizes data for the low field. See {@link SummaryField} for
     * description of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setLowField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(0, summaryOperation, field, field2nd, nth);
    }

    /**
     * Returns the data field the represents high values in the stock chart.
     * 
     * @return the high field.
     */
    @Override
    public SummaryField getHighField()
    {
        return getDataField(1);
    }

    /**
     * Sets the field that summarizes data for the high field. See {@link SummaryField} for
     * description of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setHighField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(1, summaryOperation, field, field2nd, nth);
    }

    /**
     * Returns the data field represents open values in the stock chart.
     * 
     * @return the open field.
     */
    @Override
    public SummaryField getOpenField()
    {
        return getDataField(2);
    }

    /**
     * Sets the field that summarizes data for the open field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setOpenField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(2, summaryOperation, field, field2nd, nth);
    }

    /**
     * Returns the data field the represents close values in the stock chart.
     * 
     * @return the close field.
     */
    @Override
    public SummaryField getCloseField()
    {
        return getDataField(3);
    }

    /**
     * Sets the field that summarizes data for the close field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    @Override
    public void setCloseField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        setSummaryField(3, summaryOperation, field, field2nd, nth);
    }

    /**
     * The new field takes the current category group, so a field set after the group has been
     * chosen is grouped at once. Any previous field in the slot is simply replaced.
     */
    private void setSummaryField(int index, int operation, Field field, Field field2nd, int nth)
    {
        Group oldGrp = null;
        SummaryField newsF = ChartHelper.createSummaryField(this, operation, field, field2nd, nth, false);
        ChartHelper.registerSummaryField(this,newsF);
        // getCategoryGroup is virtual, so subclasses with a group apply it here.
        newsF.setGroup(getCategoryGroup());
        this.dataFields[index] = newsF;
        // The chart must refresh its references after every slot change or it keeps referring to
        // the replaced field.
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
        // Throws ArrayIndexOutOfBoundsException outside 0 to 3.
        return dataFields[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify(ChartStyle style)
    {
        // Returns an empty string when valid; otherwise one sentence per missing field, each
        // ending in a space.
        StringBuilder sb = new StringBuilder();
        if (getDataField(0) == null)
        {
            // Slot 0 is the low field, reported here as "Start".
            sb.append("Start field is null. ");//$NON-NLS-1$ 
        }
        if (getDataField(1) == null)
        {
            // Slot 1 is the high field, reported here as "End".
            sb.append("End field is null. ");//$NON-NLS-1$ 
        }
        // Open and close are only required for the high-low-open-close style; other styles need
        // only low and high. A null style throws NullPointerException here.
        if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE))
        {
            if (getDataField(2) == null)
            {
                sb.append("Open field is null. ");//$NON-NLS-1$ 
            }
            if (getDataField(3) == null)
            {
                sb.append("Close field is null. ");//$NON-NLS-1$ 
            }
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateReferences()
    {
        chart.updateReferences();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void readXml(NodeList child)
    {
        // Only data fields are read; this class stores no groups.
        DatasetXmlLoader.readDataFields(child, this, chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        return "StockForAllRecordsDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider()
    {
        return labelProvider;
    }    
}
