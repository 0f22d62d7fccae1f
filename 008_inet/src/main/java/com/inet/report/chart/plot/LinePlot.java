package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A standard line plot for standard datasets.
 */
public class LinePlot extends StandardPlot {

	/**
	 * The default line chart style.
	 */
	public static final LineStyle DEFAULT_STYLE = LineStyle.LINE;

	private LineStyle _style;
	private DrawOutOfScale _drawOutOfScale;
	private boolean _drawConnectedLines;

	/**
	 * Creates a new instance with the default style.
	 */
	public LinePlot() {
		this( DEFAULT_STYLE );
	}

	/**
	 * Creates a new instance with the given style.
	 * 
	 * @param style the line chart style, must not be null.
	 */
	public LinePlot(LineStyle style) {
		if( style == null ) {
			// A null style is rejected at construction, so getStyle never returns null and the
			// cast in getItemLabelGenerator always sees a LineStyle.
			throw ChartHelper.nullParameterException( "style" );
		}
		this._style = style;
		// Every new line plot starts with a group axis for categories and a continuous number axis
		// for values; the typed setters below keep later replacements to those same axis kinds.
		super.setCategoryAxis( new GroupAxis() );
		super.setDataAxis( new ContinuousNumberAxis() );
		// Out-of-scale values are drawn by default and connected lines are off until set or read
		// from XML.
		_drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;
		_drawConnectedLines = false;
	}

	/**
	 * Sets the category axis.
	 * 
	 * @param categoryAxis the group axis.
	 */
	public void setCategoryAxis( GroupAxis categoryAxis ) {
		super.setCategoryAxis( categoryAxis );
	}

	/**
	 * Sets the data axis.
	 * 
	 * @param dataAxis the continuous number axis.
	 */
	public void setDataAxis( ContinuousNumberAxis dataAxis ) {
		super.setDataAxis( dataAxis );
	}

	/**
	 * Gets the DrawOutOfScale value.
	 * 
	 * @return the DrawOutOfScale value.
	 */
	public DrawOutOfScale getDrawOutOfScale() {
		return _drawOutOfScale;
	}

	/**
	 * Sets the DrawOutOfScale value.
	 * 
	 * @param drawOutOfScale the value, must not be null.
	 */
	public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale ) {
		if( drawOutOfScale == null ) {
			throw ChartHelper.nullParameterException( "drawOutOfScale" );
		}
		this._drawOutOfScale = drawOutOfScale;
	}

	/**
	 * Gets the DrawConnectedLines value.
	 * 
	 * @return the DrawConnectedLines value.
	 */
	public boolean isDrawConnectedLines() {
		return _drawConnectedLines;
	}

	/**
	 * Sets the DrawConnectedLines value.
	 * 
	 * @param drawConnectedLines the value.
	 */
	public void setDrawConnectedLines( boolean drawConnectedLines ) {
		this._drawConnectedLines = drawConnectedLines;
	}

	/**
	 * Returns the line chart style of this plot.
	 * 
	 * @return the line chart style.
	 */
	@Override
	public ChartStyle getStyle() {
		return _style;
	}

	/**
	 * Sets the line chart style of this plot.
	 * 
	 * @param style the line chart style, must not be null.
	 */
	public void setStyle( LineStyle style ) {
		if( style == null ) {
			throw ChartHelper.nullParameterException( "style" );
		}
		this._style = style;
	}

	CategoryItemLabelGenerator getItemLabelGenerator( Locale locale ) {
		// The cast holds because _style is only ever assigned from a non-null LineStyle.
		LineStyle style = (LineStyle)getStyle();
		// Simple lines need no percent or cumulative options; stacked and percent styles pass
		// whether values are percentages and whether cumulative values are shown.
		if( style.isSimpleLine() ) {
			return ChartHelper.createLabelGenerator( this, locale );
		} else {
			return ChartHelper.createLabelGeneratorWithOptions( this,
					style.isPercentLine(), isShowCumulativeValues(), locale );
		}
	}

	@Override
	protected StringBuffer appendProperties( int sectionId ) {
		// The superclass properties are written first, then the two line-specific values, so they
		// appear after the inherited ones in the same section.
		StringBuffer sb = super.appendProperties( sectionId );
		ChartXmlUtils.appendValueElement( sb, sectionId,
				"DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
		ChartXmlUtils.appendValueElement( sb, sectionId, "DrawOutOfScale",
				getDrawOutOfScale().toString() );
		return sb;
	}

	@Override
	public void readProperties( Element plotElement, Chart2 chart2 ) {
		super.readProperties( plotElement, chart2 );
		NodeList children = plotElement.getChildNodes();
		// Only direct child elements are examined; text and other node types are skipped.
		for( int i = 0; i < children.getLength(); i++ ) {
			if( children.item( i ) instanceof Element ) {
				Element elem = (Element)children.item( i );
				if( elem.getNodeName().equals( "DrawConnectedLines" ) ) {
					String attributeValue = elem.getAttribute( "value" );
					// An empty or missing value attribute leaves the current setting unchanged;
					// any other text that is not "true" (case ignored) reads as false.
					if( attributeValue.length() > 0 ) {
						setDrawConnectedLines( Boolean.valueOf( attributeValue ) );
					}
				}
				if( elem.getNodeName().equals( "DrawOutOfScale" ) ) {
					DrawOutOfScale drawOutOfScale = DrawOutOfScale.getDrawOutOfScale( elem );
					// A null result leaves the current setting unchanged, which also keeps
					// setDrawOutOfScale from throwing on unrecognised input.
					if( drawOutOfScale != null ) {
						setDrawOutOfScale( drawOutOfScale );
					}
				}
			}
		}
	}
}
