package com.inet.report.chart.jfree.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Labels are kept per series index, each series as a map from item index to text.
 */
public class LabelRegistry
{
    private List<HashMap<Integer, String>> seriesLabels = new ArrayList();

    /**
     * Returns the Label for the specified series and the specified item.
     * 
     * @param series The index of the series.
     * @param item The index of the item.
     * @return The Label or an empty string if there isn't any Label for the specified series and item.
     */
    public String getLabel(int series, int item)
    {
        if ((series >= 0) && (series < this.seriesLabels.size()))
        {
            String result = (String)((HashMap)this.seriesLabels.get(series)).get(item);
            if (result != null)
            {
                return result;
            }
        }

        return "";
    }

    /**
     * Sets the Label for the specified series and the specified item.
     * 
     * @param series The index of the series.
     * @param item The index of the item.
     * @param name The name of the item.
     */
    public void setLabel(int series, int item, String name)
    {
        // Pads with empty maps so any series index can be set. For example, setLabel(3, …) on an
        // empty registry adds four maps.
        while (series >= this.seriesLabels.size())
        {
            this.seriesLabels.add(new HashMap());
        }
        ((HashMap)this.seriesLabels.get(series)).put(item, name);
    }

    /**
     * Returns the stored map itself, so changes to it show in the registry. Returns null when the
     * index is out of range.
     */
    public HashMap<Integer, String> getSeries(int series)
    {
        if ((series >= 0) && (series < this.seriesLabels.size()))
        {
            return (HashMap)this.seriesLabels.get(series);
        }
        return null;
    }

    /**
     * Appends at the next series index. Null is rejected.
     */
    public void addSeries(HashMap<Integer, String> series)
    {
        if (series == null)
        {
            throw new IllegalArgumentException("Parameter 'series' is null");
        }
        this.seriesLabels.add(series);
    }
}
