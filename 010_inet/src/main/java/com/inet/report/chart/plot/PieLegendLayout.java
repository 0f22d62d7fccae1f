/*
 * Defines a fixed set of four pie legend layouts, each identified only by its name string, which
 * drives equality, hashing and the stored form. configureLegend turns the layout into a numeric
 * mode and installs a matching legend generator on the chart plot, with number formats taken from
 * the locale or the plot's item label format. toLegendXml writes the name, and fromElement reads
 * it back. readResolve maps a deserialized copy onto the shared constant with the same name.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.PieLegendGenerator;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.format.ChartFormat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The display layout of the legend entries.
 *
 */
@PublicApi
public class PieLegendLayout implements Serializable
{

    /**
     * Show the label.
     */
    public static final PieLegendLayout SHOW_LABEL = new PieLegendLayout( "PieLegendLayout.SHOW_LABEL" ); //$NON-NLS-1$

    /**
     * Show the amount of the section.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT = new PieLegendLayout( "PieLegendLayout.SHOW_LABEL_AND_AMOUNT" ); //$NON-NLS-1$

    /**
     * Show the percentage of the section.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_PERCENTAGE = new PieLegendLayout( "PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE" ); //$NON-NLS-1$

    /**
     * Show the amount and the percentage of the section.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE = new PieLegendLayout(
        "PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE" ); //$NON-NLS-1$

    /**
     * fromElement looks names up only in this array, so a new layout constant must be added here
     * or it can never be read back from XML.
     */
    private static final PieLegendLayout[] allLayouts = { SHOW_LABEL, SHOW_LABEL_AND_AMOUNT, SHOW_LABEL_AND_PERCENTAGE,
        SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE };

    private final String name;

    private PieLegendLayout( String name )
    {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof PieLegendLayout ) )
        {
            return false;
        }
        final PieLegendLayout layout = (PieLegendLayout)obj;
        // Comparing by name keeps equals consistent with hashCode, so a deserialized copy equals
        // its constant before readResolve replaces it.
        if( !toString().equals( layout.toString() ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return name;
    }

    void configureLegend( org.jfree.chart.plot.PiePlot chartPlot, PiePlot piePlot, Locale locale )
    {
        // Both formats start as locale defaults; the item label format can replace only one of
        // them, never both.
        NumberFormat amountFormat = NumberFormat.getInstance( locale );
        NumberFormat percentFormat = NumberFormat.getPercentInstance( locale );
        if( piePlot.getItemLabelFormat() instanceof NumberFormat )
        {
            ChartFormat labelFormat = piePlot.getItemLabelFormat();
            // The locale is set on the plot's own format object, so the change stays on that
            // object after this call.
            labelFormat.setLocale( locale );
            // For example, a percent label format becomes the percent format while amounts keep
            // the locale default, and any other number format does the reverse.
            if( ChartHelper.isPercentFormat( labelFormat ) )
            {
                percentFormat = (NumberFormat)labelFormat;
            }
            else
            {
                amountFormat = (NumberFormat)labelFormat;
            }
        }
        // For any other plot class, only the formats are built and nothing is installed.
        if( chartPlot instanceof InetPiePlot )
        {
            PieLegendGenerator legendGenerator = null;
            // Mode codes passed to the generator: 0 label only, 1 with amount, 2 with percentage,
            // 3 with both.
            if( equals( SHOW_LABEL ) )
            {
                legendGenerator = new PieLegendGenerator( 0, amountFormat, percentFormat );
            }
            else if( equals( SHOW_LABEL_AND_AMOUNT ) )
            {
                legendGenerator = new PieLegendGenerator( 1, amountFormat, percentFormat );
            }
            else if( equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) )
            {
                legendGenerator = new PieLegendGenerator( 3, amountFormat, percentFormat );
            }
            else if( equals( SHOW_LABEL_AND_PERCENTAGE ) )
            {
                legendGenerator = new PieLegendGenerator( 2, amountFormat, percentFormat );
            }
            // Stays null only if this instance equals none of the four constants.
            if( legendGenerator != null )
            {
                ( (InetPiePlot)chartPlot ).setMultiColumnLegendLabelGenerator( legendGenerator );
            }
        }
    }

    StringBuilder toLegendXml( int indent )
    {
        StringBuilder result = new StringBuilder();
        // The element name must match the "LegendLayout" name that PiePlot checks when reading
        // properties.
        ChartPropertyHelper.writeValueElement( result, indent, "LegendLayout", toString() ); //$NON-NLS-1$
        return result;
    }

    static PieLegendLayout fromElement( Element element )
    {
        // A missing attribute gives an empty string, and an unknown name finds no match; both fall
        // back to SHOW_LABEL. For example, value "PieLegendLayout.SHOW_LABEL_AND_AMOUNT" returns
        // that constant.
        PieLegendLayout pieLegendLayout = SHOW_LABEL;
        String name = element.getAttribute( "value" ); //$NON-NLS-1$
        if( name.length() > 0 )
        {
            for( int i = 0; i < allLayouts.length; i++ )
            {
                if( allLayouts[i].toString().equals( name ) )
                {
                    return allLayouts[i];
                }
            }
        }
        return pieLegendLayout;
    }

    /**
     * Returns the matching constant so code comparing layouts by reference keeps working after
     * deserialization; a name matching no constant yields null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        PieLegendLayout result = null;

        if( equals( SHOW_LABEL ) )
        {
            result = SHOW_LABEL;
        }
        else if( equals( SHOW_LABEL_AND_AMOUNT ) )
        {
            result = SHOW_LABEL_AND_AMOUNT;
        }
        else if( equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) )
        {
            result = SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
        }
        else if( equals( SHOW_LABEL_AND_PERCENTAGE ) )
        {
            result = SHOW_LABEL_AND_PERCENTAGE;
        }

        return result;
    }
}
