package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xml.sax.Attributes;

/** A field that represents a summary */
public class SummaryField extends Field implements ReferenceHolder, Validatable {

  /** symbol of the execute on DB property. */
  static final String EXECUTE_ON_DB_SYMBOL = "execute on db";

  /** the attribute code of the execute on DB property */
  static final int EXECUTE_ON_DB = 0x4761;

  /**
   * a sum operation field represents a calculation on a summary: for example the total number of sales in a month.
   * this field may even represent changing values: for example the number of sales in the current month.
   * @param reportRenderer The {@link ReportRenderer} the summary field is add to.
   */

  protected SummaryField( ReportRenderer reportRenderer ) {
    type = 11;
    report = reportRenderer;
    valueType = 6;
  }

  @Override
  public void setName( final String newName ) {
    if( newName == null || newName.length() == 0 ) {
      throw new IllegalArgumentException( "The name of a sum field cannot be empty." );
    } else if( newName.equals( name ) ) {
      // same name is fine
      return;
    } else if( report == null ) {
      // field is not add to "report" yet
      return;
    } else if( Fields.containsFieldName( report.fieldList, newName ) ) {
      // A name already used by another field of the report is rejected before any rename is
      // attempted.
      throw ErrorFactory.nameAlreadyExistsException( "SummaryField", newName, null );
    }
    try {
      rename( newName );
      return;
    } catch( ReportException e ) {
      // Rename failures surface as IllegalArgumentException, which the retry loops in
      // assignDefaultName catch.
      throw new IllegalArgumentException( "Name not allowed", e );
    }
  }

  String assignDefaultName() {
    // A name that was present before the first assignment is kept. From the first generating call
    // on, nameAssigned is true and every later call regenerates.
    if( nameAssigned == false && name != null && name.length() != 0 ) {
      return getName();
    }
    nameAssigned = true;
    String newName = null;
    if( getField() != null ) {
      // For example, SUM on "Amount" grouped by "Region" yields "Sum Amount,Region". Later tries
      // append " (1)" through " (49)".
      newName = getOperationName( getSummaryOperation() ) + " " + getField().getName();
      Group group = getGroup();
      if( group != null ) {
        newName += ',' + group.getField().getName();
      }
      for( int i = 0; i < 50; i++ ) {
        String tryName;
        if( i == 0 ) {
          tryName = newName;
        } else {
          tryName = newName + " (" + i + ")";
        }
        try {
          setName( tryName );
          return tryName;
        } catch( Exception ex ) {
          // try again
        }
      }
    }
    // With a fixed seed, every call draws the same sequence of candidates. A taken name simply
    // fails setName and the next draw is tried.
    Random random = new Random( 1000000 );
    for( int i = 0; i < 50; i++ ) {
      try {
        setName( "sum Field " + random.nextFloat() );
        return getName();
      } catch( Exception ex ) {
        // try again
      }
    }
    // If all 50 random tries fail, the current name is returned unchanged.
    return getName();
  }

  /**
   * Sets the summary operation.
   * @param summaryOperation one of the operation constants of this class
   */
  public final void setSummaryOperation( int summaryOperation ) {
    this.summaryOperation = summaryOperation;
  }

  /**
   * Returns the summary operation.
   * @return the summary operation
   */
  public int getSummaryOperation() {
    return summaryOperation;
  }

  /** the encoded change type (low byte) and reset type (high byte) */
  int typeFlags;

  /** the Nth value for NthLargest, NthSmallest and so on */
  int summaryNth;

  /** the summary operation */
  int summaryOperation;
  
  /** execute the sum field on the DB with a native aggregate function. */
  boolean executeOnDb;

  Object cachedValue;

  Field field2nd;

  int position;

  int extraIndex;

  /** the field that triggers a change */
  Field changeField;

  /** the field that triggers a reset */
  Field resetField;

  /** the group that triggers a reset */
  Group resetGroup;

  /** if true, then the summary result in a crosstab or a summary report has to be shown as percent value */
  private boolean showPercentVal = false;

  /** the source index for chart summary fields */
  private int chartSourceIndex = -1;

  /** the choice for displaying the field in a chart */
  int chartFieldSelect = 2;

  private boolean nameAssigned = false;

  /** for base opertation */
  public static final int SUM = 0;

  /** for base opertation */
  public static final int AVERAGE = 1;

  /** for base opertation */
  public static final int SAMPLE_VARIANCE = 2;

  /** returns the unbiased sample standard deviation of a set of values. */
  public static final int SAMPLE_STANDARD_DEVIATION = 3;

  /** for base opertation */
  public static final int MAXIMUM = 4;

  /** for base opertation */
  public static final int MINIMUM = 5;

  /** for base opertation */
  public static final int COUNT = 6;

  /** for base opertation */
  public static final int POP_VARIANCE = 7;

  /** for base opertation */
  public static final int POP_STANDARD_DEVIATION = 8;

  /** for base opertation */
  public static final int DISTINCT_COUNT = 9;

  public static final int CORRELATION = 10;

  /** for base opertation */
  public static final int COVARIANCE = 11;

  /** for base opertation */
  public static final int WEIGHTED_AVERAGE = 12;

  /** for base opertation */
  public static final int MEDIAN = 13;

  /** for base opertation */
  public static final int PERCENTILE = 14;

  /** nth largest among all values. */
  public static final int NTH_LARGEST = 15;

  /** nth smallest among all values. */
  public static final int NTH_SMALLEST = 16;

  public static final int MODE = 17;

  /** nth most frequent among all values. */
  public static final int NTH_MOST_FREQUENT = 18;

  /** percentage */
  public static final int PERCENTAGE = 19;

  /**
   * no summary operation
   */
  public static final int NO_SUMMARY_OPERATION = 20;

  public static final int SUMMARY_REPORT = 0;

  public static final int SUMMARY_CROSSTAB = 1;

  public static final int SUMMARY_CHART = 3;

  /** An operation on a summary field. For api see {@link SummaryField}. */
  public static enum SummaryOperation {
    /** Sum */
    Sum( SummaryField.SUM, "Sum" ),

    /** Average */
    Average( SummaryField.AVERAGE, "Average" ),

    /** Variance */
    Variance( SummaryField.SAMPLE_VARIANCE, "Variance" ),

    /** StdDeviation */
    StdDeviation( SummaryField.SAMPLE_STANDARD_DEVIATION, "StdDeviation" ),

    /** Maximum */
    Maximum( SummaryField.MAXIMUM, "Maximum" ),

    /** Minimum */
    Minimum( SummaryField.MINIMUM, "Minimum" ),

    /** Count */
    Count( SummaryField.COUNT, "Count" ),

    /** PopVariance */
    PopVariance( SummaryField.POP_VARIANCE, "PopVariance" ),

    /** PopStdVariance */
    PopStdVariance( SummaryField.POP_STANDARD_DEVIATION, "PopStdVariance" ),

    /** DistinctCount */
    DistinctCount( SummaryField.DISTINCT_COUNT, "DistinctCount" ),

    /** Correlation */
    Correlation( SummaryField.CORRELATION, "Correlation" ),

    /** Covariance */
    Covariance( SummaryField.COVARIANCE, "Covariance" ),

    /** WeightedAverage */
    WeightedAverage( SummaryField.WEIGHTED_AVERAGE, "WeightedAverage" ),

    /** Median */
    Median( SummaryField.MEDIAN, "Median" ),

    /** Percentile */
    Percentile( SummaryField.PERCENTILE, "Percentile" ),

    /** NthLargest */
    NthLargest( SummaryField.NTH_LARGEST, "NthLargest" ),

    /** NthSmallest */
    NthSmallest( SummaryField.NTH_SMALLEST, "NthSmallest" ),

    /** Mode */
    Mode( SummaryField.MODE, "Mode" ),

    /** NthMostFrequent */
    NthMostFrequent( SummaryField.NTH_MOST_FREQUENT, "NthMostFrequent" ),

    /** Percentage */
    Percentage( SummaryField.PERCENTAGE, "Percentage" ),

    /** no summary operation */
    NoSummaryOperation( SummaryField.NO_SUMMARY_OPERATION, "NoSummaryOperation" );

    private int id;

    private String name;

    private SummaryOperation( int id, String name ) {
      this.id = id;
      this.name = name;
    }

    int getID() {
      return id;
    }

    String getName() {
      return name;
    }
  }

  /**
   * Returns the string expression for the summary operation.
   * @param value the integer value of the constant in this class.
   * @return the String expression for the summary operation.
   */
  public static final String getOperationName( int value ) {
    // The range check relies on each operation id equalling its enum ordinal (0..20). For example,
    // 4 gives "Maximum", and -1 or 21 gives "NoSummaryOperation".
    if( value < 0 || value >= SummaryOperation.values().length ) {
      return SummaryOperation.NoSummaryOperation.name;
    }
    for( int i = 0; i < SummaryOperation.values().length; i++ ) {
      SummaryOperation so = SummaryOperation.values()[value];
      if( so.id == value ) {
        return so.name;
      }
    }
    return "";
  }

  /**
   * Returns the integer representation of the summary operation.
   * @param operation the string value represents an operation in this class.
   * @return the integer representation of the summary operation.
   */
  public static final int getSummaryOperation( String operation ) {
    try {
      // Matches the enum constant name exactly, including case. An unknown name gives 20
      // (NoSummaryOperation). A null name makes valueOf throw NullPointerException, which is not
      // caught here.
      return SummaryOperation.valueOf( operation ).id;
    } catch( IllegalArgumentException ile ) {
      return SummaryOperation.NoSummaryOperation.id;
    }
  }

  /**
   * @return the type of the SummaryField to evaluate inside the crosstab or a report
   */
  public int getSummaryFieldType() {
    return groupNumberType;
  }

  /**
   * @param summaryType the type of the SummaryField to evaluate inside the crosstab or a report
   */
  public void setSummaryFieldType( int summaryType ) {
    this.groupNumberType = summaryType;
  }

  /** reset type */
  private static final int RESET_NEVER = 0;

  /** reset type */
  private static final int RESET_ON_CHANGE_OF_FIELD = 1;

  /** reset type */
  private static final int RESET_ON_CHANGE_OF_GROUP = 2;

  /** reset type */
  private static final int RESET_USING_FORMULA = 3;

  /**
   * for debug purposes.
   */
  private static final String[] RESET_TYPE_NAMES = new String[] {
    "RESET_NEVER", "RESET_ON_CHANGE_OF_FIELD", "RESET_ON_CHANGE_OF_GROUP", "RESET_USING_FORMULA" };

  /**
   * Sets the reset type of the SummaryField.
   */
  private void setResetType( int resetType ) {
    if( resetType >= RESET_NEVER && resetType <= RESET_USING_FORMULA ) {
      // The reset type lives in the high byte and the change type in the low byte is kept. For
      // example, reset type 2 on flags 0x0003 gives 0x0203. Values outside 0..3 leave the flags
      // unchanged.
      typeFlags = (typeFlags & 0xff) | (resetType << 8);
    }
  }

  /**
   * Returns the current reset type of the summary field.
   */
  private int getResetType() {
    // Everything above the low byte is returned, so unexpected high bits from loaded flags yield a
    // value that getResetField rejects with IllegalStateException.
    return (typeFlags >> 8);
  }

  /**
   * Returns the SummaryField's reset field if to restart.
   */
  public Field getResetField() {
    final int resetType = getResetType();
    switch( resetType ) {
      case RESET_NEVER:
        return null;
      case RESET_ON_CHANGE_OF_FIELD:
        if( resetField != null && resetField.type == 14 ) {
          return resetField;
        }
        return null;
      case RESET_ON_CHANGE_OF_GROUP:
        if( resetGroup != null ) {
          return resetGroup.groupNameField;
        }
        //$FALL-THROUGH$ to handle the groups as formula resets
      case RESET_USING_FORMULA:
        if( resetField != null && resetField.type == 13 ) {
          return resetField;
        }
        return null;
      default:
        throw new IllegalStateException( "Unknown resetType " + resetType );
    }
  }

  /**
   * @param resetField The resetField to set. Must be null, {@link FormulaField} or {@link Group#getName}.
   */
  public void setResetField( Field resetField ) {
    if( resetField == null ) {
      setResetType( RESET_NEVER );
      this.resetField = null;
      this.resetGroup = null;
      updateReferences();
      return;
    }
    switch( resetField.type ) {
      case 12:
        setResetType( RESET_ON_CHANGE_OF_GROUP );
        this.resetGroup = resetField.getGroup();
        break;
      case 13:
        setResetType( RESET_USING_FORMULA );
        break;
      case 14:
        setResetType( RESET_ON_CHANGE_OF_FIELD );
        break;
    }
    this.resetField = FormulaField.convertPropertyFormula( resetField );
    // Re-derives the change type and group with the existing change field. Setting a reset alters
    // typeFlags, which can turn a plain summary into a running total. For example, 0x0001 becomes
    // 0x0101, so a group change field then maps to CHANGE_ON_CHANGE_OF_GROUP, and a null one to
    // CHANGE_FOR_EACH_RECORD.
    setChangeField( this.changeField );
    updateReferences();
  }

  /** change type */
  private static final int CHANGE_FOR_EACH_RECORD = 0;

  /** change type */
  private static final int CHANGE_ON_CHANGE_OF_FIELD = 1;

  /** change type */
  private static final int CHANGE_ON_CHANGE_OF_GROUP = 2;

  /** change type */
  private static final int CHANGE_USING_FORMULA = 3;

  /**
   * for debug purposes.
   */
  private static String[] CHANGE_TYPE_NAMES = new String[] {
    "CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP", "CHANGE_USING_FORMULA" };

  public static final int ON_CHANGE_OF = 2;

  public static final int FOR_EACH_RECORD = 1;

  public static final int FOR_ALL_RECORDS = 0;

  /**
   * Sets the change type of the SummaryField.
   */
  private void setChangeType( int changeType ) {
    if( changeType >= CHANGE_FOR_EACH_RECORD && changeType <= CHANGE_USING_FORMULA ) {
      // Only the low byte is replaced, and the reset byte at 0xff00 is kept. Values outside 0..3
      // are ignored.
      typeFlags = (typeFlags & 0xff00) | changeType;
    }
  }

  /**
   * Return the current changeType of the summary field.
   */
  private int getChangeType() {
    return (typeFlags & 0xff);
  }

  /**
   * Returns the SummaryField's restart field if to restart.
   */
  public Field getChangeField() {
    final int changeType = getChangeType();
    switch( changeType ) {
      case CHANGE_FOR_EACH_RECORD:
        return null;
      case CHANGE_ON_CHANGE_OF_FIELD:
        if( getRunningTotal() ) {
          if( changeField != null && changeField.type == 14 ) {
            return changeField;
          }
          return null;
        }
        //$FALL-THROUGH$ to handle the groups as formula changes
      case CHANGE_ON_CHANGE_OF_GROUP:
        if( getGroup() != null ) {
          return getGroup().groupNameField;
        }
        return null;
      case CHANGE_USING_FORMULA:
        if( changeField != null && changeField.type == 13 ) {
          return changeField;
        }
        return null;
      default:
        throw new IllegalStateException( "Unknown changeType " + changeType );
    }
  }

  /**
   * @param changeField The changeField to set. Must be null or any Group.field otherwise
   */
  public void setChangeField( Field changeField ) {
    if( changeField == null ) {
      setGroup( null );
      if( getRunningTotal() ) {
        setChangeType( CHANGE_FOR_EACH_RECORD );
        isRefreshed();
        updateReferences();
      } else {
        isRefreshed();
        updateReferences();
        return;
      }
    } else {
      switch( changeField.type ) {
        case 12:
          // Which change type is chosen depends on getRunningTotal() as evaluated here, before
          // changeField is assigned below.
          setChangeType( getRunningTotal() == false ? CHANGE_ON_CHANGE_OF_FIELD : CHANGE_ON_CHANGE_OF_GROUP );
          setGroup( changeField.getGroup() );
          break;
        case 13:
          setChangeType( CHANGE_USING_FORMULA );
          break;
        case 14:
          setChangeType( CHANGE_ON_CHANGE_OF_FIELD );
          break;
      }
    }
    this.changeField = FormulaField.convertPropertyFormula( changeField );
    isRefreshed();
    updateReferences();
  }

  /**
   * Returns the Nth value for NthLargest, NthSmallest and so on.
   * @return the Nth value
   */
  public int getSummaryNth() {
    return summaryNth;
  }

  /**
   * Sets the Nth value for NthLargest, NthSmallest and so on.
   * @param nth The Nth value
   */
  public void setSummaryNth( int nth ) {
    this.summaryNth = nth;
  }

  /**
   * If set to true, then the summary result in a crosstab or a summary report has to be shown as percent value.
   * @param showPercentVal if true, then the summary result in a crosstab or a summary report has to be shown as
   *        percent value
   */
  public void setShowPercentVal( boolean showPercentVal ) {
    this.showPercentVal = showPercentVal;
  }

  /**
   * If set to true, then the summary result in a crosstab or a summary report has to be shown as percent value.
   * @return true if the summary result in a crosstab or a summary report has to be shown as percent value.
   */
  public boolean getShowPercentVal() {
    return showPercentVal;
  }

  /**
   * Sets the choice of the user for displaying the field on separate series or as unique series.
   * @param chartFieldSelect the choice of the user
   */
  public void setChartFieldSelect( int chartFieldSelect ) {
    this.chartFieldSelect = chartFieldSelect;
  }

  /**
   * Returns the choice of the user for displaying the field on separate series or as unique series.
   * @return the choice of the user.
   */
  public int getChartFieldSelect() {
    return chartFieldSelect;
  }

  /**
   * Sets the source index of the summary field for chart elements.
   * @param chartSourceIndex the source index of the summary field for chart elements.
   */
  @Deprecated
  public void setChartSourceIndex( int chartSourceIndex ) {
    this.chartSourceIndex = chartSourceIndex;
  }

  /**
   * Returns the source index of the summary field for chart elements.
   * @return the source index of the summary field for chart elements.
   */
  @Deprecated
  public int getChartSourceIndex() {
    return chartSourceIndex;
  }

  /**
   * Returns true if the sumfield is a running total.
   * @return true if the sumfield is a running total.
   */
  public boolean getRunningTotal() {
    // Any flag combination other than exactly 1 (change on field, reset never), or any stored
    // change field, makes this a running total. For example, 0x0201 (change type 1, reset type 2)
    // counts as a running total.
    if( changeField != null || typeFlags != 1 ) {
      return true;
    }
    return false;
  }

  /**
   * Sets the running total state.
   * @param runningTotal if true, the summary field is a running total.
   */
  public void setRunningTotal( boolean runningTotal ) {
    if( runningTotal ) {
      if( getRunningTotal() == false ) {
        // Only switches to per-record counting if the field was not already a running total. An
        // existing running-total setup is kept.
        typeFlags = CHANGE_FOR_EACH_RECORD;
      }
    } else {
      // A plain summary has no change field and the flag value exactly 1. This also clears any
      // reset type in the high byte.
      changeField = null;
      typeFlags = CHANGE_ON_CHANGE_OF_FIELD;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  Field[] getSubFields( int max ) {
    return new SummaryField[max];
  }

  /**
   * Returns the value type of the summary field.
   * @return the value type of the summary field, or -1 if it cannot be determined
   */
  @Override
  public int getValueType() {
    try {
      return computeValueType();
    } catch( ReportException ex ) {
      // Any type error is reported as -1 instead of propagating. validate() calls computeValueType
      // directly to get the exception.
      return -1;
    }
  }

  private int computeValueType() throws ReportException {
    if( getField() == null ) {
      return -1;
    }
    switch( summaryOperation ) {
      case SUM:
      case AVERAGE:
        // The low four bits of the source field's value type are used. Only 6 and 7 pass; any
        // other type throws WrongValueType.
        valueType = (getField().getValueType() & 0x0f);
        if( valueType != 6 && valueType != 7 ) {
          throw ReportExceptionFactory.createReportException(
            ErrorCode.WrongValueType,
            new Object[] { "NUMBER or CURRENCY", getValueTypeName(), paramString() } );
        }
        break;
      case COUNT:
      case DISTINCT_COUNT:
        valueType = 6;
        break;
      case MAXIMUM:
      case MINIMUM:
        valueType = (getField().getValueType() & 0x0f);
        break;
      case PERCENTAGE:
        valueType = 6;
        break;
      case COVARIANCE:
      case CORRELATION:
      case WEIGHTED_AVERAGE:
        if( field2nd == null ) {
          // These operations need a second field; without one the type is undetermined (-1).
          return -1;
        }
        int valueType1 = (getField().getValueType() & 0x0f);
        int valueType2 = (field2nd.getValueType() & 0x0f);
        if( valueType1 == 6 && (valueType2 == 6 || valueType2 == 7) ) {
          // The first field's type decides the result when both are numeric (6 or 7).
          this.valueType = valueType1;
        } else if( valueType1 == 7 && (valueType2 == 6 || valueType2 == 7) ) {
          this.valueType = valueType1;
        } else {
          // valueType is set before throwing so that getValueTypeName() in the error message
          // reports the offending type.
          if( valueType1 == 6 ) {
            this.valueType = valueType2;
          } else {
            this.valueType = valueType1;
          }
          throw ReportExceptionFactory.createReportException(
            ErrorCode.WrongValueType,
            new Object[] { "NUMBER", getValueTypeName(), paramString() } );
        }
        return this.valueType;
      case SAMPLE_VARIANCE:
      case POP_VARIANCE:
      case POP_STANDARD_DEVIATION:
        valueType1 = (getField().getValueType() & 0x0f);
        if( valueType1 != 6 && valueType1 != 7 ) {
          throw ReportExceptionFactory.createReportException(
            ErrorCode.WrongValueType,
            new Object[] { "NUMBER", getValueTypeName(), paramString() } );
        }
        // Variance results are always type 6, even for a type-7 source.
        valueType = 6;
        break;
      case MEDIAN:
      case PERCENTILE:
      case SAMPLE_STANDARD_DEVIATION:
        valueType = (getField().getValueType() & 0x0f);
        if( valueType != 6 && valueType != 7 ) {
          throw ReportExceptionFactory.createReportException(
            ErrorCode.WrongValueType,
            new Object[] { "NUMBER or CURRENCY", getValueTypeName(), paramString() } );
        }
        break;
      default:
        valueType = (getField().getValueType() & 0x0f);
    }
    return valueType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String paramString() {
    StringBuffer result = new StringBuffer( getTypeAsString() ).append( ":'" ).append( name ).append( '\'' );

    result.append( '{' );
    if( getField() != null ) {
      result.append( getField().getName() );
    }
    if( getGroup() != null && getGroup().getField() != null ) {
      result.append( ',' ).append( getGroup().getField().getName() );
    }
    result.append( "}, " );

    if( getRunningTotal() ) {
      result.append( "RT" );
    } else {
      result.append( "SUM" );
    }
    result.append( ' ' );

    result.append( describeFlags( typeFlags ) );
    result.append( ", " );

    result.append( "operation: " );
    try {
      result.append( getSummaryOperation() );
    } catch( Exception ex ) {
      result.append( "UNK" );
    }
    result.append( ", value type: " ).append( getValueTypeName() );
    return result.toString();
  }

  /**
   * Generate the default name for the sumfield by the operation, name of the field and the group.
   * @param fieldName Name of the field.
   * @param targetName if != null: add this name to the field name. Percent for example.
   * @param operation The operation. Prepend this name to the string.
   * @return a name for the sum field.
   */
  public static String generateName( String fieldName, String targetName, int operation ) {
    return generateName( fieldName, targetName, operation, null );
  }

  /**
   * Generate the default name for the sumfield by the operation, name of the field and the group.
   * @param fieldName Name of the field.
   * @param targetName if != null add this name to the field name. Percent for example.
   * @param operation The operation. Prepend this name to the string.
   * @param groupName The name of the group, to add to the name. Set to null to disablte this feature.
   * @return a name for the sum field.
   */
  public static String generateName( String fieldName, String targetName, int operation, String groupName ) {
    StringBuffer result = new StringBuffer();
    result.append(
      SummaryField.getOperationName( operation ) ).append(
      " of " ).append( fieldName );

    if( groupName != null ) {
      result.append( ", " ).append( groupName );
    }
    if( targetName != null ) {
      result.append( ", " ).append( targetName );
    }
    return result.toString();
  }

  private boolean isRefreshed() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Field duplicate( String name ) {
    try {
      SummaryField sumField;
      if( getField2nd() == null ) {
        sumField = report.getFields().addSummaryField( getField(), getSummaryOperation(), name );
      } else {
        sumField = report.getFields().addSummaryField( getField(), getField2nd(), getSummaryOperation(), name );
      }
      // setRunningTotal is applied after the change and reset fields. Passing false there clears
      // the change field and resets the flags to 1, so a plain summary stays plain.
      sumField.setChangeField( getChangeField() );
      sumField.setResetField( getResetField() );
      sumField.setRunningTotal( getRunningTotal() );
      sumField.setShowPercentVal( getShowPercentVal() );
      sumField.setSummaryFieldType( getSummaryFieldType() );
      sumField.setSummaryNth( getSummaryNth() );
      sumField.setSummaryOperation( getSummaryOperation() );
      return sumField;
    } catch( ReportException ex ) {
      throw new IllegalArgumentException( "problems duplicating SummaryField " + getName(), ex );
    }
  }

  /**
   * Converts the flag value into an readable string. For debugging purposes.
   * @param typeFlags encoded flag values
   * @return printable states for the flags
   */
  private String describeFlags( int typeFlags ) {
    int resetType = 0;
    // The reset bits are tested from the highest value down, so 0x300 reads as type 3 before the
    // 0x200 test. For example, 0x0203 describes as "CHANGE_USING_FORMULA,
    // RESET_ON_CHANGE_OF_GROUP".
    if( (typeFlags & 0x300) == 0x300 ) {
      resetType = 3;
    } else if( (typeFlags & 0x200) == 0x200 ) {
      resetType = 2;
    } else if( (typeFlags & 0x100) == 0x100 ) {
      resetType = 1;
    }
    return CHANGE_TYPE_NAMES[typeFlags & 0xf] + ", " + RESET_TYPE_NAMES[resetType];
  }

  /**
   * @return the field used in a correlation
   */
  public Field getField2nd() {
    return field2nd;
  }

  /**
   * @param field2nd Set the second field for correlation,
   */
  public void setField2nd( Field field2nd ) {
    // A warning is logged for formula fields with usage issues, but the field is stored
    // regardless.
    if( field2nd instanceof FormulaField ) {
      String info = EngineUtils.getFormulaUsageWarning( (FormulaField)field2nd, "the sum field '" + getName() + "'" );
      if( info != null ) {
        BaseUtils.warning( info );
      }
    }
    this.field2nd = field2nd;
    updateReferences();
  }

  /**
   * Applies the xml attribute to the engine field.
   * @param code the code of the attribute
   * @param value the value to apply to the attribute
   * @param context the context of the attribute
   */
  @Override
  final void applyAttribute( int code, String value, AttributeContext context ) {
    switch( code ) {
      case 176:
        // Malformed numbers throw NumberFormatException out of this method.
        summaryOperation = Integer.parseInt( value );
        break;
      case 178:
        typeFlags = Integer.parseInt( value );
        break;
      case 182:
        summaryNth = Integer.parseInt( value );
        break;
      case 202:
        position = Integer.parseInt( value );
        break;
      case 203:
        extraIndex = Integer.parseInt( value );
        break;
      case 220:
        showPercentVal = Boolean.valueOf( value ).booleanValue();
        break;
      case 1822:
        chartFieldSelect = Integer.parseInt( value );
        break;
      case EXECUTE_ON_DB:
        executeOnDb = Boolean.valueOf( value ).booleanValue();
        break;

      default:
        super.applyAttribute( code, value, context );
        break;
    }
  }

  /**
   * Returns the sql expression for the sum field. Throws a ReportException if the SumField cannot be shown on the sql.
   * @return the sql expression for the sum field
   * @throws ReportException if the sum field cannot be executed on the DB
   */
  String getSqlExpression() throws ReportException {
    if( isExecutableOnDb() ) {
      String result = "";
      switch( summaryOperation ) {
        case SUM:
            result = "SUM";
          break;
        case AVERAGE:
            result = "AVG";
          break;
        case COUNT:
            result  = "COUNT";
          break;
        case MAXIMUM:
            result  = "MAX";
          break;
        case MINIMUM:
            result  = "MIN";
          break;
      }
      // Only SUM, AVERAGE, COUNT, MAXIMUM and MINIMUM reach this point. For example, AVERAGE over
      // "Amount" gives "AVG(Amount)". The raw field name is used without quoting.
      return result + "(" + getField().name + ")";
    }
    throw ReportExceptionFactory.createReportException( ErrorCode.NotExecutableOnDB, new Object[] { paramString()} );
  }

  /**
   * Returns if this summary field is executable on the DB or must be executed on client side.
   * @return if this summary field is executable on the DB or must be executed on client side.
   */
  boolean isExecutableOnDb() {
    // Any change, reset or group condition forces client-side evaluation, because a plain
    // aggregate cannot restart within the result set.
    if ( !executeOnDb ) {
      return false;
    }
    if( resetField != null ) {
      return false;
    }
    if( changeField != null ) {
      return false;
    }
    if( resetGroup != null ) {
      return false;
    }
    if( getGroup() != null ) {
      return false;
    }
    switch( summaryOperation ) {
      case SUM:
      case AVERAGE:
      case COUNT:
      case MAXIMUM:
      case MINIMUM:
        break;
      default:
        return false;
    }
    return true;
  }

  /**
   * Renames the alias names of the summary names. This is necessary if the user renames aliases in the sql view.
   * @param oldAlias the old alias name
   * @param newAlias the new alias name
   */
  public void changeAliasName( String oldAlias, String newAlias ) {
    DatabaseTables importedTables = report.getImportedTables();
    int i = 0;
    String s = null;
    // Stops at the first alias that equals newAlias, or at the first alias found in the name. Only
    // the first occurrence is replaced. For example, "Sum of t1.x" with t1 renamed to t2 becomes
    // "Sum of t2.x". setName may still throw if that name is taken.
    while( i < importedTables.getSqlAliasCount() ) {
      s = importedTables.getSqlAliasNames()[i++];
      if( s.equals( newAlias ) ) {
        break;
      }
      if( getName().indexOf( s ) != -1 ) {
        this.setName( getName().substring( 0, getName().indexOf( s ) ) + newAlias
            + getName().substring( getName().indexOf( s ) + s.length() ) );
        break;
      }
    }
  }

  /** Map the references to the outside of the field (the key is the referencing object, the value is a counter of the
   * usage-count).*/
  final HashMap referencedObjects = new HashMap();

  /**
   * Adds a reference to the field.
   * @param referenceObject the object that reference to the field
   */
  public final void addReferencedObject( ReferenceHolderContainer referenceObject ) {
    ReferenceCount refCount = (ReferenceCount)referencedObjects.get( referenceObject );
    if( refCount == null ) {
      referencedObjects.put( referenceObject, new ReferenceCount( 1 ) );
    } else {
      refCount.increment();
    }
  }

  /**
   * Returns the reference array.
   * @return the reference array.
   */
  public final Object[] getReferencedObjects() {
    return referencedObjects.keySet().toArray();
  }

  /**
   * Returns the real count of the references of the object.
   * @return the real number of the references of the object.
   */
  public final int getRealReferencedObjectCount() {
    int cnt = 0;
    Object[] keys = getReferencedObjects();
    for( int i = 0; i < keys.length; i++ ) {
      // Sums the per-holder counts, so a holder that added itself twice contributes 2, whereas
      // getReferencedObjectCount counts it once.
      cnt += ((ReferenceCount)referencedObjects.get( keys[i] )).getValue();
    }
    return cnt;
  }

  /**
   * Returns the number of the holders.
   * @return the number of the holders.
   */
  public final int getReferencedObjectCount() {
    return referencedObjects.size();
  }

  /**
   * Removes a reference object from the referenced values.
   * @param referenceObject the referenced object to remove
   */
  public final void removeReferencedObject( ReferenceHolderContainer referenceObject ) {
    ReferenceCount refCount = (ReferenceCount)referencedObjects.get( referenceObject );
    // The entry disappears only when its count drops to zero. Removing a holder that is not
    // present does nothing.
    if( refCount != null && refCount.decrement() == 0 ) {
      referencedObjects.remove( referenceObject );
    }
  }

  /**
   * Sets the references for the field.
   * @see ReferenceHolder
   */
  @Override
  public void setReferences() {
    if( getField() != null ) {
      getField().addReferenceHolder( this );
    }
    if( getGroup() != null ) {
      getGroup().addReferenceHolder( this );
    }
    // getChangeField and getResetField throw IllegalStateException on unknown flag values, for
    // example from loaded data. Catching it here lets resetGroup and field2nd still be registered.
    try {
      if( getChangeField() != null ) {
        getChangeField().addReferenceHolder( this );
      }
      if( getResetField() != null ) {
        getResetField().addReferenceHolder( this );
      }
    } catch( Exception ex ) {
      BaseUtils.printStackTrace( ex );
    }
    if( resetGroup != null ) {
      resetGroup.addReferenceHolder( this );
    }
    if( field2nd != null ) {
      field2nd.addReferenceHolder( this );
    }
  }

  /**
   * Remove the holders for the field.
   * @see ReferenceHolder
   */
  @Override
  public void resetReferences() {
    Object[] referencedFlds = getReferencedObjects();
    for( int i = 0; i < referencedFlds.length; i++ ) {
      // Keeps asking the holder to drop this field until its entry is gone from referencedObjects,
      // covering holders counted more than once.
      while( referencedObjects.get( referencedFlds[i] ) != null ) {
        ((ReferenceHolderContainer)referencedFlds[i]).removeReferenceHolder( this );
      }
    }
  }

  /**
   * Updates the referenced objects of the field.
   */
  private final void updateReferences() {
    // All existing references are dropped first, so a replaced field, group or formula no longer
    // holds this field.
    resetReferences();
    setReferences();
  }

  @Override
  public void setField( Field field ) {
    // A warning is logged for problematic formula fields, but the field is still set and
    // references are updated.
    if( field instanceof FormulaField ) {
      String info = EngineUtils.getFormulaUsageWarning( (FormulaField)field, "the sum field '" + getName() + "'" );
      if( info != null ) {
        BaseUtils.warning( info );
      }
    }
    super.setField( field );
    updateReferences();
  }

  @Override
  public void setGroup( Group group ) {
    super.setGroup( group );
    updateReferences();
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj instanceof SummaryField ) {
      SummaryField s = (SummaryField)obj;
      // Equality compares configuration flags and the name only. Source fields, groups and
      // references are not compared.
      if( summaryOperation == s.summaryOperation && typeFlags == s.typeFlags && summaryNth == s.summaryNth && position
          == s.position && extraIndex == s.extraIndex && showPercentVal == s.showPercentVal ) {
        return name == s.name || (name != null && name.equals( s.name ));
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement( ReportElementType type, String elementName, Attributes attributes, Map<String, Object> optData )
      throws FatalParserException {
    try {
      ReportElementType etype = ReportElementType.fromName( elementName );
      switch( etype ) {
        case ID:
          applyFieldReference( attributes );
          break;
        default:
          parseAttribute( elementName, attributes );
          break;
      }
    } catch( ReportException ex ) {
      // Parse errors are only printed, so loading continues with the attribute left unset.
      BaseUtils.printStackTrace( ex );
    }
    return null;
  }

  private void applyFieldReference( Attributes attributes ) throws ReportException {
    String what = attributes.getValue( "name" );
    String value = attributes.getValue( "value" );
    if( value == null ) {
      return;
    }
    // The field name is stored in braces and resolved after the braces are stripped. Reference
    // names other than the four listed are ignored.
    String fieldIdName = stripBraces( value );
    if( what.equals( "id" ) ) {
      setField( report.findFieldByName( false, fieldIdName, false, true ) );
    } else if( what.equals( "2ndField" ) ) {
      setField2nd( report.findFieldByName( false, fieldIdName, false, true ) );
    } else if( what.equals( "change_field" ) ) {
      setChangeField( report.findFieldByName( false, fieldIdName, false, true ) );
    } else if( what.equals( "reset_field" ) ) {
      setResetField( report.findFieldByName( false, fieldIdName, false, true ) );
    }
  }

  /**
   * settings for this class
   */
  public static enum SummaryFieldSetting {
    DefaultAttribute,
    /**
     * execute the summary field on the DB.
     */
    ExecuteOnDb,
    ResetGroupNumber,
    ShowAsPercentValue,
    GroupNumber,
    ChartFieldSelect,
    Operation,
    SummaryNth,
    SummaryType,
  }

  @Override
  void parseAttribute( String name, Attributes attributes ) throws ReportException {
    String sval = attributes.getValue( "value" );
    // An element without a value is ignored entirely and is not passed on to the superclass.
    if( sval == null ) {
      return;
    }

    SummaryFieldSetting setting = SummaryFieldSetting.DefaultAttribute;
    try {
      // Names that are not a SummaryFieldSetting fall back to DefaultAttribute and are handled by
      // the superclass.
      setting = SummaryFieldSetting.valueOf( name );
    } catch( IllegalArgumentException ile ) {
      // ignore
    }
    switch( setting ) {
      case ExecuteOnDb:
        executeOnDb = Boolean.valueOf( sval ).booleanValue();
        break;
      case GroupNumber:
        position = Integer.parseInt( sval );
        break;
      case ResetGroupNumber:
        extraIndex = Integer.parseInt( sval );
        break;
      case ShowAsPercentValue:
        showPercentVal = Boolean.valueOf( sval ).booleanValue();
        break;
      case Operation:
        summaryOperation = Integer.parseInt( sval );
        break;
      case SummaryNth:
        summaryNth = Integer.parseInt( sval );
        break;
      case ChartFieldSelect:
        chartFieldSelect = Integer.parseInt( sval );
        break;
      case SummaryType:
        typeFlags = Integer.parseInt( sval );
        break;
      default:
        super.parseAttribute( name, attributes );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeBody( PrintWriter out, int shift ) {
    StringBuffer body = new StringBuffer();
    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.Operation.name(), XmlWriter
      .intToString( summaryOperation ) );
    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.SummaryNth.name(), XmlWriter.intToString( summaryNth ) );

    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.SummaryType.name(), XmlWriter.intToString( typeFlags ) );
    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.ChartFieldSelect.name(), XmlWriter
      .intToString( chartFieldSelect ) );
    if( resetField != null ) {
      XmlWriter.appendFieldReference( body, shift, resetField, "reset_field" );
    }
    if( changeField != null ) {
      XmlWriter.appendFieldReference( body, shift, changeField, "change_field" );
    }
    if( getGroup() != null ) {
      // The group and reset group are written as their current index positions, not by name.
      XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.GroupNumber.name(), XmlWriter.intToString( getGroup().indexOf() ) );
    }
    if( resetGroup != null ) {
      XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.ResetGroupNumber.name(), XmlWriter.intToString( resetGroup.indexOf() ) );
    }
    if( field2nd != null ) {
      XmlWriter.appendFieldReference( body, shift, field2nd, "2ndField" );
    }

    XmlWriter.appendValueElement( body, shift, Field.FieldAttribute.GroupNumberType.name(), XmlWriter.intToString( groupNumberType ) );
    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.ShowAsPercentValue.name(), XmlWriter.booleanToString( showPercentVal ) );
    XmlWriter.appendValueElement( body, shift, SummaryFieldSetting.ExecuteOnDb.name(), XmlWriter.booleanToString( executeOnDb ) );

    if( body.length() > 0 ) {
      out.print( body );
    }
  }
  
  /**
   * Checks if the SummaryField is related to a Chart or a CrossTab.
   * @return true if a CrossTab or a chart references this field
   */
  boolean isUsedByOutput() {
    Object[] refs = getReferenceHolders();
    for( Object ref : refs ) {
      // CrossTab, Chart2 and ChartElement holders count as output users. Any other holder does
      // not.
      if( ref instanceof CrossTab ) {
        return true;
      }
      if( ref instanceof Chart2 ) {
        return true;
      }
      if( ref instanceof ChartElement ) {
        return true;
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Validity validate() {
    Validity status = null;
    if( getField() == null ) {
      status = new Validity( Validity.States.ERROR, null );
    } else {
      status = EngineUtils.validateField( getField() );
    }
    try {
      // A type error replaces any status from the field check with ERROR carrying the exception.
      computeValueType();
    } catch( ReportException ex ) {
      status = new Validity( Validity.States.ERROR, ex );
    }
    if( !status.getState().equals( Validity.States.VALID ) ) {
      return status;
    }
    // The second field is checked only when everything above is VALID, and its status then becomes
    // the result.
    if( getField2nd() != null ) {
      status = EngineUtils.validateField( getField2nd() );
    }
    return status;
  }
}
