/*
 * Models one summary of a report: an Operation applied to a first field, with an optional second
 * field, an nth parameter, an optional group and a name. The public constructor picks a default
 * operation from the field's value type and then builds a localized name from it. The static
 * generateLocalizedName overloads build that name and can add a " #n" suffix so it differs from
 * other summaries' names. getXMLElement and readXMLElement write and read a Sum element whose
 * first child is the first field, followed by the optional second field and group. matches
 * compares names only, while equals compares all state; notifyRemoval returns this summary when a
 * given list holds a field it uses.
 */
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

public class SumVO extends VO implements IEmptyCheck, IDiffConsumer, IMatchable {

  public enum Operation {
    Sum, Average, Variance, StdDeviation, Maximum, Minimum, Count, PopVariance, PopStdVariance, DistinctCount, Correlation,
    Covariance, WeightedAverage, Median, Percentile, NthLargest, NthSmallest, Mode, NthMostFrequent, Percentage,

    NoSummaryOperation;

    /**
     * Holds every constant except NoSummaryOperation, so that one is never offered by
     * getOperations; the order here sets the order of the list getOperations returns.
     */
    private static final Operation[] visibleOperations = new Operation[]{ SumVO.Operation.Sum, SumVO.Operation.Average,
                                                                          SumVO.Operation.Variance, SumVO.Operation.StdDeviation,
                                                                          SumVO.Operation.Maximum, SumVO.Operation.Minimum, SumVO.Operation.Count,
                                                                          SumVO.Operation.PopVariance, SumVO.Operation.PopStdVariance,
                                                                          SumVO.Operation.DistinctCount, SumVO.Operation.Correlation,
                                                                          SumVO.Operation.Covariance, SumVO.Operation.WeightedAverage,
                                                                          SumVO.Operation.Median, SumVO.Operation.Percentile,
                                                                          SumVO.Operation.NthLargest, SumVO.Operation.NthSmallest,
                                                                          SumVO.Operation.Mode, SumVO.Operation.NthMostFrequent, SumVO.Operation.Percentage };

    public static SumVO.Operation[] getVisibleOperations() {
      // Returns the same array instance on every call, and getOperations iterates it directly.
      return visibleOperations;
    }

    public final String getI18nKey() {
      return "SumOperation." + name();
    }

    /**
     * Determine that operation needs an nth parameter.
     *
     * @return true, if parameter is required.
     */
    public final boolean isNthRequired() {
      // Percentile counts as an nth operation here, so its percentage is kept in the same nth
      // field as NthLargest and NthSmallest.
      switch( this ) {
        case NthLargest:
        case NthSmallest:
        case Percentile:
        case NthMostFrequent:
          return true;
      }
      return false;
    }

    /**
     * Determine that operation needs an second field parameter.
     *
     * @return true, if the second field is required.
     */
    public final boolean isSecondFieldRequired() {
      switch( this ) {
        case Correlation:
        case Covariance:
        case WeightedAverage:
          return true;
      }
      return false;
    }
  }

  private FieldVO firstField;

  private FieldVO secondField;

  /**
   * Starts at 1; setNth also accepts 0 and rejects only negative values.
   */
  private int nth = 1;

  private Operation operation;

  private GroupVO group;

  /**
   * Used as the sole key in matches; setName rejects null and empty, but readXMLElement and copy
   * assign it without that check.
   */
  private String name;

  /**
   * Set the name of this summary.
   *
   * @param name not null, not an empty string
   */
  public void setName( String name ) {
    if( name == null || name.length() == 0 ) {
      throw new IllegalArgumentException( "Null or empty string as name not permitted" );
    }

    this.name = name;
  }

  /**
   * Create a summary for the given field.
   *
   * @param field the field to summarize
   * @param locale the language locale
   * @param fullTitle true if the full field name is needed
   */
  public SumVO( FieldVO field, Locale locale, boolean fullTitle ) {
    this();
    // Called before reading the value type, so a null field fails here with
    // IllegalArgumentException rather than a NullPointerException on the next line.
    setFirstField(field);
    // value types 0 and 5 can be summed, all others only counted
    if( field.getValueType() == 0 || field.getValueType() == 5 ) {
      setOperation(Operation.Sum);
    } else {
      setOperation(Operation.Count);
    }
    // Must run after the operation is set, because the generated name starts with the operation's
    // localized text.
    this.name = generateLocalizedName( this, fullTitle, locale );
  }

  /**
   * Constructor for derived classes (e.g. {@link InfocellVO}).
   */
  SumVO() {
    // Leaves firstField and operation null, so isEmpty reports true until both are set.
    super();
  }

  public FieldVO getFirstField() {
    return firstField;
  }

  public void setFirstField( FieldVO firstField ) {
    if( firstField == null ) {
      throw new IllegalArgumentException( "Parameter 'field' is null." );
    }
    this.firstField = firstField;
  }

  public FieldVO getSecondField() {
    return secondField;
  }

  public void setSecondField( FieldVO secondField ) {
    this.secondField = secondField;
  }

  public int getNth() {
    return nth;
  }

  public void setNth( int nth ) {
    if( nth < 0 ) {
      throw new IllegalArgumentException( "Parameter 'nth' is less than zero." );
    }
    this.nth = nth;
  }

  public Operation getOperation() {
    return operation;
  }

  public void setOperation( Operation operations ) {
    if( operations == null ) {
      throw new IllegalArgumentException( "Parameter 'operation' is null" );
    }
    this.operation = operations;
  }

  public GroupVO getGroup() {
    return group;
  }

  public void setGroup( GroupVO group ) {
    this.group = group;
  }

  /**
   * The name of this summary.
   *
   * @return String
   */
  public String getName() {
    return name;
  }

  @Override
  public SumVO copy() {
    // The constructor also picks an operation and generates a name with the default locale; both
    // are overwritten below, so the copy keeps this summary's operation and name.
    SumVO copy = new SumVO( firstField.copy(), Locale.getDefault(), false );

    copy.group = this.group != null ? this.group.copy() : null;
    copy.secondField = this.secondField != null ? this.secondField.copy() : null;
    copy.nth = nth;
    copy.operation = operation;
    copy.name = name;
    return copy;
  }

  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element result = document.createElement( AdHocXmlTag.Sum.name() );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.nth, String.valueOf( nth ) );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.operation, String.valueOf( operation ) );
    AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.name, name );
    // The first field must stay the first child, because readXMLElement reads child 0 as the first
    // field without checking its tag.
    result.appendChild( firstField.getXMLElement( document, locale ) );
    if( secondField != null ) {
      result.appendChild( secondField.getXMLElement( document, locale ) );
    }
    if( group != null ) {
      result.appendChild( group.getXMLElement( document, locale ) );
    }

    return result;
  }

  @Override
  public void readXMLElement( Element element ) {
    // parseInt throws NumberFormatException on a missing or non-numeric attribute, and
    // Operation.valueOf throws IllegalArgumentException on an unknown operation name.
    nth = Integer.parseInt( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.nth ) );
    operation = Operation.valueOf( AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.operation ) );
    name = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.name );
    NodeList children = element.getChildNodes();
    firstField = new FieldVO();
    // Requires the first child node to be the first field's element; a text node in that position
    // would fail the cast.
    firstField.readXMLElement( (Element)children.item( 0 ) );
    // Child elements after the first are told apart by tag name; if several Field elements follow,
    // the last one becomes the second field, and other tags are ignored.
    for( int i = 1; i < children.getLength(); i++ ) {
      Node node = children.item( i );
      if( AdHocXmlTag.Field.name().equals( node.getNodeName() ) ) {
        secondField = new FieldVO();
        secondField.readXMLElement( (Element)node );
      } else if( AdHocXmlTag.Group.name().equals( node.getNodeName() ) ) {
        this.group = new GroupVO();
        this.group.readXMLElement( (Element)node );
      }
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof SumVO ) ) {
      return false;
    }
    // Compares operation, nth, name and all three referenced VOs, whereas matches compares only
    // the name.
    if( firstField.equals( ( (SumVO)obj ).firstField )
        && ( secondField == null ? ( (SumVO)obj ).secondField == null : secondField.equals( ( (SumVO)obj ).secondField ) )
        && ( group == null ? ( (SumVO)obj ).group == null : group.equals( ( (SumVO)obj ).group ) ) && nth == ( (SumVO)obj ).nth
        && operation == ( (SumVO)obj ).operation
        && name.equals( ( (SumVO)obj ).name ) ) {
      return true;
    }
    return false;
  }

  /**
   * Generate the localized name of a summary.
   * 
   * @param sum not null
   * @param fullTitle true if the full field name is needed
   * @param locale the language locale
   *
   * @return String
   */
  public static String generateLocalizedName( SumVO sum, boolean fullTitle, Locale locale ) {
    String field;
    StringBuffer buf = new StringBuffer();

    if( sum.getOperation() != Operation.NoSummaryOperation ) {
      // The nth value is passed to the message lookup so operations such as NthLargest can include
      // it in their text; the result reads as operation text, separator text and field name, each
      // joined by one space.
      buf.append( Msg.getMsg( locale, sum.getOperation().getI18nKey(), Integer.valueOf( sum.getNth() ) ) )
          .append( " " ).append( Msg.getMsg( locale, "SumOperation.SumSeparator" ) ).append( " " );
    }

    // For NoSummaryOperation no prefix is added, so the name is only the field's display name.
    field = sum.getFirstField().getDisplayName( fullTitle );

    buf.append( field );

    return buf.toString();
  }

  /**
   * Generate the localized name of a summary that is unique among the names of other summaries.
   *
   * @param sum not null
   * @param otherSums not null
   * @param fullTitle true if the full field name is needed
   * @param locale the language locale
   *
   * @return String
   */
  public static String generateLocalizedName( SumVO sum, String[] otherSums, boolean fullTitle, Locale locale ) {
    String name = generateLocalizedName( sum, fullTitle, locale );

    final String NTH_SEPARATOR = " #";
    /*
     * Find the highest number already used as suffix for duplicates of this name.
     */
    String sumName = name + NTH_SEPARATOR;
    int dupsMaxNth = 0;
    boolean dup = false;

    // Example: with base name X and otherSums {"X", "X #1", "X #3", "X #a"}, "X" sets dup, the
    // suffixes 1 and 3 raise the maximum to 3, "X #a" is skipped by the catch, and the result is
    // "X #4".
    for( String s : otherSums ) {
      if( s.startsWith( name ) ) {
        if( s.equals( name ) ) {
          dup = true;
        } else if( s.startsWith( sumName ) ) {
          try {
            int posNth = Integer.parseInt( s.substring( sumName.length() ) );
            dupsMaxNth = Math.max( dupsMaxNth, posNth );
          } catch( NumberFormatException ee ) {
          }
        }
      }
    }
    // Numbered names alone do not force a suffix: otherSums {"X #2"} without an exact "X" returns
    // plain "X".
    if( !dup ) {
      return name;
    }
    /*
     * The next duplicate is numbered 'dupsMaxNth+1', so the first duplicate gives "Sum #1".
     */
    return sumName + ( ++dupsMaxNth );
  }

  @Override
  public List<VO> getReferencedVOs() {
    List<VO> referencedVOs = new ArrayList<VO>();

    // The first field is always in the list; the second field and the group are added only when
    // set.
    referencedVOs.add( firstField );

    if( secondField != null ) {
      referencedVOs.add( secondField );
    }
    if( group != null ) {
      referencedVOs.add( group );
    }
    return referencedVOs;
  }

  @Override
  public boolean matches( VO object ) {
    if( !( object instanceof SumVO ) ) {
      return false;
    }

    SumVO t = (SumVO)object;
    if( name.equals( t.name ) ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public List<VO> notifyRemoval( List<? extends VO> targetList ) {
    // Stops at the first element in targetList that hits: a FormattedFieldVO whose inner field
    // matches the first field, or any element matching the first or second field. The group is not
    // checked, and null means nothing here depends on the list.
    for( VO elem : targetList ) {
      if( elem instanceof FormattedFieldVO ) {
        FieldVO field = ( (FormattedFieldVO)elem ).getField();
        if( firstField.matches( field ) ) {
          List<VO> contentList = new ArrayList<VO>();
          contentList.add( this );
          return contentList;
        }
      }

      if( ( firstField.matches( elem ) ) || ( secondField != null && secondField.matches( elem ) ) ) {
        List<VO> contentList = new ArrayList<VO>();
        contentList.add( this );

        return contentList;
      }
    }

    return null;
  }

  @Override
  public boolean isEmpty() {
    if( firstField == null || operation == null ) {
      return true;
    }
    return false;
  }

  /**
   * Returns the resulting value type regarding the first field's value type
   * 
   * @return the value type
   */
  public int getValueType() {

    // Assumes operation is set; a null operation fails in this switch.
    switch( operation ) {

      case Median:
      case Percentile:
      case Sum:
      case WeightedAverage:
      case Average:
      case NthLargest:
      case NthSmallest:
      case NthMostFrequent:
      case Maximum:
      case Minimum:
      case Mode:
        // These operations return values taken from the field itself, so the result keeps the
        // first field's value type.
        return firstField.getValueType();

      case Covariance:
      case Correlation:
      case Variance:
      case StdDeviation:
      case PopVariance:
      case PopStdVariance:
      case Count:
      case DistinctCount:
      case Percentage:
        // These operations yield computed numbers or counts, so they report value type 0 whatever
        // the field type is.
        return 0;
    }
    // Reached only by NoSummaryOperation, which no case lists.
    return 0;
  }

  /**
   * Returns the Operations, depending on the value type of the field.
   * 
   * @param field the field
   * @param onlyVisible if true, only the count operations are added for non summable value types
   * @return the operations
   */
  public static List<Operation> getOperations( FieldVO field, boolean onlyVisible ) {
    List<Operation> allSumOperations;
    allSumOperations = new ArrayList<Operation>();

    int fieldtype = field.getValueType();

    // Splits the field's value type into three groups; any other value type falls into none of
    // them and gets only the two count operations.
    boolean isNumber = ( fieldtype == 3 || fieldtype == 2 || fieldtype == 4 );
    boolean isCountable = ( fieldtype == 0 || fieldtype == 5 );
    boolean isFixedText = ( fieldtype == 1 );

    for( Operation operation : Operation.getVisibleOperations() ) {

      // Count and DistinctCount are offered for every value type, whatever onlyVisible is.
      if( operation == Operation.Count || operation == Operation.DistinctCount ) {
        allSumOperations.add( operation );
        continue;
      }
      // Value types 0 and 5 get every visible operation, the same types the constructor gives Sum
      // by default.
      if( isCountable ) {
        allSumOperations.add( operation );
        continue;
      } else if( isNumber && !onlyVisible ) {
        switch( operation ) {
          case Maximum:
          case Minimum:
          case Mode:
          case NthLargest:
          case NthSmallest:
          case NthMostFrequent:
            allSumOperations.add( operation );
            break;
        }
        continue;
      } else if( isFixedText && !onlyVisible ) {
        switch( operation ) {
          case Maximum:
          case Minimum:
            allSumOperations.add( operation );
            break;
        }
        continue;
      }
    }
    return allSumOperations;
  }
}
