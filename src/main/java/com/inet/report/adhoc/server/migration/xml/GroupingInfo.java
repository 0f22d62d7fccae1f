package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * Generic field grouping.
 */
public class GroupingInfo extends XmlElementReader
{
    /**
     * Sort order of a grouping.
     */
    public enum SortOrder2
    {
        Ascending,
        Descending,
        Original
    };

    /**
     * Time interval of a grouping.
     */
    public enum TimeGrouping
    {
        Day,
        Week,
        TwoWeeks,
        HalfMonth,
        Month,
        Quarter,
        HalfYear,
        Year,
        Second,
        Minute,
        Hour,
        AmPm
    }

    /**
     * Continuous, Periodic
     */
    public enum IntervalType
    {
        Continuous,
        Periodic
    }

    private FieldInfo field;

    private SortOrder2 sortOrder = SortOrder2.Ascending;
    
    private TimeGrouping groupingByTime = TimeGrouping.Day;
    
    private IntervalType intervalType = IntervalType.Continuous;

    GroupingInfo()
    {
    }

    /**
     * @return Returns the fieldVO.
     */
    public FieldInfo getField()
    {
        return field;
    }

    /**
     * @return Returns the sortOrder2.
     */
    public SortOrder2 getSortOrder()
    {
        return sortOrder;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        // All three attributes are required; an empty or unknown value makes valueOf throw, so the
        // defaults above only hold before parse.
        sortOrder = SortOrder2.valueOf( AttributeName.readAttribute( importNode, AttributeName.sortOrder ) );
        groupingByTime = TimeGrouping.valueOf( AttributeName.readAttribute( importNode, AttributeName.groupingByTime ) );
        intervalType = IntervalType.valueOf( AttributeName.readAttribute( importNode, AttributeName.intervalType ) );
        field = new FieldInfo();
        // The first child element is taken as the field; whitespace before it is skipped.
        field.parse( XmlListNode.firstChildElement( importNode ) );
    }
}
