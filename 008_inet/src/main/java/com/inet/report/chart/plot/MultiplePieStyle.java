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
 * Represents the available multiple pie chart styles.
 */
public class MultiplePieStyle extends ChartStyle {

	/**
	 * PIE3D_MULTIPLE ("PieStyle.PIE3D_MULTIPLE")
	 */
	public static final MultiplePieStyle PIE3D_MULTIPLE = new MultiplePieStyle(
			"PieStyle.PIE3D_MULTIPLE" );

	/**
	 * Creates a new instance from the given key.
	 * 
	 * @param key the key of this chart style.
	 */
	private MultiplePieStyle( String key ) {
		super( key );
	}

	/**
	 * @see com.inet.report.chart.plot.ChartStyle#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {
		// Two multiple pie styles are equal only if the superclass agrees, both are
		// MultiplePieStyle and their keys match.
		if( !super.equals( obj ) ) {
			return false;
		}
		if( !(obj instanceof MultiplePieStyle) ) {
			return false;
		}
		MultiplePieStyle ls = (MultiplePieStyle)obj;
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
		return new MultiplePiePlot( this );
	}

	/**
	 * @see com.inet.report.chart.plot.ChartStyle#getAllowedDatasets(com.inet.report.Chart2)
	 */
	@Override
	public List getAllowedDatasets( Chart2 model ) {
		// Multiple pies accept the same four dataset kinds as line charts.
		List list = new ArrayList( 4 );
		list.add( new ForAllRecordsDataset( model ) );
		list.add( new ForEachRecordDataset( model ) );
		list.add( new OneGroupDataset( model ) );
		list.add( new TwoGroupsDataset( model ) );
		return list;
	}

	/**
	 * Ensures the singleton contract during deserialization:
	 * 
	 * @return the instance as defined by the singleton contract.
	 * @throws ObjectStreamException on an object stream error.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Every deserialized instance resolves to the single constant; any other key would resolve
		// to null.
		MultiplePieStyle myStyle = null;

		if( equals( PIE3D_MULTIPLE ) ) {
			myStyle = PIE3D_MULTIPLE;
		}
		return myStyle;
	}
}
