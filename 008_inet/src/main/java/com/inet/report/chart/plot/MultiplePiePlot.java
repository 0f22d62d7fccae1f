package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;

import org.w3c.dom.Element;

/**
 * A pie chart plot class for pie datasets or standard datasets which shows
 * multiple pies.
 */
public class MultiplePiePlot extends PiePlot {

	/**
	 * The default multiple pie chart style.
	 */
	public static final MultiplePieStyle DEFAULT_MULTIPLE_STYLE = MultiplePieStyle.PIE3D_MULTIPLE;

	private MultiplePieStyle _style;
	private BaseDataset _dataset2;

	/**
	 * Creates a new instance with the default style.
	 */
	public MultiplePiePlot() {
		this( DEFAULT_MULTIPLE_STYLE );
	}

	/**
	 * Creates a new instance with the given {@link MultiplePieStyle}.
	 * 
	 * @param style the multiple pie chart style, must not be null.
	 */
	public MultiplePiePlot(MultiplePieStyle style) {
		// The superclass constructor runs first; the multiple pie style is kept in its own field
		// and PiePlot's style setter is disabled below.
		super();
		if( style == null ) {
			throw ChartHelper.nullParameterException( "style" );
		}
		this._style = style;
	}

	/**
	 * @see com.inet.report.chart.plot.PiePlot#getDataset()
	 */
	@Override
	public BaseDataset getDataset() {
		// The dataset lives in _dataset2 rather than in the superclass, so this getter returns
		// null until a dataset has been set.
		return _dataset2;
	}

	/**
	 * Sets the dataset to the specified {@link StandardDataset} instance.
	 * 
	 * @param dataset the dataset, must not be null.
	 */
	public void setDataset( StandardDataset dataset ) {
		if( dataset == null ) {
			throw ChartHelper.nullParameterException( "dataset" );
		}
		this._dataset2 = dataset;
		// References are refreshed right after assignment so the new dataset is consistent before
		// it is used.
		_dataset2.updateReferences();
	}

	/**
	 * Sets the dataset to the specified {@link PieDataset} instance.
	 * 
	 * @param dataset the dataset, must not be null.
	 */
	@Override
	public void setDataset( PieDataset dataset ) {
		if( dataset == null ) {
			throw ChartHelper.nullParameterException( "dataset" );
		}
		this._dataset2 = dataset;
		_dataset2.updateReferences();
	}

	/**
	 * Returns the multiple pie chart style of this plot.
	 * 
	 * @return the multiple pie chart style.
	 */
	@Override
	public ChartStyle getStyle() {
		return _style;
	}

	/**
	 * Not supported, this plot only supports its {@link MultiplePieStyle}.
	 * 
	 * @param style the pie style.
	 * @throws IllegalStateException always.
	 */
	@Override
	public void setStyle( PieStyle style ) {
		// The style is fixed at construction and can't be changed afterwards.
		throw new IllegalStateException(
				"This chart style supports only one MultiplePieStyle" );
	}

	@Override
	protected void readDataset( Element plotXml, Chart2 x2 ) {
		// Anything that isn't a PieDataset is cast to StandardDataset, so another dataset type
		// here throws a ClassCastException.
		BaseDataset dataset = DatasetReader.readDataset( plotXml, x2 );
		if( dataset instanceof PieDataset ) {
			setDataset( (PieDataset)dataset );
		} else {
			setDataset( (StandardDataset)dataset );
		}
	}
}
