/*
 * Produces the text lines for one pie section: always the section key first, then the value, the
 * percentage or both, as a format type fixed at construction decides. The constructor creates only
 * the generators that type needs, and generateLabels calls only those, so the null ones are never
 * reached.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.data.general.PieDataset;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PieSectionLabels
{
    public static final int FORMAT_TYPE_NONE = 0;

    public static final int FORMAT_TYPE_NUMBER = 1;

    public static final int FORMAT_TYPE_PERCENT = 2;

    public static final int FORMAT_TYPE_BOTH = 3;

    /**
     * Pattern {0}, the section key; created for every format type.
     */
    private StandardPieSectionLabelGenerator labelGenerator;

    /**
     * Pattern {1}, the section value; null unless the type is NUMBER or BOTH.
     */
    private StandardPieSectionLabelGenerator numberLabelGenerator;

    /**
     * Pattern {2}, the section percentage; null unless the type is PERCENT or BOTH.
     */
    private StandardPieSectionLabelGenerator percentLabelGenerator;

    private final int formatType;

    /**
     * Creates a new section labels with default format types.
     */
    public PieSectionLabels()
    {
        // Defaults to key-only labels, using the default locale's number and percent formats.
        this( FORMAT_TYPE_NONE, NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance() );
    }

    /**
     * Creates a new section labels with the given format types.
     *
     * @param formatType
     *            the format type of the series and section label.
     * @param numberFormat
     *            the format of numbers.
     * @param percentFormat
     *            the format of percentages.
     */
    public PieSectionLabels( int formatType, NumberFormat numberFormat, NumberFormat percentFormat )
    {
        // A value outside 0 to 3 creates neither extra generator and later matches no branch in
        // generateLabels, so only the key line is produced.
        switch( formatType )
        {
            case FORMAT_TYPE_NUMBER:
                numberLabelGenerator = new StandardPieSectionLabelGenerator( "{1}", numberFormat, percentFormat );
                break;
            case FORMAT_TYPE_PERCENT:
                percentLabelGenerator = new StandardPieSectionLabelGenerator( "{2}", numberFormat, percentFormat );
                break;
            case FORMAT_TYPE_BOTH:
                numberLabelGenerator = new StandardPieSectionLabelGenerator( "{1}", numberFormat, percentFormat );
                percentLabelGenerator = new StandardPieSectionLabelGenerator( "{2}", numberFormat, percentFormat );
                break;
        }

        this.formatType = formatType;
        labelGenerator = new StandardPieSectionLabelGenerator( "{0}", numberFormat, percentFormat );
    }

    public List generateLabels( PieDataset dataset, Comparable key )
    {
        // Capacity 3 is the most lines possible: key, value and percent, always in that order.
        ArrayList labels = new ArrayList( 3 );
        labels.add( labelGenerator.generateSectionLabel( dataset, key ) );

        if( formatType != FORMAT_TYPE_NONE )
        {
            // add a line for the number and/or percent section
            if( formatType == FORMAT_TYPE_BOTH )
            {
                labels.add( numberLabelGenerator.generateSectionLabel( dataset, key ) );
                labels.add( percentLabelGenerator.generateSectionLabel( dataset, key ) );
            }
            else if( formatType == FORMAT_TYPE_NUMBER )
            {
                labels.add( numberLabelGenerator.generateSectionLabel( dataset, key ) );
            }
            else if( formatType == FORMAT_TYPE_PERCENT )
            {
                labels.add( percentLabelGenerator.generateSectionLabel( dataset, key ) );
            }
        }

        return labels;
    }
}
