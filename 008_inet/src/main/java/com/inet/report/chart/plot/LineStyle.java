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
 * Represents the available line chart styles.
 */
public class LineStyle extends ChartStyle {

	/**
	 * LINE ("LineStyle.LINE")
	 */
	public static final LineStyle LINE = new LineStyle( "LineStyle.LINE" );

	/**
	 * LINE_STACKED ("LineStyle.LINE_STACKED")
	 */
	public static final LineStyle LINE_STACKED = new LineStyle( "LineStyle.LINE_STACKED" );

	/**
	 * LINE_PERCENT ("LineStyle.LINE_PERCENT")
	 */
	public static final LineStyle LINE_PERCENT = new LineStyle( "LineStyle.LINE_PERCENT" );

	/**
	 * LINE_MARKER ("LineStyle.LINE_MARKER")
	 */
	public static final LineStyle LINE_MARKER = new LineStyle( "LineStyle.LINE_MARKER" );

	/**
	 * LINE_MARKER_STACKED ("LineStyle.LINE_MARKER_STACKED")
	 */
	public static final LineStyle LINE_MARKER_STACKED = new LineStyle( "LineStyle.LINE_MARKER_STACKED" );

	/**
	 * LINE_MARKER_PERCENT ("LineStyle.LINE_MARKER_PERCENT")
	 */
	public static final LineStyle LINE_MARKER_PERCENT = new LineStyle(
			"LineStyle.LINE_MARKER_PERCENT" );

	/**
	 * Creates a new instance from the given key.
	 * 
	 * @param key the key of this chart style.
	 */
	private LineStyle( String key ) {
		// The constructor is private, so the six constants are the only instances created here;
		// readResolve maps deserialized copies back to them.
		super( key );
	}

	/**
	 * @see com.inet.report.chart.plot.ChartStyle#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {
		// Equality needs the superclass check, the same class and the same key string, so styles
		// from other ChartStyle subclasses never match a line style.
		if( !super.equals( obj ) ) {
			return false;
		}
		if( !(obj instanceof LineStyle) ) {
			return false;
		}
		LineStyle ls = (LineStyle)obj;
		if( !toString().equals( ls.toString() ) ) {
			return false;
		}
		return true;
	}

	/**
	 * @see com.inet.report.chart.plot.ChartStyle#getDefaultPlot()
	 */
	@Override
	public AbstractPlot getDefaultPlot() {
		return new LinePlot( this );
	}

	/**
	 * @see com.inet.report.chart.plot.ChartStyle#getAllowedDatasets(com.inet.report.Chart2)
	 */
	@Override
	public List getAllowedDatasets( Chart2 model ) {
		// The same four dataset kinds are offered for every line style.
		List list = new ArrayList( 4 );
		list.add( new ForAllRecordsDataset( model ) );
		list.add( new ForEachRecordDataset( model ) );
		list.add( new OneGroupDataset( model ) );
		list.add( new TwoGroupsDataset( model ) );
		return list;
	}

	/**
	 * @return true if it is a simple line style.
	 */
	public boolean isSimpleLine() {
		// These groupings split the six styles into simple, stacked and percent sets;
		// LINE_MARKER_STACKED is both stacked and marker.
		return equals( LINE ) || equals( LINE_MARKER );
	}

	/**
	 * @return true if it is a stacked line style.
	 */
	public boolean isStackedLine() {
		return equals( LINE_STACKED ) || equals( LINE_MARKER_STACKED );
	}

	/**
	 * @return true if it is a percent line style.
	 */
	public boolean isPercentLine() {
		return equals( LINE_PERCENT ) || equals( LINE_MARKER_PERCENT );
	}
	
	/**
	 * @return true if it is a marker line style.
	 */
	public boolean isMarkerLine() {
		return equals( LINE_MARKER ) || equals( LINE_MARKER_PERCENT ) || equals( LINE_MARKER_STACKED );
	}
	
	/**
	 * Ensures the singleton contract during deserialization:
	 * 
	 * @return the instance as defined by the singleton contract.
	 * @throws ObjectStreamException on an object stream error.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Deserialization returns the matching constant so identity and equals stay consistent; a
		// key matching no constant resolves to null.
		LineStyle mylineStyle = null;

		if( equals( LINE ) ) {
			mylineStyle = LINE;
		} else if( equals( LINE_MARKER ) ) {
			mylineStyle = LINE_MARKER;
		} else if( equals( LINE_MARKER_PERCENT ) ) {
			mylineStyle = LINE_MARKER_PERCENT;
		} else if( equals( LINE_MARKER_STACKED ) ) {
			mylineStyle = LINE_MARKER_STACKED;
		} else if( equals( LINE_PERCENT ) ) {
			mylineStyle = LINE_PERCENT;
		} else if( equals( LINE_STACKED ) ) {
			mylineStyle = LINE_STACKED;
		}
		return mylineStyle;
	}
}
