package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.ChartXmlHelper;
import com.inet.report.DChartUtilities;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlWriterHelper;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A dataset that have two groups and one data value. The second group shown as series in the charts.
 * 
 */
@PublicApi
public class TwoGroupsDataset extends AbstractDataset implements StandardDataset
{
    /**
     * Label provider
     *
     */
    private class TwoGroupsLabelProvider implements LabelProvider 
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type)
        {
            // Collects the group field names and the data field name to build the label; missing
            // parts stay null and become empty below.
            String grp1 = null;
            if(getCategoryGroup()!=null)
            {
                grp1 = DChartUtilities.getFieldName(getCategoryGroup().getField());
            }
            String grp2 = null;
            if(getSeriesGroup()!=null)
            {
                grp2 = DChartUtilities.getFieldName(getSeriesGroup().getField());
            }
            String sumfield = null;
            if(getDataField()!=null)
            {
                sumfield=getDataField().getName();
            }
            return getLabel(type,grp1,grp2,sumfield,null);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type, String category, String series, String val1, String val2)
        {
            String group1 = ChartHelper.emptyIfNull(category);
            String group2 = ChartHelper.emptyIfNull(series);
            String dataField = ChartHelper.emptyIfNull(val1);
            switch(type)
            {
                case 0:
                    // The combined title needs all three names; if any is empty it falls through
                    // to case 3 and yields the series name.
                    if (group1.length()>0 && group2.length()>0&& dataField.length()>0)
                    {
                        // Example: data "Sum of Sales", category "Region", series "Year" gives
                        // "Sum of Sales <title separator> Region <group separator> Year".
                        return dataField+" "+ChartHelper.getMsg("Title_Separator",getChart().getLocalizationResources())+" "+group1+" "+ChartHelper.getMsg("Group_Separator",getChart().getLocalizationResources())+" "+group2;//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    // falls back to the series name
                case 3:
                    // Type 3 gives the series group name.
                    return group2;
                case 2:
                    // Type 2 gives the category group name.
                    return group1;
                case 4:
                    // Type 4 gives the data field name.
                    return dataField;
            }
            // Reached by any other type, including 1.
            return "";
        }        
    }
    
    private Group categoryGroup;

    private Group seriesGroup;

    private Chart2 chart;

    private SummaryField dataField;
    
    private LabelProvider labelProvider = new TwoGroupsLabelProvider();

    /**
     * Creates a two group dataset.
     * 
     * @param chart the chart to use
     */
    public TwoGroupsDataset(Chart2 chart)
    {
        if (chart==null)
        {
            throw ChartHelper.createNullArgumentException("chart");//$NON-NLS-1$
        }
        this.chart=chart;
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
     * Returns the domain group.
     * 
     * @return the domain group
     */
    public Group getCategoryGroup()
    {
        return categoryGroup;
    }

    /**
     * Sets the group to use on the domain axis.
     * 
     * @param field the field to group on
     */
    public void setCategoryGroup(Field field)
    {
        this.categoryGroup = ChartHelper.createGroup(field,chart);
        updateReferences();
    }

    /**
     * Removes the domain group.
     */
    public void removeCategoryGroup()
    {
        this.categoryGroup = null;
        updateReferences();
    }

    /**
     * Returns the series group. The series group is used as subgroup in the {@link #getCategoryGroup() domain
     * group}.
     * 
     * @return the series group or <code>null</code>
     */
    public Group getSeriesGroup()
    {
        return seriesGroup;
    }

    /**
     * Sets a group as series group. The group is also set on the data field.
     * 
     * @param field the field to group on
     */
    public void setSeriesGroup(Field field)
    {
        this.seriesGroup = ChartHelper.createGroup(field,chart);
        if (dataField!=null)
        {
            // The data field is grouped on the series group, not on the category group.
            dataField.setGroup(seriesGroup);
        }
        updateReferences();
    }

    /**
     * Removes the series group.
     */
    public void removeSeriesGroup()
    {
        this.seriesGroup = null;
        if (dataField!=null)
        {
            // Also ungroups the data field so it does not keep the removed group.
            dataField.setGroup(null);
        }
        updateReferences();
    }

    /**
     * Returns the data field of this DataSet.
     * 
     * @return the data field.
     */
    public SummaryField getDataField()
    {
        return dataField;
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
        if(getDataField()!=null && getDataField().getName()!=null && getDataField().getName().equals(name))
        {
            return getDataField();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getDataFields()
    {
        // Always a one-element list, whose element is null when no data field is set.
        return Arrays.asList(new SummaryField[]{dataField});
    }

    /**
     * Sets the field that summarizes data for the data field. See {@link SummaryField} for description
     * of the parameters.
     * 
     * @param summaryOperation the summary operation
     * @param field the field to summarize
     * @param field2nd the second field of the summary
     * @param nth the n value of the summary
     */
    public void setDataField(int summaryOperation, Field field, Field field2nd, int nth)
    {
        SummaryField newsF = ChartHelper.createSummaryField(this, summaryOperation, field, field2nd, nth, false);
        ChartHelper.registerSummaryField(this,newsF);
        // A field set after the series group picks up that group straight away.
        newsF.setGroup(getSeriesGroup());
        this.dataField = newsF;
        updateReferences();
    }

    /**
     * Removes the data field that summarizes data.
     */
    public void removeDataField()
    {
        // Only clears the reference; nothing is unregistered here.
        this.dataField = null;
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify(ChartStyle style)
    {
        // Empty string means valid; the group messages get an extra leading space, so messages can
        // be separated by two spaces.
        StringBuilder sb = new StringBuilder();
        if (dataField == null)
        {
            sb.append("Data field is null. ");//$NON-NLS-1$
        }
        if (categoryGroup == null)
        {
            sb.append(' ');
            sb.append("Fist group is null. ");//$NON-NLS-1$
        }
        if (seriesGroup == null)
        {
            sb.append(' ');
            sb.append("Second group is null. ");//$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject()
    {
        // A new list on each call; callers and subclasses may add to it.
        List list = new ArrayList();
        if (getCategoryGroup()!=null)
        {
            list.add(getCategoryGroup());
        }
        if (getSeriesGroup()!=null)
        {
            list.add(getSeriesGroup());
        }
        if (getDataField()!=null)
        {
            list.add(getDataField());
        }
        return list;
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
    protected void writeXml(PrintWriter w, int spaceC)
    {
        String spaces = BaseUtils.getIndent(spaceC);
        spaceC++;
        XmlWriterHelper.writeTag(w,spaces,"Groups",null,false);//$NON-NLS-1$
        // The category group is written first and flagged true; the series group follows and is
        // flagged false, so order decides which is which on reading.
        ChartXmlHelper.writeGroup(w,spaceC,getCategoryGroup(),true);
        ChartXmlHelper.writeGroup(w,spaceC,getSeriesGroup(),false);
        XmlWriterHelper.writeTag(w,spaces,"Groups",null,true);//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readXml(NodeList child)
    {
        // Every Sums and Groups element is handled, in document order.
        for (int i = 0; i < child.getLength(); i++)
        {
            if(child.item(i) instanceof Element)
            {
                Element node=(Element)child.item(i);
                if (node.getNodeName().equals("Sums"))//$NON-NLS-1$
                {
                    ChartXmlHelper.readSums(node,this,chart);
                }
                else if (node.getNodeName().equals("Groups"))//$NON-NLS-1$
                {
                    ChartXmlHelper.readGroups(node,this,chart);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        return "TwoGroupsDataset";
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
