package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GroupVO stores the properties of an used group field. These properties are sort order, interval definition and the field.
 */
public class GroupVO extends VO implements IDiffConsumer, IMatchable {

    /**
     * This enum lists up a sort order value.
     */
    public enum SortOrder {

        /**
         * sort ascending
         */
        Ascending,
        /**
         * sort descending
         */
        Descending,
        /**
         * sort as in original sort order
         */
        Original;

        /**
         * @return the i18n key for this enum
         */
        public final String getI18nKey() {
            // The keys are built from name(), so renaming a constant changes its i18n key and also
            // the value written by getXMLElement.
            return "SortOrder." + name();
        }
    }

    /**
     * group time periods
     */
    public enum TimePeriod {
        /**
         * group by day
         */
        Day,
        /**
         * group by week
         */
        Week,
        /**
         * group by two weeks
         */
        TwoWeeks,
        /**
         * group by half month
         */
        HalfMonth,
        /**
         * group by month
         */
        Month,
        /**
         * group by quarter
         */
        Quarter,
        /**
         * group by half year
         */
        HalfYear,
        /**
         * group by year
         */
        Year,
        /**
         * group by seconds
         */
        Second,
        /**
         * group by minutes
         */
        Minute,
        /**
         * group by hours
         */
        Hour,
        /**
         * group by ampm
         */
        AmPm;

        /**
         * @return the i18n key for this enum
         */
        public final String getI18nKey() {
            return "TimePeriod." + name();
        }
    }

    /**
     * how to interpret the group interval
     */
    public enum IntervalType {
        /**
         * continuous interval
         */
        Continuous,

        /**
         * periodic interval
         */
        Periodic;

        /**
         * @return the i18n key for this enum
         */
        public final String getI18nKey() {
            return "IntervalType." + name();
        }
    }

    /**
     * An ordinal check compares TimePeriod values against Second, so the date periods Day to Year
     * must stay before Second and the time periods after it.
     */
    private SortOrder sortOrder = SortOrder.Ascending;

    private TimePeriod groupingByTimePeriod = TimePeriod.Day;

    private IntervalType intervalType = IntervalType.Continuous;

    private FieldVO field;

    /**
     * Creates a GroupVO for the specified FieldVO.
     *
     * @param field The field for which this is a GroupVO.
     */
    public GroupVO( FieldVO field ) {
        // setField also checks the default Day period against the new field's type, so a value
        // type 3 field begins with Hour.
        setField( field );
    }

    /**
     * Only for XML reading; field stays null until readXMLElement, and most methods would throw
     * until then.
     */
    GroupVO() {
        super();
    }

    /**
     * Returns the field of this GroupVO.
     *
     * @return The field of this groupVO.
     */
    public FieldVO getField() {
        return field;
    }

    /**
     * Sets the field of this GroupVO.
     *
     * @param field The new Field.
     */
    public void setField( FieldVO field ) {
        if( field == null ) {
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        }
        this.field = field;
        // value type 3 only allows the periods from Second on
        if( field.getValueType() == 3 && groupingByTimePeriod.ordinal() < TimePeriod.Second.ordinal() ) {
            // Forced to Hour, not Second, when a date period (Day..Year) would be kept for a value
            // type 3 field.
            groupingByTimePeriod = TimePeriod.Hour;
        }
    }

    /**
     * Answer the sort order for the group
     *
     * @return the sortOrder
     */
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Set the field sort order for the group
     *
     * @param sortOrder the sort order
     */
    public void setSortOrder( SortOrder sortOrder ) {
        if( sortOrder == null ) {
            throw new IllegalArgumentException( "Parameter 'sortOrder' is null" );
        }
        this.sortOrder = sortOrder;
    }

    /**
     * Answer the time period of a group
     *
     * @return the groupingByTimePeriod
     */
    public TimePeriod getGroupingByTimePeriod() {
        return groupingByTimePeriod;
    }

    /**
     * Set the time period of a group.
     *
     * @param groupingByTimePeriod the time period
     */
    public void setGroupingByTimePeriod( TimePeriod groupingByTimePeriod ) {
        if( groupingByTimePeriod == null ) {
            throw new IllegalArgumentException( "Parameter 'groupingByTimePeriod' is null" );
        }
        // field must be set first; a date period given for a value type 3 field is quietly
        // replaced by Hour and no error is raised.
        if( field.getValueType() == 3 && groupingByTimePeriod.ordinal() < TimePeriod.Second.ordinal() ) {
            this.groupingByTimePeriod = TimePeriod.Hour;
        } else {
            this.groupingByTimePeriod = groupingByTimePeriod;
        }
    }

    /**
     * Answer the interval type of the group
     *
     * @return the intervalType
     */
    public IntervalType getIntervalType() {
        return intervalType;
    }

    /**
     * Set the interval type of the group
     *
     * @param intervalType the interval type
     */
    public void setIntervalType( IntervalType intervalType ) {
        if( intervalType == null ) {
            // The exception is created but never thrown, so null is stored here.
            new IllegalArgumentException( "Parameter 'intervalType' is null" );
        }
        this.intervalType = intervalType;
    }

    /**
     * Answer if this group contains a date/time field.
     *
     * @return true, if the group field contains a date/time field type
     */
    public boolean containsDateTimeField() {
        return FormattedFieldVO.isDateTimeFieldType( field.getValueType() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupVO copy() {
        // The constructor may change the period via setField, so it is overwritten right after
        // with the original value.
        GroupVO result = new GroupVO( field.copy() );
        result.groupingByTimePeriod = groupingByTimePeriod;
        result.sortOrder = sortOrder;
        result.intervalType = intervalType;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document document, Locale locale ) {
        Element element = document.createElement( AdHocXmlTag.Group.name() );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.sortOrder, sortOrder.name() );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.groupingByTime, groupingByTimePeriod.name() );
        AdHocXmlAttribute.setAttribute( element, AdHocXmlAttribute.intervalType, intervalType.name() );
        element.appendChild( field.getXMLElement( document, locale ) );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {
        // valueOf throws IllegalArgumentException for a missing or unknown name; the value type 3
        // period rule is not applied while reading.
        sortOrder = SortOrder.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.sortOrder ) );
        groupingByTimePeriod =
            TimePeriod.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.groupingByTime ) );
        intervalType = IntervalType.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.intervalType ) );

        NodeList children = element.getChildNodes();
        field = new FieldVO();
        // The field is the first child element; whitespace text before it is skipped.
        int first = 0;
        while( first < children.getLength() && !( children.item( first ) instanceof Element ) ) {
            first++;
        }
        field.readXMLElement( (Element)children.item( first ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof GroupVO ) ) {
            return false;
        }
        GroupVO groupVO = (GroupVO)obj;
        if( field.equals( groupVO.field ) && sortOrder == groupVO.sortOrder
            && groupingByTimePeriod == groupVO.groupingByTimePeriod && intervalType == groupVO.intervalType ) {
            return true;
        }
        return false;
    }

    /**
     * @return list with referenced VOs
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> result = new ArrayList<>();
        result.add( field );
        return result;
    }

    @Override
    public boolean matches( VO vo ) {
        if( !( vo instanceof GroupVO ) ) {
            return false;
        }
        GroupVO group = (GroupVO)vo;
        // Matching looks only at the field; sort order, period and interval type are ignored,
        // unlike equals.
        return field.matches( group.field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<VO> notifyRemoval( List<? extends VO> removables ) {
        // Returns this group wrapped in a list once any removed VO matches its field, and null
        // when none does.
        for( VO removable : removables ) {
            if( field.matches( removable ) ) {
                List<VO> result = new ArrayList<>();
                result.add( this );
                return result;
            }
        }
        return null;
    }
}
