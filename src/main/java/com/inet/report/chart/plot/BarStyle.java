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
 * The Bar Plot classes are part of the Report 2D chart.
 *
 */
public class BarStyle extends ChartStyle {
    /**
     * The initial capacity matches the four datasets added in getAllowedDatasets.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    /**
     * 2D Bar style
     */
    static public final BarStyle BAR2D = new BarStyle("BarStyle.BAR2D");

    /**
     * 2D Stacked Bar style
     */
    static public final BarStyle BAR2D_STACKED = new BarStyle("BarStyle.BAR2D_STACKED");

    /**
     * 2D Percentage Stacked Bar style
     */
    static public final BarStyle BAR2D_PERCENT = new BarStyle("BarStyle.BAR2D_PERCENT");

    /**
     * 3D Bar style
     */
    static public final BarStyle BAR3D = new BarStyle("BarStyle.BAR3D");

    /**
     * 3D Stacked Bar style
     */
    static public final BarStyle BAR3D_STACKED = new BarStyle("BarStyle.BAR3D_STACKED");

    /**
     * 3D Percentage Stacked Bar style
     */
    static public final BarStyle BAR3D_PERCENT = new BarStyle("BarStyle.BAR3D_PERCENT");

    /**
     * The constructor is private, so the six constants are the only BarStyle instances apart from
     * deserialized copies, which readResolve maps back to them.
     */
    private BarStyle(String name) {
        super(name);
    }

    /**
     * super.equals only checks that obj is a ChartStyle. The name comparison here makes equality
     * agree with hashCode, which is also based on the name.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof BarStyle)) {
            return false;
        }
        BarStyle other = (BarStyle) obj;
        if (!this.toString().equals(other.toString())) {
            return false;
        }
        return true;
    }

    public AbstractPlot getDefaultPlot() {
        return new BarPlot(this);
    }


    /**
     * Each call builds a new list with fresh datasets for the given chart. The order is all
     * records, each record, one group, two groups.
     */
    public List getAllowedDatasets(Chart2 chart) {
        List plots = new ArrayList(ALLOWED_DATASETS_NUMBER);
        plots.add(new ForAllRecordsDataset(chart));
        plots.add(new ForEachRecordDataset(chart));
        plots.add(new OneGroupDataset(chart));
        plots.add(new TwoGroupsDataset(chart));
        return plots;

    }

    /**
     * True, if this is a simple bar style
     * @return true, if this is a simple bar style
     */
    public boolean isSimpleBar()
    {
        // Every constant answers true to exactly one of isSimpleBar, isStackedBar and
        // isPercentBar.
        return equals(BAR2D) || equals(BAR3D);
    }
    
    /**
     * True, if this is a stacked bar style
     * @return true, if this is a stacked bar style
     */
    public boolean isStackedBar()
    {
        return equals(BAR2D_STACKED) || equals(BAR3D_STACKED);
    }
    
    /**
     * True, if this is a percent bar style
     * @return true, if this is a percent bar style
     */
    public boolean isPercentBar()
    {
        return equals(BAR2D_PERCENT) || equals(BAR3D_PERCENT);
    }
    
    /**
     * This method is guaranteeing the integrity of the objects after deserialization.
     * @return restored BarStyle.
     * @throws ObjectStreamException If deserialization is not possible.
     */
    private Object readResolve() throws ObjectStreamException {
        // A deserialized copy is swapped for the matching constant, so identity checks against the
        // constants keep working. A name that matches no constant resolves to null.
        BarStyle style = null;
        if (equals(BarStyle.BAR2D)) {
            style = BarStyle.BAR2D;
        } else if (equals(BarStyle.BAR2D_PERCENT)) {
            style = BarStyle.BAR2D_PERCENT;
        } else if (equals(BarStyle.BAR2D_STACKED)) {
            style = BarStyle.BAR2D_STACKED;
        } else if (equals(BarStyle.BAR3D)) {
            style = BarStyle.BAR3D;
        } else if (equals(BarStyle.BAR3D_PERCENT)) {
            style = BarStyle.BAR3D_PERCENT;
        } else if (equals(BarStyle.BAR3D_STACKED)) {
            style = BarStyle.BAR3D_STACKED;
        }
        return style;
    }
}
