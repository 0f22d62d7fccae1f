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
 * The ChartStyle represents the style of a chart.
 */
public class ContinuousAreaStyle extends ContinuousStyle
{
    /** Continuous area chart. */
    public static final ContinuousAreaStyle AREA_NUMBER = new ContinuousAreaStyle("ContinuousAreaStyle.AREA_NUMBER"); //$NON-NLS-1$

    /** Continuous date area chart. */
    public static final ContinuousAreaStyle AREA_DATE = new ContinuousAreaStyle("ContinuousAreaStyle.AREA_DATE"); //$NON-NLS-1$

    /**
     * Only AREA_NUMBER and AREA_DATE are created.
     */
    private ContinuousAreaStyle(String name)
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
        if(!(obj instanceof ContinuousAreaStyle))
        {
            return false;
        }
        ContinuousAreaStyle other = (ContinuousAreaStyle)obj;
        // The superclass accepts any ChartStyle, so this name comparison decides equality.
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
        return new ContinuousAreaPlot(this);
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
     * Ensure the uniqueness of the object if use of serialization.
     */
    private Object readResolve() throws ObjectStreamException
    {
        ContinuousAreaStyle style = null;
        // Deserialized copies are mapped back to their constant by name; an unknown name yields
        // null.
        if(equals(AREA_DATE))
            style = AREA_DATE;
        else if(equals(AREA_NUMBER))
            style = AREA_NUMBER;
        return style;
    }
}
