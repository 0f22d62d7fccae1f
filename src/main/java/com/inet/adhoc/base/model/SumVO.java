package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VO for sums / averages aka "Modifications" in the AdhocReporting
 */
public class SumVO extends VO implements IEmptyCheck, IDiffConsumer, IMatchable {

    /**
     * All available operations for {@link SumVO SumVOs}
     */
    public enum Operation
    {
        /**
         * Sum up
         */
        Sum,
        /**
         * Average
         */
        Average,
        /**
         * Variance
         */
        Variance,
        /**
         * Std Deviation
         */
        StdDeviation,
        /**
         * Maximum Value
         */
        Maximum,
        /**
         * Minimum Value
         */
        Minimum,
        /**
         * Count of entities
         */
        Count,

        /**
         * Population variance
         */
        PopVariance,
        /**
         * Population std deviation
         */
        PopStdVariance,
        /**
         * Count of distinct entities
         */
        DistinctCount,
        /**
         * Correlation
         */
        Correlation,
        /**
         * Covariance (measure related)
         */
        Covariance,
        /**
         * WeightedAverage
         */
        WeightedAverage,
        /**
         * Median
         */
        Median,
        /**
         * Nth percentile
         */
        Percentile,
        /**
         * Nth largest value
         */
        NthLargest,
        /**
         * Nth smallest value
         */
        NthSmallest,
        /**
         * Mode
         */
        Mode,
        /**
         * Nth most frequent value
         */
        NthMostFrequent,
        /**
         * Percentage of total
         */
        Percentage,

        /**
         * Left out of visibleOperations, so the UI never offers it. generateLocalizedName omits
         * the operation prefix for it.
         */
        NoSummaryOperation;

        /**
         * The order of this array defines the order in the UI
         */
        private static final Operation[] visibleOperations =
            { Sum, Average, Variance, StdDeviation, Maximum, Minimum, Count, PopVariance, PopStdVariance, DistinctCount, Correlation,
              Covariance, WeightedAverage, Median, Percentile, NthLargest, NthSmallest, Mode, NthMostFrequent, Percentage };

        /**
         * Get the operations that should be visible and ordered in the UI
         *
         * @return the operations that should be visible and ordered in the UI
         */
        public static Operation[] getVisibleOperations()
        {
            return visibleOperations;
        }

        /**
         * Get the i18n key for the {@link Operation}
         *
         * @return the i18n key for the {@link Operation}
         */
        public final String getI18nKey()
        {
            return "SumOperation." + name();
        }

        /**
         * Check if the {@link Operation} requires the "nth" parameter
         *
         * @return <code>true</code> if the {@link Operation} requires the "nth" parameter
         */
        public final boolean isNthRequired()
        {
            switch( this )
            {
                case NthLargest:
                case NthSmallest:
                case NthMostFrequent:
                case Percentile:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Check if the {@link Operation} requires a second field
         *
         * @return <code>true</code> if the {@link Operation} requires second field
         */
        public final boolean isSecondFieldRequired()
        {
            switch( this )
            {
                case Correlation:
                case Covariance:
                case WeightedAverage:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * The field to take the content from. It may have string. But logically the content of this field must be a number
     * for any sum operation ( see {@link Operation} )
     * <p/>
     * For some summary functions this needs to find out if the field is a String or a Double value
     * <p/>
     * For {@link Operation#Covariance} and {@link Operation#Correlation} this is the first field,
     * {@link #secondField} is the second field
     */
    private FieldVO firstField;

    /**
     * The second field in case the operation needs a secondary source
     */
    private FieldVO secondField;

    /**
     * The nth value used in operations that need a second parameter like {@link Operation#Percentile}
     */
    private int nth = 1;

    /**
     * The operation/function to compute for {@link #firstField}
     */
    private Operation operation;

    /**
     * The group to contain this sum (can be <code>null</code>, in which case it's not part of a group)
     */
    private GroupVO group;

    /**
     * The name of the Sum
     */
    private String name;

    /**
     * Build a Sum for a given field. The summary functions will be given that way that they are most useful
     *
     * @param field     the field
     * @param locale    the locale on which the summary name will be build
     * @param isDesigner whether the short field name is used for the generated name
     */
    public SumVO( FieldVO field, Locale locale, boolean isDesigner )
    {
        setFirstField( field );

        // Value types 0 and 5 are the ones getOperations treats as integer. They default to Sum;
        // any other type defaults to Count.
        if( field.getValueType() == 0 || field.getValueType() == 5 )
        {
            setOperation( Operation.Sum );
        }
        else
        {
            setOperation( Operation.Count );
        }

        // The name is generated last because it reads the operation just set.
        name = generateLocalizedName( this, isDesigner, locale );
    }

    /**
     * Create a new, empty {@link SumVO}
     */
    SumVO()
    {
    }

    /**
     * @return the firstField
     */
    public FieldVO getFirstField()
    {
        return firstField;
    }

    /**
     * @param firstField the firstField to set
     */
    public void setFirstField( FieldVO firstField )
    {
        if( firstField == null )
        {
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        }

        this.firstField = firstField;
    }

    /**
     * @return the secondField
     */
    public FieldVO getSecondField()
    {
        return secondField;
    }

    /**
     * @param secondField the secondField to set
     */
    public void setSecondField( FieldVO secondField )
    {
        this.secondField = secondField;
    }

    /**
     * @return the nth
     */
    public int getNth()
    {
        return nth;
    }

    /**
     * @param nth the nth to set
     */
    public void setNth( int nth )
    {
        // Zero is accepted; only negative values are rejected. The default is 1.
        if( nth < 0 )
        {
            throw new IllegalArgumentException( "Parameter 'nth' is less than zero." );
        }

        this.nth = nth;
    }

    /**
     * Get the operation
     *
     * @return the operation
     */
    public Operation getOperation()
    {
        return operation;
    }

    /**
     * Set the operation
     *
     * @param operation the operation to set
     */
    public void setOperation( Operation operation )
    {
        if( operation == null )
        {
            throw new IllegalArgumentException( "Parameter 'operation' is null" );
        }

        this.operation = operation;
    }

    /**
     * Get the group to contain this sum (can be <code>null</code>, in which case it's not part of a group)
     *
     * @return the group to contain this sum
     */
    public GroupVO getGroup()
    {
        return group;
    }

    /**
     * Set the group to contain this sum (can be <code>null</code>, in which case it's not part of a group)
     *
     * @param group the group to contain this sum
     */
    public void setGroup( GroupVO group )
    {
        this.group = group;
    }

    /**
     * Get the name
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the name
     *
     * @param name the name
     */
    public void setName( String name )
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "Null or empty string as name not permitted" );
        }

        this.name = name;
    }

    @Override
    public SumVO copy()
    {
        // This constructor also builds a default name with the default locale; that name is then
        // overwritten by the copied name.
        SumVO copy = new SumVO( firstField.copy(), Locale.getDefault(), false );
        copy.group = group == null ? null : group.copy();
        copy.secondField = secondField == null ? null : secondField.copy();
        copy.nth = nth;
        copy.operation = operation;
        copy.name = name;
        return copy;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elementSum = doc.createElement( AdHocXmlTag.Sum.name() );
        // Writes all three attributes, so readXMLElement can parse nth as an int and operation
        // with valueOf.
        AdHocXmlAttribute.setAttribute( elementSum, AdHocXmlAttribute.nth, String.valueOf( nth ) );
        AdHocXmlAttribute.setAttribute( elementSum, AdHocXmlAttribute.operation, String.valueOf( operation ) );
        AdHocXmlAttribute.setAttribute( elementSum, AdHocXmlAttribute.name, name );

        elementSum.appendChild( firstField.getXMLElement( doc, locale ) );
        if( secondField != null )
        {
            elementSum.appendChild( secondField.getXMLElement( doc, locale ) );
        }
        if( group != null )
        {
            elementSum.appendChild( group.getXMLElement( doc, locale ) );
        }
        return elementSum;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        // A missing or non-numeric nth attribute throws NumberFormatException.
        nth = Integer.parseInt( AdHocXmlAttribute.getAttribute( elem, AdHocXmlAttribute.nth ) );
        operation = Operation.valueOf( AdHocXmlAttribute.getAttribute( elem, AdHocXmlAttribute.operation ) );
        name = AdHocXmlAttribute.getAttribute( elem, AdHocXmlAttribute.name );
        NodeList list = elem.getChildNodes();
        firstField = new FieldVO();
        // The first child element is the first field. Every later Field child is read as secondField,
        // and a later one overwrites an earlier one.
        int first = 0;
        while( first < list.getLength() && !( list.item( first ) instanceof Element ) )
        {
            first++;
        }
        firstField.readXMLElement( (Element)list.item( first ) );
        for( int i = first + 1; i < list.getLength(); i++ )
        {
            Node node = list.item( i );
            if( AdHocXmlTag.Field.name().equals( node.getNodeName() ) )
            {
                secondField = new FieldVO();
                secondField.readXMLElement( (Element)node );
            }
            else if( AdHocXmlTag.Group.name().equals( node.getNodeName() ) )
            {
                group = new GroupVO();
                group.readXMLElement( (Element)node );
            }
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof SumVO ) )
        {
            return false;
        }

        SumVO sum = (SumVO)o;
        // Requires name to be set; a SumVO without a name throws here. equals is overridden
        // without hashCode.
        if( firstField.equals( sum.firstField )
            && ( secondField == null ? sum.secondField == null : secondField.equals( sum.secondField ) )
            && ( group == null ? sum.group == null : group.equals( sum.group ) ) && nth == sum.nth
            && operation == sum.operation && name.equals( sum.name ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Create a localized default name for a Sum
     * <p/>
     * the name of an sum template gets dependent on the locale
     *
     * @return the name according to the currently set locale
     */
    public static String generateLocalizedName( SumVO sum, boolean shortFieldName, Locale locale )
    {
        StringBuffer out = new StringBuffer();

        if( sum.getOperation() != Operation.NoSummaryOperation )
        {
            // nth is passed as a message argument so Nth and Percentile labels can include it.
            out.append( Msg.getMsg( locale, sum.getOperation().getI18nKey(), sum.getNth() ) );
            out.append( " " ).append( Msg.getMsg( locale, "SumOperation.SumSeparator" ) ).append( " " );
        }

        String fieldDisplayName = sum.getFirstField().getDisplayName( shortFieldName );
        out.append( fieldDisplayName );


        return out.toString();
    }

    /**
     * Create an unique localized default name for a Sum. A number is added iff a sum with this name exist in {@code
     * registerdSums}
     * <p/>
     * the name of an sum template gets dependent on the locale
     *
     * @return the name according to the currently set locale
     */
    public static String generateLocalizedName( SumVO sum, String[] registerdSums, boolean shortFieldName, Locale locale )
    {
        // Builds the base name with the field name chosen by shortFieldName.
        String sumName = generateLocalizedName( sum, shortFieldName, locale );
        String startName = sumName + " #";
        boolean hasName = false;
        int maxN = 0;
        for( String registerdSum : registerdSums )
        {
            // Names that do not start with the base name, or that start with it but have another
            // suffix, are skipped. Non-numeric suffixes after " #" are also ignored.
            if( !registerdSum.startsWith( sumName ) )
            {
                continue;
            }
            if( registerdSum.equals( sumName ) )
            {
                hasName = true;
            }
            else if( registerdSum.startsWith( startName ) )
            {
                try
                {
                    int n = Integer.parseInt( registerdSum.substring( startName.length() ) );
                    if( n > maxN )
                    {
                        maxN = n;
                    }
                }
                catch( NumberFormatException e )
                {
                    continue;
                }
            }
        }
        // A number is added only if the plain name itself is taken. For example, with "Sum of X",
        // "Sum of X #2" and "Sum of X #5" registered, the result is "Sum of X #6". With only "Sum
        // of X #2", the result stays "Sum of X".
        if( !hasName )
        {
            return sumName;
        }
        sumName = sumName + " #" + ( maxN + 1 );
        return sumName;
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        List<VO> valueObjects = new ArrayList<>();
        valueObjects.add( firstField );
        if( secondField != null )
        {
            valueObjects.add( secondField );
        }
        if( group != null )
        {
            valueObjects.add( group );
        }
        return valueObjects;
    }

    @Override
    public boolean matches( VO other )
    {
        if( !( other instanceof SumVO ) )
        {
            return false;
        }
        SumVO sum = (SumVO)other;
        // Sums are matched by name alone, not by field or operation.
        return name.equals( sum.name );
    }

    @Override
    public List<VO> notifyRemoval( List<? extends VO> removedVOs )
    {
        // Returns a list with this sum as soon as its first field, the field inside a removed
        // formatted field, or its second field is removed. Returns null if none of these is
        // removed.
        for( VO vo : removedVOs )
        {
            if( vo instanceof FormattedFieldVO && firstField.matches( ( (FormattedFieldVO)vo ).getField() ) )
            {
                ArrayList<VO> removed = new ArrayList<VO>();
                removed.add( this );
                return removed;
            }
            else if( firstField.matches( vo ) )
            {
                ArrayList<VO> removed = new ArrayList<VO>();
                removed.add( this );
                return removed;
            }
            else if( secondField != null && secondField.matches( vo ) )
            {
                ArrayList<VO> removed = new ArrayList<VO>();
                removed.add( this );
                return removed;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        if( firstField == null || operation == null )
        {
            return true;
        }
        return false;
    }

    /**
     * Retrieve the ValueType for this {@link SumVO}
     *
     * @return the value type
     */
    public int getValueType()
    {
        // Count, dispersion and percentage results report type 0. Value-selecting and averaging
        // operations take the first field's type. NoSummaryOperation also falls through to 0.
        switch( operation )
        {
            case Count:
            case DistinctCount:
            case Covariance:
            case Correlation:
            case Variance:
            case StdDeviation:
            case PopStdVariance:
            case PopVariance:
            case Percentage:
                return 0;
            // these types are the same as they are registered as the field type
            case NthLargest:
            case NthSmallest:
            case NthMostFrequent:
            case Mode:
            case Maximum:
            case Minimum:
            case Percentile:
            case Median:
            case WeightedAverage:
            case Sum:
            case Average:
                return firstField.getValueType();
        }
        return 0;
    }

    /**
     * Create all possible {@link Operation Operations} for the given field
     *
     * @param field                     the field
     * @param imposeLimitedOperationSet Defines if the operations will be restricted to the supported operations
     *                                  by LocalDB
     * @return the valid {@link Operation Operations} for the given field
     */
    public static List<Operation> getOperations( FieldVO field, boolean imposeLimitedOperationSet )
    {
        List<Operation> out = new ArrayList<Operation>();
        int valueType = field.getValueType();
        // Types 2, 3 and 4 count as numeric, 0 and 5 as integer, and 1 as string. Any other type
        // gets only Count and DistinctCount.
        boolean isNumeric = valueType == 3 || valueType == 2 || valueType == 4;
        boolean isInt = valueType == 0 || valueType == 5;
        boolean isString = valueType == 1;
        for( Operation operation : Operation.getVisibleOperations() )
        {
            // Count and DistinctCount are allowed for every type, even under the limited set.
            if( operation == Operation.Count || operation == Operation.DistinctCount )
            {
                out.add( operation );
            }
            else if( isInt )
            {
                // Integer types get every visible operation, even when the limited set is imposed.
                out.add( operation );
            }
            else if( isNumeric && !imposeLimitedOperationSet )
            {
                switch( operation )
                {
                    case NthLargest:
                    case NthSmallest:
                    case NthMostFrequent:
                    case Minimum:
                    case Maximum:
                    case Mode:
                    {
                        out.add( operation );
                        break;
                    }
                }
            }
            else if( isString && !imposeLimitedOperationSet )
            {
                switch( operation )
                {
                    case Minimum:
                    case Maximum:
                    {
                        out.add( operation );
                        break;
                    }
                }
            }
        }

        return out;
    }

}
