package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Styles for a bar chart.
 */
public class BarStyle extends ChartStyle
{
    /** Displays bars from single or grouped data in two-dimensional chart. */
    public static final BarStyle BAR2D = new BarStyle("BarStyle.BAR2D"); //$NON-NLS-1$

    /** Displays bars from grouped data in two-dimensional chart. The bars are stacked on top of one another. */
    public static final BarStyle BAR2D_STACKED = new BarStyle("BarStyle.BAR2D_STACKED"); //$NON-NLS-1$

    /** Displays bars from grouped data in two-dimensional chart. The bars are stacked on top of one another. The percentage of the total for each grouping is displayed. */
    public static final BarStyle BAR2D_PERCENT = new BarStyle("BarStyle.BAR2D_PERCENT"); //$NON-NLS-1$

    /** Displays bars from single or grouped data in three-dimensional chart, but not of three-dimensional data. */
    public static final BarStyle BAR3D = new BarStyle("BarStyle.BAR3D"); //$NON-NLS-1$

    /** Displays bars from grouped data in three-dimensional chart. The bars are stacked on top of one another. */
    public static final BarStyle BAR3D_STACKED = new BarStyle("BarStyle.BAR3D_STACKED"); //$NON-NLS-1$

    /** Displays bars from grouped data in three-dimensional chart. The bars are stacked on top of one another. The percentage of the total for each grouping is displayed. */
    public static final BarStyle BAR3D_PERCENT = new BarStyle("BarStyle.BAR3D_PERCENT"); //$NON-NLS-1$

    /**
     * Only the constants above are created, so every BarStyle in use is one of these six names
     * unless it came from deserialization.
     */
    private BarStyle(String name)
    {
        super(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // be aware, that readResolve avoid that objects with the same name are unequal.
        if(!super.equals(obj))
        {
            return false;
        }
        if(!(obj instanceof BarStyle))
        {
            return false;
        }
        BarStyle other = (BarStyle)obj;
        // ChartStyle.equals accepts any ChartStyle, so the name comparison here is what tells the
        // six bar styles apart.
        if(!this.toString().equals(other.toString()))
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new BarPlot(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getAllowedDatasets(Chart2 c)
    {
        ArrayList list = new ArrayList(4);
        list.add(new ForAllRecordsDataset(c));
        list.add(new ForEachRecordDataset(c));
        list.add(new OneGroupDataset(c));
        list.add(new TwoGroupsDataset(c));
        return list;
    }

    /**
     * Checks if the style is simple bartype.
     * @return true if single bar type style is set, else false
     */
    public boolean isSimpleBar()
    {
        // equals compares names, so a deserialized copy that readResolve has not yet replaced
        // still matches its constant.
        return equals(BAR2D) || equals(BAR3D);
    }

    /**
     * Checks if the style is stacked bartype.
     * @return true if stacked bar type style is set, else false
     */
    public boolean isStackedBar()
    {
        return equals(BAR2D_STACKED) || equals(BAR3D_STACKED);
    }

    /**
     * Checks if percent option is used.
     * @return true if percent option is set, else false
     */
    public boolean isPercentBar()
    {
        return equals(BAR2D_PERCENT) || equals(BAR3D_PERCENT);
    }

    /**
     * Ensure the uniqueness of the object if use of serialization.
     */
    private Object readResolve() throws ObjectStreamException
    {
        BarStyle style = null;
        // Each branch uses equals, which compares by name, to map a deserialized copy back to its
        // constant so that == and identity checks keep working after serialization.
        if(equals(BAR2D))
            style = BAR2D;
        else if(equals(BAR2D_PERCENT))
            style = BAR2D_PERCENT;
        else if(equals(BAR2D_STACKED))
            style = BAR2D_STACKED;
        else if(equals(BAR3D))
            style = BAR3D;
        else if(equals(BAR3D_PERCENT))
            style = BAR3D_PERCENT;
        else if(equals(BAR3D_STACKED))
            style = BAR3D_STACKED;

        // Stays null if the name matches no constant, so deserialization then yields null.
        return style;
    }
}
