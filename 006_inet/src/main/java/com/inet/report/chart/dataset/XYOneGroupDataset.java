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
 * A dataset for xy styles. The dataset is used if the chart should display one group.
 * 
 */
@PublicApi
public class XYOneGroupDataset extends XYForEachRecordDataset
{
    /**
     * Overrides the parent's always-null group, so fields set later are grouped on it as well.
     */
    private Group categoryGroup;

    /**
     * Creates an xy dataset.
     * 
     * @param chart the chart to use
     */
    public XYOneGroupDataset(Chart2 chart)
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
        this.categoryGroup = ChartHelper.createGroup(field,getChart());
        // Regroups all existing x, y and size fields onto the new group.
        setGroupOnFields(this.categoryGroup);
    }

    /**
     * Removes the domain group.
     */
    public void removeCategoryGroup()
    {
        this.categoryGroup = null;
        // Null ungroups every field.
        setGroupOnFields(null);
    }

    /**
     * Sets the given group on the summary fields.
     * 
     * @param group the group to set or <code>null</code> to remove the group
     */
    private void setGroupOnFields(Group group)
    {
        // Three slots: x, y and size.
        for (int i = 0; i < 3; i++)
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
        // Field messages come first, then the group message.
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
        // Adds to the list the parent returns, so that list must be mutable.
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
        // Always writes the Groups element, even when the group is null; true marks it as the
        // category group.
        ChartXmlHelper.writeGroup(w,spaceC,getCategoryGroup(),true);
        XmlWriterHelper.writeTag(w,spaces,"Groups",null,true);//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readXml(NodeList child)
    {
        // Data fields are read first; only the first Groups element is read, any later ones are
        // skipped.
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
        return "XYOneGroupDataset";
    }
}
