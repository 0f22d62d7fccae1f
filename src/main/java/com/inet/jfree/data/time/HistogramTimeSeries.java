package com.inet.jfree.data.time;

import java.util.HashMap;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * A copy of a time series whose line drops to zero where periods lack a value: for each gap
 * between two items a zero item is added in the period after the first and in the period before
 * the second. It serves summaries such as sums and counts, where a missing period means zero.
 */
public class HistogramTimeSeries extends TimeSeries {

    /**
     * Creates the copy of a series with the zero items in the gaps.
     *
     * @param series the series
     * @param groupNames the group names of the items of the series by item index; the map is
     *            re-indexed in place to the items of the copy, null permitted
     */
    public HistogramTimeSeries(TimeSeries series, HashMap<Integer, String> groupNames) {
        super(series.getKey());
        setDescription(series.getDescription());
        setDomainDescription(series.getDomainDescription());
        setRangeDescription(series.getRangeDescription());
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        int count = series.getItemCount();
        for(int i = 0; i < count; i++) {
            TimeSeriesDataItem item = series.getDataItem(i);
            RegularTimePeriod period = item.getPeriod();
            if(i > 0) {
                RegularTimePeriod previous = series.getTimePeriod(i - 1);
                RegularTimePeriod afterPrevious = previous.next();
                if(afterPrevious != null && afterPrevious.compareTo(period) < 0) {
                    add(afterPrevious, 0.0, false);
                    RegularTimePeriod beforeThis = period.previous();
                    if(beforeThis != null && beforeThis.compareTo(afterPrevious) > 0) {
                        add(beforeThis, 0.0, false);
                    }
                }
            }
            add(period, item.getValue(), false);
            if(groupNames != null && groupNames.containsKey(Integer.valueOf(i))) {
                names.put(Integer.valueOf(getItemCount() - 1), groupNames.get(Integer.valueOf(i)));
            }
        }
        if(groupNames != null) {
            groupNames.clear();
            groupNames.putAll(names);
        }
    }
}
