package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.ChartXmlHelper;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlWriterHelper;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A dataset for stock styles. The dataset is used if the chart should display one group.
 * 
 */
@PublicApi
public class StockOneGroupDataset extends StockForEachRecordDataset
{
    /**
     * Overrides the parent's always-null group; read by the inherited setSummaryField so fields
     * set later also get this group.
     */
    private Group categoryGroup;

    /**
     * Creates a stock dataset.
     * 
     * @param chart the chart to use
     */
    public StockOneGroupDataset(Chart2 chart)
    {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getCategoryGroup()
    {
        return categoryGroup;
    }

    /**
     * Sets a group as domain group.
     * 
     * @param field the field to group on for the domain axis
     */
    public void setCategoryGroup(Field field)
    {
        // Replaces any previous group and pushes the new one onto every existing field in the same
        // step.
        this.categoryGroup = ChartHelper.createGroup(field,getChart());
        setGroupOnFields(this.categoryGroup);
    }

    /**
     * Removes the domain group.
     */
    public void removeCategoryGroup()
    {
        this.categoryGroup = null;
        // Null ungroups the fields again, so the dataset behaves like one without grouping.
        setGroupOnFields(null);
    }

    /**
     * Sets the given group on the summary fields.
     * 
     * @param group the group to set or <code>null</code> to remove the group
     */
    protected void setGroupOnFields(Group group)
    {
        // Four slots, matching the parent's low, high, open and close array.
        for (int i = 0; i < 4; i++)
        {
            SummaryField old = getDataField(i);
            if (old != null)
            {
                old.setGroup(group);
            }
        }
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String verify(ChartStyle style)
    {
        StringBuilder sb = new StringBuilder();
        // Keeps the parent's field messages and adds the group message after them.
        sb.append(super.verify(style));
        if (categoryGroup == null)
        {
            sb.append("Category group is null. ");//$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject()
    {
        // Appends to the list the parent returns, so that list must be mutable.
        List list = super.getReferencedObject();
        if (getCategoryGroup() != null)
        {
            list.add(getCategoryGroup());
        }
        return list;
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
        // Always writes the Groups element, even when the group is null; the last argument marks
        // it as the first (category) group.
        ChartXmlHelper.writeGroup(w,spaceC,getCategoryGroup(),true);
        XmlWriterHelper.writeTag(w,spaces,"Groups",null,true);//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readXml(NodeList child)
    {
        // Data fields are read first, then only the first Groups element; later Groups elements
        // are ignored.
        super.readXml(child);
        for (int i = 0; i < child.getLength(); i++)
        {
            if(child.item(i) instanceof Element)
            {
                Element tmpe=(Element)child.item(i);
                if(tmpe.getNodeName().equals("Groups"))//$NON-NLS-1$
                {
                    ChartXmlHelper.readGroups(tmpe,this,getChart());
                    return;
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
        return "StockOneGroupDataset";
    }
}
