/*
 * Reads a chart element. Three attributes set the dataset state, the chart type and the
 * orientation. Child elements fill the category grouping, the series grouping and the list of
 * summaries. Each child goes to a fresh GroupingInfo or SummaryDefinition, whose own parse reads
 * it, and the results are available through the getters once parse has run.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chart definition read from XML.
 */
public class ChartInfo extends XmlElementReader
{

    /**
     * Data set state of a chart.
     */
    public enum DatasetState
    {
        State_For_All_Records,
        State_For_Each_Record,
        State_For_One_Group,
        State_For_Two_Groups;
    }

    /**
     * Type of a chart.
     */
    public enum ChartType
    {
        Bar_2D,
        Bar_2D_Stacked,
        Bar_2D_Percent,
        Bar_2D_Boxed,
        Bar_3D,
        Bar_3D_Stacked,
        Bar_3D_Percent,
        Line,
        Line_Stacked,
        Line_Percent,
        Line_Marker,
        Line_Marker_Stacked,
        Line_Marker_Percent,
        Area_2D_Stacked,
        Area_2D_Percent,
        Area_3D_Stacked,
        Area_3D_Percent,
        Pie_2D,
        Pie_3D,
        Ring_2D,
        Ring_3D
    }

    private DatasetState datasetState;

    private ChartType chartType;

    private GroupingInfo category;

    private GroupingInfo series;

    /**
     * Starts empty and only grows, since parse appends without clearing, so parsing twice into one
     * instance accumulates summaries.
     */
    private List<SummaryDefinition> sums = new ArrayList<SummaryDefinition>();

    private boolean horizontal;

    /**
     * @return Returns the chartType.
     */
    public ChartType getChartType()
    {
        return chartType;
    }

    /**
     * @return Returns the category.
     */
    public GroupingInfo getCategory()
    {
        return category;
    }

    /**
     * @return Returns the series.
     */
    public GroupingInfo getSeries()
    {
        return series;
    }

    /**
     * @return Returns the sums.
     */
    public List<SummaryDefinition> getSums()
    {
        return sums;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        // Enum valueOf needs the exact constant name. A missing attribute reads as empty text from
        // getAttribute, which valueOf rejects with IllegalArgumentException, ending the parse.
        datasetState = DatasetState.valueOf( importNode.getAttribute( AttributeName.datasetState.name() ) );
        chartType = ChartType.valueOf( importNode.getAttribute( AttributeName.chartType.name() ) );
        // parseBoolean yields true only for "true" in any letter case, so a missing or different
        // value leaves the chart non-horizontal.
        horizontal = Boolean.parseBoolean( importNode.getAttribute( AttributeName.horizontal.name() ) );

        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            // Non-element nodes such as whitespace text or comments are skipped before the cast to
            // Element.
            if( !(nodes.item( i ) instanceof Element) )
            {
                continue;
            }
            Element n = (Element)nodes.item( i );
            String name = n.getNodeName();
            // A Category or Series element wraps the grouping element, so only its first child
            // element is parsed. A repeated Category or Series replaces the earlier one.
            if( name.equals( ElementName.Category.name() ) )
            {
                Element n0 = XmlListNode.firstChildElement( n );
                category = new GroupingInfo();
                category.parse( n0 );
            }
            else if( name.equals( ElementName.Series.name() ) )
            {
                Element n0 = XmlListNode.firstChildElement( n );
                series = new GroupingInfo();
                series.parse( n0 );
            }
            else if( name.equals( ElementName.Sum.name() ) )
            {
                // Sum elements are parsed directly and appended, so summaries keep document order
                // and may repeat.
                SummaryDefinition summary = new SummaryDefinition();
                summary.parse( n );
                sums.add( summary );
            }
        }
    }
}
