package com.inet.report.chart.plot;

import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.jfree.label.PieSectionLabels;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Marks the layout of the legend for displaying the used group field, value and
 * percentage.
 */
public class PieLegendLayout implements Serializable {

	/*
	 * available styles
	 */
	public static final PieLegendLayout SHOW_LABEL = new PieLegendLayout(
			"PieLegendLayout.SHOW_LABEL" );
	/**
	 * Each layout is identified by its label string, which is also what is written to and read
	 * from XML.
	 */
	public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT = new PieLegendLayout(
			"PieLegendLayout.SHOW_LABEL_AND_AMOUNT" );
	public static final PieLegendLayout SHOW_LABEL_AND_PERCENTAGE = new PieLegendLayout(
			"PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE" );
	public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE = new PieLegendLayout(
			"PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE" );

	/**
	 * parse searches only this array, so a new layout must be added here to be readable from XML.
	 */
	private static final PieLegendLayout[] layouts = new PieLegendLayout[] {
			SHOW_LABEL, SHOW_LABEL_AND_AMOUNT, SHOW_LABEL_AND_PERCENTAGE,
			SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE };

	private final String label;

	/**
	 * Creates a new instance with the given key string.
	 * 
	 * @param label the label.
	 */
	private PieLegendLayout(String label) {
		// The label drives equals, hashCode and toString, so two layouts with the same label count
		// as equal.
		this.label = label;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {
		if( this == obj ) {
			return true;
		}
		if( !(obj instanceof PieLegendLayout) ) {
			return false;
		}
		PieLegendLayout pLL = (PieLegendLayout)obj;
		if( !toString().equals( pLL.toString() ) ) {
			return false;
		}
		return true;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return label.hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Formats and sets the labels based to the properties of the pie plot.
	 * 
	 * @param defaultPlot the default pie plot.
	 * @param pieChartPlot the corresponding chart model plot object.
	 * @param locale the locale to use for formatting numbers.
	 */
	void applyLabelFormat( org.jfree.chart.plot.PiePlot defaultPlot,
			PiePlot pieChartPlot, Locale locale ) {
		NumberFormat nf, pf;
		// Locale defaults for amounts and percentages are used unless the plot's item label format
		// is a NumberFormat.
		nf = NumberFormat.getInstance( locale );
		pf = NumberFormat.getPercentInstance( locale );
		if( pieChartPlot.getItemLabelFormat() instanceof NumberFormat ) {
			ChartFormat format = pieChartPlot.getItemLabelFormat();
			// The plot's own format is set to the requested locale and then replaces the
			// percentage or the amount format, depending on whether it is a percent format.
			format.setLocale( locale );
			if( ChartHelper.isPercentFormat( format ) ) {
				pf = (NumberFormat)format;
			} else {
				nf = (NumberFormat)format;
			}
		}
		// Section labels are only set on the extended pie plot; any other plot keeps its existing
		// labels.
		if( defaultPlot instanceof com.inet.report.chart.jfree.plot.ExtendedPiePlot ) {

			// the first argument selects which parts are shown: label, amount and/or percentage
			PieSectionLabels psl = null;
			// The selector grows from 0 for the label alone to 3 for label, amount and percentage.
			if( this.equals( SHOW_LABEL ) ) {
				psl = new PieSectionLabels( 0, nf, pf );
			} else if( this.equals( SHOW_LABEL_AND_AMOUNT ) ) {
				psl = new PieSectionLabels( 1, nf, pf );
			} else if( this.equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) ) {
				psl = new PieSectionLabels( 3,
						nf, pf );
			} else if( this.equals( SHOW_LABEL_AND_PERCENTAGE ) ) {
				psl = new PieSectionLabels( 2, nf, pf );
			}
			if( psl != null ) {
				( (com.inet.report.chart.jfree.plot.ExtendedPiePlot)defaultPlot ).setSectionLabels( psl );
			}
		}
	}

	StringBuffer toPropertyString( int indent ) {
		StringBuffer sb = new StringBuffer();
		ChartXmlUtils.appendValueElement( sb, indent, "LegendLayout",
				toString() );
		return sb;
	}

	static PieLegendLayout parse( Element e ) {
		// A missing, empty or unknown value falls back to SHOW_LABEL, so parsing never returns
		// null.
		PieLegendLayout result = SHOW_LABEL;
		String value = e.getAttribute( "value" ); //$NON-NLS-1$
		if( value.length() > 0 ) {
			for( int i = 0; i < layouts.length; i++ ) {
				if( layouts[i].toString().equals( value ) ) {
					return layouts[i];
				}
			}
		}
		return result;
	}

	/**
	 * Ensures the singleton contract during deserialization:
	 * 
	 * @return the instance as defined by the singleton contract.
	 * @throws ObjectStreamException on an object stream error.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Deserialized copies are mapped back to the shared constants so equality by identity also
		// holds.
		PieLegendLayout myLayout = null;
		if( equals( SHOW_LABEL ) ) {
			myLayout = SHOW_LABEL;
		} else if( equals( SHOW_LABEL_AND_AMOUNT ) ) {
			myLayout = SHOW_LABEL_AND_AMOUNT;
		} else if( equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) ) {
			myLayout = SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
		} else if( equals( SHOW_LABEL_AND_PERCENTAGE ) ) {
			myLayout = SHOW_LABEL_AND_PERCENTAGE;
		}
		return myLayout;
	}
}
