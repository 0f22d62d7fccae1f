package com.inet.report.chart.plot;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.dataset.BaseDataset;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class wraps multiple AbstractPlot objects that can differ in the concrete
 * subclass used and also in setting like visibility and color. It also contains
 * a constant that determines whether all axes or only group axes are shared.
 * <p>
 * Only plots of the same kind can be combined: either standard plots (2D bars,
 * lines, percent or stacked 2D areas) or continuous plots (lines, areas, bars).
 */
public class CombinedPlot implements ChartPlot {

    /**
     *  XML token for this plot.
     */
    public static final String TOKEN_COMBINED_PLOT = "CombinedPlot";

    /**
     * Indicates that the settings wishes only one sub plot out of the sub plots are visible
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS = 0;

    /**
     * Indicates that the settings wishes only one sub plot out of the sub plots are visible
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS = 1;

    /**
     * Indicates that the settings wishes multiple sub plots bu with a common group axis
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS = 2;

    /**
     * Indicates that the settings wishes multiple sub plots bu with a common data axis
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS = 3;

    /**
     * Order matters: index 0 decides which family, standard or continuous, every later plot must
     * belong to.
     */
    private ArrayList<AbstractPlot> plotList;
    private int combine;

    /**
     * Creates a new plot object with the default combination type.
     */
    public CombinedPlot() {
        this( COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS );
    }

    /**
     * Creates a new plot with this type of combination
     *
     * @param combine
     *            The type of combination
     */
    public CombinedPlot(int combine) {
        // Same four-value check as setCombineType, so a bad type fails at construction instead of
        // later.
        if (combine != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS &&
            combine != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS &&
            combine != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS &&
            combine != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS){
            throw new IllegalArgumentException( "Unknown combination type." );
        }
        plotList = new ArrayList<AbstractPlot>();
        this.combine = combine;
    }

    /**
     * Add a plot to this combination
     *
     * @param plot
     *            The plot to add
     */
    public void addPlot(AbstractPlot plot) {
        // The first plot fixes the family, so it only has to belong to one of the two families
        // itself.
        if (plotList.isEmpty()) {
            if (!isStandardCombinable(plot) &&!isContinuousCombinable(plot))
                throw new IllegalArgumentException("This is a not combinable plot");
            plotList.add( plot );
        } else {
            AbstractPlot checkedPlot = plotList.get( 0 );
            // A plot is accepted when it shares a family with the first plot, whichever family
            // that is.
            if (isStandardCombinable( checkedPlot ) && isStandardCombinable( plot )) {
                plotList.add( plot );
            } else if (isContinuousCombinable( checkedPlot ) && isContinuousCombinable( plot )) {
                plotList.add( plot );
            } else {
                throw new IllegalArgumentException("Cannot combine this plot with the other plots in the list.");
            }
        }
    }

    /**
     * Returns if the style of combine plot allows this plot to combine with others or not
     *
     * @param checkedPlot The plot to verify ability to combine with other plot
     * @return TRUE if the plot can combine with others, false otherwise
     */
    private static boolean isStandardCombinable( AbstractPlot checkedPlot ) {
        // Bars pass only in 2D plain, percent or stacked form; areas pass only as percent or
        // stacked 2D, never plain.
        ChartStyle s = checkedPlot.getStyle();
        if(s.equals( BarStyle.BAR2D )
            || s.equals( BarStyle.BAR2D_PERCENT )
            || s.equals( BarStyle.BAR2D_STACKED )){
            return true;
        } else if ( s instanceof LineStyle) {
            return true;
        } else if ( s.equals(AreaStyle.AREA2D_PERCENT)
                || s.equals(AreaStyle.AREA2D_STACKED)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if the style of combine plot allows this plot to combine with others or not
     *
     * @param checkedPlot The plot to verify ability to combine with other plot
     * @return TRUE if the plot can combine with others, false otherwise
     */
    private static boolean isContinuousCombinable(AbstractPlot checkedPlot) {
        // Matching is by type, so every instance of these three continuous styles qualifies.
        ChartStyle s = checkedPlot.getStyle();
        if (s instanceof ContinuousLineStyle
                || s instanceof ContinuousAreaStyle
                || s instanceof ContinuousBarStyle){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes a plot from this combination
     *
     * @param i
     *            Index of the plot
     * @return Removed plot
     */
    public AbstractPlot removePlot(int i) {
        // Removing index 0 makes the next plot the reference for the family check in addPlot.
        return plotList.remove( i );
    }

    /**
     * Returns a plot in this combination
     *
     * @param i
     *            Index of the plot
     * @return The requested plot
     */
    public AbstractPlot getPlot(int i) {
        return plotList.get( i );
    }

    /**
     * Gets the number of plots in this combination
     *
     * @return The size of this combination
     */
    public int size() {
        return plotList.size();
    }

    /**
     * @return the combine
     */
    public int getCombineType() {
        return combine;
    }

    /**
     * @param combine the combine to set
     */
    public void setCombineType(int combine) {
        // A value outside the four constants throws before the field changes, so the old type
        // stays in place.
        if (combine != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS &&
                combine != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS &&
                combine != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS &&
                combine != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS) {
            throw new IllegalArgumentException (
                "Unknown value of 'combineType': " + combine);
        }
        this.combine = combine;
    }

    /**
     * Update all title according to the indexes of the chart and settings.
     * This method is called when records are sorted or deleted.
     *
     * @param chart The chart to retrieve settings.
     */
    @Override
    public void refreshAutoTitles(Chart2 chart) {
        // Each sub plot refreshes its own titles; the shared header title is then given an empty
        // auto title.
        for (int i = 0; i < size(); i++) {
            getPlot( i ).refreshAutoTitles( chart );
        }
        ChartRenderer.setAutoTitle( chart.getHeaderTitle(), "" );
    }

    @Override
    public void saveProperties(PrintWriter out, int indent) {
        // Writes an opening CombinedPlot element with the type attribute, then each sub plot one
        // indent deeper, then the closing element.
        String StartTab = BaseUtils.getIndent( indent );
        int rel = indent + 1;
        StringBuilder e;
        e = new StringBuilder();
        XMLUtilities.writeAttribute( e, "type", String.valueOf(getCombineType()) );
        XMLUtilities.writeExpandedToken( out, StartTab, TOKEN_COMBINED_PLOT, e, false );
        for (int i = 0; i < plotList.size(); i++) {
            AbstractPlot plot = plotList.get( i );
            plot.saveProperties( out, rel );
        }
        XMLUtilities.writeExpandedToken( out, StartTab, TOKEN_COMBINED_PLOT, null, true );
    }

    @Override
    public List getReferencedObject() {
        // Builds a new list of the sub plots' references; null entries in the plot list are
        // skipped.
        List list = new ArrayList();
        for (int i = 0; i < size(); i++) {
            if (getPlot( i ) != null) {
                list.addAll( getPlot( i ).getReferencedObject() );
            }
        }
        return list;
    }

    @Override
    public void readProperties(Element e, Chart2 chart) {
        AbstractPlot cPlot;

        final String nonValue = "";
        // A missing type attribute yields an empty string, which leaves the current combine type
        // in place.
        String value = e.getAttribute( "type" );
        if (!value.equals( nonValue )) {
            // A non-numeric type throws NumberFormatException, which the catch block below does
            // not handle.
            setCombineType( Integer.parseInt( value ) );
        }

        NodeList children = e.getChildNodes();
        // Only child elements named "Plot" are read; text nodes and other elements are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item( i ) instanceof Element) {
                Element element = (Element)children.item( i );
                try {
                    if (element.getNodeName().equals( "Plot" )) {
                        value = element.getAttribute( "style" );
                        if (!value.equals( "" )) {
                            cPlot = null;

                            ChartStyle s = XMLUtilities.getChartStyleByName( value );
                            cPlot = s.getDefaultPlot();
                            // The plot is added before its properties are read, so the family
                            // check uses the default plot of that style.
                            addPlot( cPlot );

                            if (cPlot != null) {
                                cPlot.readProperties( element, chart );
                            } else {
                                throw new IllegalArgumentException("Reading sub plot failed.");
                            }
                        } else {
                            throw new IllegalArgumentException("Chart style name missing.");
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    BaseUtils.error( "Parsing Chart2 failed!" );
                    BaseUtils.error( ex );
                }

            }
        }

    }

    @Override
    public BaseDataset getDataset() {
        // A combined plot has no dataset of its own; the data belongs to the sub plots.
        return null;
    }

}
