package com.inet.jfree.chart.labels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the group names of the items of XY series: for each series a map from the item index to
 * the name of the group the item stands for. Label generators show these names in place of the x
 * values.
 */
public class GroupNameValuesContainer implements Serializable {

    private final List<HashMap<Integer, String>> series = new ArrayList<HashMap<Integer, String>>();

    /**
     * Records the group name of an item; missing series before it are added empty.
     *
     * @param seriesIndex the series index
     * @param item the item index in the series
     * @param groupName the group name
     */
    public void add(int seriesIndex, int item, String groupName) {
        while(series.size() <= seriesIndex) {
            series.add(new HashMap<Integer, String>());
        }
        series.get(seriesIndex).put(Integer.valueOf(item), groupName);
    }

    /**
     * Adds the group names of a further series. The map is kept, not copied, so several series can
     * share one map.
     *
     * @param groupNames the names by item index
     */
    public void addSeries(HashMap<Integer, String> groupNames) {
        series.add(groupNames);
    }

    /**
     * Returns the group names of a series. The map is the stored one, so changes to it are kept.
     *
     * @param seriesIndex the series index
     * @return the names by item index; an empty map for a series without names
     */
    public HashMap<Integer, String> getSeries(int seriesIndex) {
        while(series.size() <= seriesIndex) {
            series.add(new HashMap<Integer, String>());
        }
        return series.get(seriesIndex);
    }

    /**
     * Returns the group name of an item.
     *
     * @param seriesIndex the series index
     * @param item the item index
     * @return the name, or null if none was recorded
     */
    public String getGroupName(int seriesIndex, int item) {
        if(seriesIndex < 0 || seriesIndex >= series.size()) {
            return null;
        }
        return series.get(seriesIndex).get(Integer.valueOf(item));
    }
}
