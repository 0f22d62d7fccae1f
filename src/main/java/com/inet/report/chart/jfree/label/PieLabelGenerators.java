package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a combination of Group name, Series name and Value lables
 * according to the incoming label position mode and the given formatter.
 */
public final class PieLabelGenerators {
	/**
	 * Holds a group generator whose pattern always is "{0}"
	 */
	private StandardPieSectionLabelGenerator baseGenerator;
	/**
	 * Holds a series generator whose pattern always is "{1}"
	 */
	private StandardPieSectionLabelGenerator seriesGenerator;	
	/**
	 * Holds a data value generator whose pattern always is "{2}"
	 */
	private StandardPieSectionLabelGenerator valueGenerator;
	/**
	 * Holds an integer representing the label position mode which is used for
	 * optional label generators seriesGenerator and valueGenerator:
	 * 0 none, 1 series, 2 value, 3 series and value
	 */
	private final int labelMode;

    /**
     * Get label positions without the possibility to set a custom pattern
     * and formatter.
     */	
    public PieLabelGenerators() {
    	// Mode 0 produces only the base label.
    	this(0, NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance());
    }
    
	/**
	 * Constructor
	 * 
	 * @param labelMode	0 none, 1 series, 2 value, 3 series and value
	 * @param labelFormat NumberFormat for data value label placement
	 * @param percentFormat NumberFormat for the percent value (optional)
	 */
	public PieLabelGenerators(int labelMode, NumberFormat labelFormat, NumberFormat percentFormat) {
		// Any mode other than 1, 2 or 3 leaves both optional generators null and, in
		// generateLabels, acts like mode 0.
		switch (labelMode) {
		
		  case 1:
		  	this.seriesGenerator = new StandardPieSectionLabelGenerator("{1}", labelFormat, percentFormat); // $NON-NLS-1$
		  	break;
		  	
		  case 2:
		  	this.valueGenerator = new StandardPieSectionLabelGenerator("{2}", labelFormat, percentFormat); // $NON-NLS-1$
			break;
			
		  case 3:
			this.seriesGenerator = new StandardPieSectionLabelGenerator("{1}", labelFormat, percentFormat); // $NON-NLS-1$
			this.valueGenerator = new StandardPieSectionLabelGenerator("{2}", labelFormat, percentFormat); // $NON-NLS-1$
			break;
		}
		
		this.labelMode = labelMode;
		this.baseGenerator = new StandardPieSectionLabelGenerator("{0}", labelFormat, percentFormat); // $NON-NLS-1$
	}
		
	/**
	 * Generates List for selected labels. The base label is always at position
	 * label[0]
	 * 
	 * @param pd the dataset
	 * @param key the section key
	 * @return the list of labels
	 */
	public final List generateLabels(PieDataset pd, Comparable key) {
		// The order base, series, value matches the column order that AlignedLegendTitle lays out.
		ArrayList labels = new ArrayList(3);
		String baseLabel = this.baseGenerator.generateSectionLabel(pd, key);
		labels.add(baseLabel);
		
		if (this.labelMode != 0) {
			if (this.labelMode == 3) {
				String seriesLabel = this.seriesGenerator.generateSectionLabel(pd, key);
				labels.add(seriesLabel);
				String valueLabel = this.valueGenerator.generateSectionLabel(pd, key);
				labels.add(valueLabel);
			} else if (this.labelMode == 1) {
				String seriesLabel = this.seriesGenerator.generateSectionLabel(pd, key);
				labels.add(seriesLabel);
			} else if (this.labelMode == 2) {
				String valueLabel = this.valueGenerator.generateSectionLabel(pd, key);
				labels.add(valueLabel);
			}
		}
				
		return labels;
	}
}
