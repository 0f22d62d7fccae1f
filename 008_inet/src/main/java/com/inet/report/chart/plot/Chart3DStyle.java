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
public class Chart3DStyle extends ChartStyle
{
    /** Creates bar charts. */
    public static final Chart3DStyle BAR = new Chart3DStyle("Chart3DStyle.BAR"); //$NON-NLS-1$

    /** Creates pyramid charts. */
    public static final Chart3DStyle PYRAMID = new Chart3DStyle("Chart3DStyle.PYRAMID"); //$NON-NLS-1$

    /** Creates cone charts. */
    public static final Chart3DStyle CONE = new Chart3DStyle("Chart3DStyle.CONE"); //$NON-NLS-1$

    /** Creates cylinder charts. */
    public static final Chart3DStyle CYLINDER = new Chart3DStyle("Chart3DStyle.CYLINDER"); //$NON-NLS-1$

    /** Creates octagon charts. */
    public static final Chart3DStyle OCTAGON = new Chart3DStyle("Chart3DStyle.OCTAGON"); //$NON-NLS-1$

    /** Creates cutcorner charts. */
    public static final Chart3DStyle CUTCORNER = new Chart3DStyle("Chart3DStyle.CUTCORNER"); //$NON-NLS-1$

    /** Creates surface charts. */
    public static final Chart3DStyle SURFACE = new Chart3DStyle("Chart3DStyle.SURFACE"); //$NON-NLS-1$

    /** Creates solid surface charts. */
    public static final Chart3DStyle SURFACE_SOLID = new Chart3DStyle("Chart3DStyle.SURFACE_SOLID"); //$NON-NLS-1$

    /** Creates honeycomb surface charts. */
    public static final Chart3DStyle SURFACE_HONEYCOMB = new Chart3DStyle("Chart3DStyle.SURFACE_HONEYCOMB"); //$NON-NLS-1$

    /** Creates area charts. */
    public static final Chart3DStyle AREA_CONNECTED_SERIES = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_SERIES"); //$NON-NLS-1$

    /** Creates area charts. */
    public static final Chart3DStyle AREA_CONNECTED_GROUPS = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_GROUPS"); //$NON-NLS-1$

    /** Creates floating cubes charts. */
    public static final Chart3DStyle FLOATING_CUBES = new Chart3DStyle("Chart3DStyle.FLOATING_CUBES"); //$NON-NLS-1$


    /**
     * Only the twelve constants below are created, so every instance in use shares one of their
     * names.
     */
    private Chart3DStyle(String name)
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
        if(!(obj instanceof Chart3DStyle))
        {
            return false;
        }
        Chart3DStyle other = (Chart3DStyle)obj;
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
        return new Chart3DPlot(this);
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
     * Check if the current style is a surface style.
     *
     * @return true if style is a surface style
     */
    public boolean isSurface()
    {
        // The area styles with connected series or groups also count as surfaces here.
        if(equals(SURFACE) || equals(SURFACE_SOLID) || equals(SURFACE_HONEYCOMB))
        {
            return true;
        }
        if(equals(AREA_CONNECTED_SERIES) || equals(AREA_CONNECTED_GROUPS))
        {
            return true;
        }
        return false;
    }

    /**
     * Ensure the uniqueness of the object if use of serialization.
     */
    private Object readResolve() throws ObjectStreamException
    {
        Chart3DStyle style = null;
        // Maps a deserialized copy back to the constant with the same name so identity holds after
        // serialization.
        if(equals(BAR))
            style = BAR;
        else if(equals(PYRAMID))
            style = PYRAMID;
        else if(equals(CONE))
            style = CONE;
        else if(equals(CYLINDER))
            style = CYLINDER;
        else if(equals(OCTAGON))
            style = OCTAGON;
        else if(equals(CUTCORNER))
            style = CUTCORNER;
        else if(equals(SURFACE))
            style = SURFACE;
        else if(equals(SURFACE_SOLID))
            style = SURFACE_SOLID;
        else if(equals(SURFACE_HONEYCOMB))
            style = SURFACE_HONEYCOMB;
        else if(equals(AREA_CONNECTED_SERIES))
            style = AREA_CONNECTED_SERIES;
        else if(equals(AREA_CONNECTED_GROUPS))
            style = AREA_CONNECTED_GROUPS;
        else if(equals(FLOATING_CUBES))
            style = FLOATING_CUBES;

        // Null if the name matches no constant.
        return style;
    }
}
