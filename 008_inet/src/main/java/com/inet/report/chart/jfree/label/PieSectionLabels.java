/*
 * Produces, for one pie section, a list of label strings that starts with the section key,
 * followed by the value, the percentage or both, depending on the mode. Each part comes from its
 * own StandardPieSectionLabelGenerator with a single placeholder: {0} for key, {1} for value and
 * {2} for percentage.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PieSectionLabels
{

    private StandardPieSectionLabelGenerator sectionLabelGenerator;

    private StandardPieSectionLabelGenerator valueLabelGenerator;

    private StandardPieSectionLabelGenerator percentLabelGenerator;

    /**
     * Any mode other than 1, 2 or 3, including the default 0, creates no value or percent
     * generator and yields only the key label.
     */
    private final int mode;

    public PieSectionLabels()
    {
        // Mode 0 with the default number and percent formats, so the list holds only the section
        // key.
        this( 0, NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance() );
    }

    /**
     * @param mode display value (1), display %-value (2) or display both (3)
     * @param labelFormat the number format for the values
     * @param percentFormat the number format for the percent values
     */
    public PieSectionLabels( int mode, NumberFormat labelFormat, NumberFormat percentFormat )
    {
        switch( mode )
        {
            case 1:
                valueLabelGenerator = new StandardPieSectionLabelGenerator( "{1}", labelFormat, percentFormat );
                break;
            case 2:
                percentLabelGenerator = new StandardPieSectionLabelGenerator( "{2}", labelFormat, percentFormat );
                break;
            case 3:
                valueLabelGenerator = new StandardPieSectionLabelGenerator( "{1}", labelFormat, percentFormat );
                percentLabelGenerator = new StandardPieSectionLabelGenerator( "{2}", labelFormat, percentFormat );
                break;
        }
        this.mode = mode;
        // The key generator is created in every mode because generateLabels emits it first.
        sectionLabelGenerator = new StandardPieSectionLabelGenerator( "{0}", labelFormat, percentFormat );
    }

    public List generateLabels( PieDataset dataset, Comparable key )
    {
        // The order is fixed as key, value, percent, giving one to three entries. For example,
        // mode 3 for a section keyed A gives A, its formatted value and its formatted share.
        List labels = new ArrayList( 3 );

        labels.add( sectionLabelGenerator.generateSectionLabel( dataset, key ) );
        if( mode != 0 )
        {
            if( mode == 3 )
            {
                labels.add( valueLabelGenerator.generateSectionLabel( dataset, key ) );
                labels.add( percentLabelGenerator.generateSectionLabel( dataset, key ) );
            }
            else if( mode == 1 )
            {
                labels.add( valueLabelGenerator.generateSectionLabel( dataset, key ) );
            }
            else if( mode == 2 )
            {
                labels.add( percentLabelGenerator.generateSectionLabel( dataset, key ) );
            }
        }
        return labels;
    }
}
