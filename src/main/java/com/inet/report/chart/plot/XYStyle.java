package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * 	Style of the XY plot. 
 */
public class XYStyle extends ChartStyle {

    /**
     * The count of possible dataset types.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 3;

    /**
     * Scatter chart style.
     */
    public static final XYStyle SCATTER = new XYStyle("XYStyle.SCATTER");

    /**
     * Bubble chart style.
     */
    public static final XYStyle BUBBLE = new XYStyle("XYStyle.BUBBLE");

    /**
     * Private constructor, so only SCATTER and BUBBLE are created directly. Deserialized copies
     * are mapped back to them by readResolve.
     */
    private XYStyle(String id) {
	super(id);
    }

    /**
     * Compares this chart type and the given object for equality.
     * 
     * @param obj
     *            Object to be compared with.
     * @return True, if the object is equal to this type. Otherwise, false.
     */
    @Override
    public boolean equals(Object obj) {
	if (!super.equals(obj)) {
	    return false;
	}
	if (!(obj instanceof XYStyle)) {
	    return false;
	}
	XYStyle other = (XYStyle) obj;
	// Two styles are equal when the superclass check passes and their id strings, such as
	// "XYStyle.SCATTER", match.
	if (!this.toString().equals(other.toString())) {
	    return false;
	}
	return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
	return new XYPlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 chart) {
	// A new list on each call, with the three XY dataset types bound to the given chart.
	ArrayList sets = new ArrayList(ALLOWED_DATASETS_NUMBER);
	sets.add(new XYForAllRecordsDataset(chart));
	sets.add(new XYForEachRecordDataset(chart));
	sets.add(new XYOneGroupDataset(chart));
	return sets;
    }

    /**
     * Provides an alternative Object to be used instead of this object during
     * de-serialization. This method ensures the compare functionality between
     * static members also after de-serialization.
     * 
     * @return The matching static XYStyle, that acts as a replacement for
     *         this object.
     * @throws ObjectStreamException
     *             Any of the usual Input/Output exceptions.
     */
    private Object readResolve() throws ObjectStreamException {
	// An id that matches neither constant resolves to null.
	XYStyle t = null;
	if (this.equals(SCATTER)) {
	    t = SCATTER;
	} else if (this.equals(BUBBLE)) {
	    t = BUBBLE;
	}
	return t;
    }

}
