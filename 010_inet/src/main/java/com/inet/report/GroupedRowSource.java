/*
 * Central grouped data layer of a report: it owns the underlying RowSource and the list of column
 * Fields, loads data (through the data cache when loading is slow), sorts and groups rows, and
 * builds group tree nodes whose filter expressions re-select each group. For each row it derives
 * group keys that depend on each group's sort direction, evaluates join and selection formulas,
 * precomputes per-row formula values and drives the summary aggregator. Order matters: data is
 * loaded, sort() groups rows and builds the tree, then summaries run; with a by-summary group the
 * tree waits until summaryDone is set and sort() runs again.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.lib.list.IntList;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreDataPaths;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.CalendarContext;
import com.inet.report.formula.VariableMap;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.GroupKey;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowComparer;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceArray;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SpecifiedOrderKey;
import com.inet.report.rowsource.cache.CacheKey;
import com.inet.report.rowsource.cache.CachedData;
import com.inet.report.rowsource.cache.DataCache;
import com.inet.report.summary.SingleSummary;
import com.inet.report.summary.SummaryAccumulator;
import com.inet.report.summary.SummaryAggregator;

import java.io.File;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class defines the central <code>RowSource</code> for the <code>Report</code>. The items provided by the different
 * <code>RowSources</code> are used to sort and aggregate the data (through the grouping).
 */
public class GroupedRowSource extends FormulaEvalHelper {

  /**
   * Configured compatibility level; evaluateFormulaFields skips all per-row precomputation when
   * this is below 9.
   */
  private final static ConfigValue<Integer> compatibilityLevel = new ConfigValue<Integer>( ConfigKey.COMPATIBILITY_LEVEL );

  /**
   * Row data the grouping works on; sort() makes it the active row source unless only a join sort
   * is run, and fetchData reads its row count to decide about caching.
   */
  private RowSource rowSource;

  /**
   * Raw filtering flag; isFiltering() combines it with the drill-down engine and the report's
   * ignoreFiltering property.
   */
  private boolean filtering;

  /**
   * Recomputed by each sort() call: true when a group has specified order, is hierarchical, or
   * sorts by summary after summaries are done; needsRowSourceSort and getGroupValue read it.
   */
  private boolean sortRequired;

  /**
   * True once sort() sees a by-summary group; with summaryDone it decides whether keys become
   * GroupKey2 and whether the group tree is delayed. buildGroupTree and resetSummaryState clear
   * it.
   */
  private boolean bySummaryGrouping;

  /**
   * Set after summaries are computed; a by-summary group can only be ordered by summary values
   * once this is true.
   */
  private boolean summaryDone;

  /**
   * Cleared while evaluateSelection runs a formula and set to true while evaluateFormulaFields
   * precomputes values; both put the earlier value back afterwards.
   */
  private boolean selectionEnabled = true;

  private boolean stopped;

  /**
   * Current group nesting level; applyGroupSelection restarts it at 0 and counts it up at each
   * group change while scanning rows.
   */
  private int groupLevel = 1;

  /**
   * Built lazily from all join conditions on the first applyJoinFilter call and reused for later
   * rows.
   */
  private transient FormulaField joinFormula;

  /**
   * Nodes collected by createNode between sort() or applyGroupSelection and buildGroupTree, which
   * hands them to the report and sets this to null; createNode needs it allocated.
   */
  private transient ArrayList<GroupNode> treeNodes;

  /**
   * Created by initSummaries when the report has summary fields; hands out one accumulator per
   * summary field.
   */
  private transient SummaryAggregator summaryAggregator;

  private boolean formatting = false;

  /**
   * Snapshot of assigned formula variables taken by saveFormulaState and written back by
   * restoreFormulaState.
   */
  private transient Map<FormulaVariable, Object> formulaValues;

  /**
   * Set when buildGroupTree placed a title node at position 0.
   */
  private boolean titleAdded;

  /**
   * Hierarchy level of the last GroupKey seen by addGroupNode; applied to each node created while
   * it is non-zero.
   */
  private transient int hierarchyDepth;

  /**
   * When false, the selection formula only runs if isFiltering() is true, and hasFormulaFilter
   * reports false.
   */
  private boolean formulaFilterEnabled = true;

  /**
   * init stores the inverse of its sort argument here; needsRowSourceSort and the wrapping of
   * string group keys depend on it.
   */
  private boolean sortingEnabled = true;

  /**
   * Combined with the report's distinct property in isDistinct2; init stores the inverse of its
   * distinct argument.
   */
  private boolean distinctEnabled = true;

  /**
   * Joins whose conditions make up joinFormula; applyJoinFilter does nothing while this is null or
   * empty.
   */
  private Set<Join> joins = null;

  /**
   * Makes evaluateSelection log parse failure details only once; also exposed through
   * hasParseError.
   */
  private boolean parseErrorReported;

  /**
   * Fields resolved for the columns of the row data, in the order of the names given to
   * setFieldNames.
   */
  private List<Field> fields;

  /**
   * Cache keys already refreshed during this run, shared between a report and its subreports by
   * prepareSubReportCache; null unless that preparation ran with the cache enabled.
   */
  private HashSet<CacheKey> cachedSubReports;

  /**
   * Standard constructor.
   */
  public GroupedRowSource( ReportContext<?> reportContext ) {
    // Starts with no groups and no summary fields of its own; groups are read from the report
    // through getGroup.
    super( reportContext, new Group[0], new SummaryField[0] );
  }

  /**
   * Enables or disables the selection formula.
   *
   * @param enable true to enable the selection formula
   */
  public void setSelectionEnabled( boolean enable ) {
    selectionEnabled = enable;
  }

  /**
   * Returns if a <code>SelectionFormula</code> is enabled or disabled.
   *
   * @return boolean if a SelectionFormula is enabled
   */
  @Override
  public boolean isSelectionEnabled() {
    return selectionEnabled;
  }

  protected void setStopped( boolean stopped ) {
    this.stopped = stopped;
  }

  protected boolean isStopped() {
    return stopped;
  }

  @Override
  public GroupNode createNode( int indentation, StringBuilder groupFilterExpression, boolean hasData, Object groupName ) {
    // The node level is the indentation shifted by the report's tree level offset, while the node
    // itself receives a one-based indentation (indentation + 1).
    int level = indentation + getReport().getTreeLevelOffset();
    // Wrapper keys are unwrapped so the node carries the plain value; for a RowSourceArray this is
    // its value, which getGroupValue sets to the start of the date interval.
    if( groupName instanceof RowSourceObject ) {
      groupName = ((RowSourceObject)groupName).getValue();
    }
    if( groupName instanceof RowSourceArray ) {
      groupName = ((RowSourceArray)groupName).getValue();
    }
    GroupNode node = new GroupNode( getReport(), indentation + 1, level, groupFilterExpression, hasData, groupName );
    // Records the active row so writeSummariesToTree can later reposition on it before updating
    // the node's summaries.
    node.setRowNumber( getActiveRowSource().getCurrentRow() );
    treeNodes.add( node );
    return node;
  }

  @Override
  public void applyIndentation( int groupLevel, int indentationLevel, int startIndex, int stopIndex ) {
    // Indentation is stored per row in the group's indexArray, allocated lazily with the current
    // row count. Rows from startIndex up to but excluding stopIndex get indentationLevel times the
    // group's indentation, e.g. level 2 with indentation 300 stores 600.
    Group g = getGroup( groupLevel );
    if( g.indexArray == null ) {
      g.indexArray = new int[getRowCount()];
    }
    for( int index = startIndex; index < stopIndex; index++ ) {
      g.indexArray[index] = indentationLevel * g.getIndentation();
    }
  }

  @Override
  public void appendGroupValue( Object groupValue, int groupLevel, StringBuilder fb ) throws ReportException {
    // Appends a condition that matches rows of the given group value; callers join it with AND
    // into the node filter. The key is unwrapped in the reverse order of the wrapping done by
    // getGroupValue.
    Group group = getGroup( groupLevel );
    int sort = group.getSortDirection();
    if( group.getHierarchicalGrouping() ) {
      groupValue = ((GroupKey)groupValue).getValue();
    }
    // specified order
    if( sort == 3 && groupValue instanceof SpecifiedOrderKey ) {
      // A catch-all entry appends a condition excluding every named entry, and nothing when the
      // order has no entries; a named entry appends its own condition. Either way no field
      // comparison follows.
      SpecifiedOrderKey gk = (SpecifiedOrderKey)groupValue;
      if( gk.isOther() ) {
        if( group.getSpecifiedOrder().getCount() != 0 ) {
          fb.append( '(' );
          group.getSpecifiedOrder().appendFormulaExclusions( fb );
          fb.append( ')' );
        }
      } else {
        fb.append( '(' );
        gk.appendFilter( fb, group.getSpecifiedOrder() );
        fb.append( ')' );
      }
      return;
    }
    // by summary order
    if( sort == 4 && summaryDone == true && bySummaryGrouping == true ) {
      // Keys produced after summaries exist are GroupKey2; an 'other' bucket uses its precomputed
      // filter text instead of a value comparison.
      GroupKey2 gk2 = (GroupKey2)groupValue;
      groupValue = gk2.getValue();
      if( gk2.isOther() ) {
        fb.append( '(' ).append( gk2.getOtherFilter() ).append( ')' );
        return;
      }
    }

    // Sort directions 2 and 5 wrap values in OriginalSortKey in getGroupValue, so the raw value is
    // taken back out here.
    if( sort == 2 || (sort == 5) ) {
      groupValue = ((OriginalSortKey)groupValue).getValue();
    }
    if( groupValue instanceof RowSourceObject ) {
      groupValue = ((RowSourceObject)groupValue).getValue();
    }
    if( groupValue instanceof RowSourceArray ) {
      // For date groups the stored date, not the interval start, feeds the filter expression.
      groupValue = ((RowSourceArray)groupValue).getDate();
    }
    // A null group value cannot be compared, so rows are matched with IsNull on the group field's
    // reference name.
    if( groupValue != null ) {
      fb.append( group.buildFilterExpression( true, groupValue ) );
    } else {
      fb.append( "IsNull({" ).append( group.getField().getRefName() ).append( "})" );
    }
  }

  @Override
  public Object addGroupNode( Object groupKey, int groupLevel, StringBuilder parentFilterExpression, StringBuilder filterExpression ) {
    // The original key is kept for appendGroupValue, which does its own unwrapping; the local copy
    // is unwrapped only to choose the node's name.
    Object origGroupKey = groupKey;
    if( groupKey instanceof GroupKey ) {
      GroupKey gk = (GroupKey)groupKey;
      hierarchyDepth = gk.getHierarchyLevel();
      groupKey = gk.getValue();
    }
    if( groupKey instanceof OriginalSortKey ) {
      groupKey = ((OriginalSortKey)groupKey).getValue();
    }
    if( groupKey instanceof GroupKey2 ) {
      GroupKey2 gk2 = (GroupKey2)groupKey;
      if( gk2.isOther() == false ) {
        groupKey = gk2.getValue();
      }
    }
    // The child filter starts with the parent's filter so each node filters all enclosing groups,
    // e.g. parent filter A plus this level's condition B gives "A AND B".
    if( parentFilterExpression != null ) {
      filterExpression.append( parentFilterExpression );
    }
    if( filterExpression.length() != 0 ) {
      filterExpression.append( " AND " );
    }
    try {
      appendGroupValue( origGroupKey, groupLevel, filterExpression );
    } catch( ReportException e ) {
      // ignored, the node is created without the group value filter
    }
    GroupNode node;

    // Specified-order keys and 'other' buckets count as having data; unreferenced groups and date
    // keys (RowSourceArray) get no name and hasData false; any other key names the node with its
    // unwrapped value.
    if( groupKey instanceof SpecifiedOrderKey ) {
      node = createNode( groupLevel, filterExpression, true, groupKey );
    } else if( (groupKey instanceof GroupKey2) && (((GroupKey2)groupKey).isOther()) ) {
      node = createNode( groupLevel, filterExpression, true, getOrderOptions( groupLevel ).getOtherName() );
    } else if( isUnreferencedGroup( groupLevel ) ) {
      node = createNode( groupLevel, filterExpression, false, null );
    } else if( groupKey instanceof RowSourceArray ) {
      node = createNode( groupLevel, filterExpression, false, null );
    } else {
      node = createNode( groupLevel, filterExpression, true, groupKey );
    }
    // Only a non-zero level is written, and hierarchyDepth keeps the level of the last GroupKey
    // seen, also across calls.
    if( hierarchyDepth != 0 ) {
      node.setHierarchyLevel( hierarchyDepth );
    }
    return node;
  }

  /**
   * Constructs the joins filter formula from the conditions of all joins.
   */
  void buildJoinFormula( FormulaField join ) {
    // All conditions of all joins are joined with AND into one formula, e.g. a join with link
    // types 1 and 2 gives ({S.a} = {T.b}) AND ({S.c} > {T.d}).
    StringBuilder formulaBuffer = new StringBuilder();
    for( Join currentJoin : joins ) {
      StringBuilder formulaBuffer2 = formulaBuffer;
      if( formulaBuffer2 == null ) {
        formulaBuffer2 = new StringBuilder();
      }
      int conditionIndex = 0;
      while( conditionIndex < currentJoin.getConditionCount() ) {
        StringBuilder conditionBuffer = new StringBuilder();
        conditionBuffer.append( '(' );
        conditionBuffer.append( '{' ).append( currentJoin.getSourceAlias() ).append( '.' ).append( currentJoin.getConditionSourceColumn( conditionIndex ) ).append( '}' );
        // Link types 1 to 6 map to =, >, >=, <, <=, <>; any other value appends no operator
        // between the columns.
        switch( currentJoin.getConditionLinkType( conditionIndex ) ) {
          case 1:
            conditionBuffer.append( " = " );
            break;
          case 2:
            conditionBuffer.append( " > " );
            break;
          case 3:
            conditionBuffer.append( " >= " );
            break;
          case 4:
            conditionBuffer.append( " < " );
            break;
          case 5:
            conditionBuffer.append( " <= " );
            break;
          case 6:
            conditionBuffer.append( " <> " );
            break;
        }
        conditionBuffer.append( '{' ).append( currentJoin.getTargetAlias() ).append( '.' ).append( currentJoin.getConditionTargetColumn( conditionIndex ) ).append( '}' );
        conditionBuffer.append( ')' );
        if( formulaBuffer2.length() != 0 ) {
          formulaBuffer2.append( " AND " );
        }
        formulaBuffer2.append( conditionBuffer );
        conditionIndex++;
      }
    }
    join.setFormula( formulaBuffer.toString() );
  }

  @Override
  public boolean applyJoinFilter() {
    // Returns what evaluateSelection reports, so true means the join formula evaluated to false or
    // null for the current row.
    Set<Join> joins = this.joins;
    if( joins != null && joins.size() != 0 ) {
      if( joinFormula == null ) {
        joinFormula = new FormulaField( getReport() );
        buildJoinFormula( joinFormula );
      }
      return evaluateSelection( joinFormula );
    }
    return false;
  }

  @Override
  public boolean applySelectionFormula() {
    // The selection formula runs when formula filtering is enabled, or when it is disabled but
    // isFiltering() still asks for it; otherwise false is returned for every row.
    FormulaField selection = getReport().getSelectionFormula();
    if( selection != null && (formulaFilterEnabled || isFiltering()) ) {
      return evaluateSelection( selection );
    } else {
      return false;
    }
  }

  @Override
  public IntList getUsedFieldIndexes() {
    // Returns positions in the fields list; a used field is still skipped when isUnreferenced
    // finds no holder that needs its value. A null list gives an empty result.
    List<Field> fields2 = fields;
    if( fields2 == null ) {
      return new IntList( 0 );
    }
    IntList used = new IntList( fields2.size() );
    for( int i = 0; i < fields2.size(); i++ ) {
      Field field = fields2.get( i );
      if( !field.isUsed() || isUnreferenced( field ) ) {
        continue;
      }
      used.addElement( i );
    }
    return used;
  }

  private boolean isUnreferenced( ReferencedObject field ) {
    // A field is unreferenced when it has no holders, or every holder is a SortField or a formula
    // of formula type 1 or itself unreferenced. The check recurses through formula chains: if
    // formula A holds the field and A is held by anything that is neither formula nor SortField,
    // the field counts as referenced.
    int usedCount = field.getReferenceHolderCount();
    if( usedCount > 0 ) {
      for( ReferenceHolder rh : field.getReferenceHolders() ) {
        if( rh instanceof FormulaField ) {
          if( ((FormulaField)rh).getFormulaType() != 1 && !isUnreferenced( (FormulaField)rh ) ) {
            return false;
          }
        } else if( !(rh instanceof SortField) ) {
          return false;
        }
      }
    }
    return true;
  }

  public int indexOfColumn( Field field ) throws ReportException {
    Object data = null;
    List<Field> fields2 = fields;
    try {
      return indexOfField( field, fields2 );
    } catch( ReportException rpe ) {
      if( fields2 == null ) {
        Object[] params = { toString(), rpe.getMessage() };
        throw ReportExceptionFactory.createReportException( ErrorCode.NoDataOrColumnsSet, params );
      }
      // Column names are logged only while the engine's pendingCountA is below 10; the original
      // exception is rethrown afterwards.
      if( getEngine().pendingCountA < 10 ) {
        BaseUtils.info( "available columns:" );
        for( int i = 0; i < fields2.size(); i++ ) {
          if( fields2.get( i ) != null ) {
            BaseUtils.info( '>' + fields2.get( i ).getName() + '<' );
          }
        }
      }
      throw rpe;
    }
  }

  @Override
  public boolean isDistinct2() {
    // Both the report's distinct property and this instance's flag must be on.
    return getReport().getReportProperties().isDistinct() && distinctEnabled;
  }

  @Override
  public boolean isFiltering() {
    // In the drill-down engine an explicit filtering request wins over the report's
    // ignoreFiltering property; elsewhere that property switches filtering off.
    if( filtering && getReport().getEngine().isDrillDownEngine() ) {
      return true;
    }
    if( getReport().getReportProperties().isIgnoreFiltering() ) {
      return false;
    }
    return filtering;
  }

  @Override
  public Group getGroup( int groupLevel ) {
    return getReport().getGroup( groupLevel );
  }

  @Override
  public int getGroupCount() {
    return getReport().getGroupCount();
  }

  @Override
  public Object getGroupValue( boolean throwException, int groupLevel ) throws ReportException {
    // Builds the per-row key the row source groups and sorts on; the wrappers added here are
    // removed again by appendGroupValue and addGroupNode.
    Group group = getGroup( groupLevel );
    Object groupValue = null;
    // Date groups yield a RowSourceArray holding the start of the group interval as value, the
    // group name field's value and the date; numbers and strings are converted to a Date first. A
    // null date stays null.
    if( group.isDate() ) {
      Object value = getFieldValue( throwException, group.getField() );
      if( value != null ) {
        RowSourceArray valueBuffer = new RowSourceArray();
        CalendarContext calContext = getReport().getFormulaContext().getCalendarContext();
        valueBuffer.setValue( calContext.getGroupInterval( group.getSectionWillBePrinted(), value )[0] );
        valueBuffer.setGroupName( getFieldValue( throwException, group.getGroupNameField() ) );
        if( value instanceof Number || value instanceof String ) {
          value = calContext.toDate( value );
        }
        valueBuffer.setDate( (Date)value );
        groupValue = valueBuffer;
      }
    } else {
      groupValue = getFieldValue( throwException, group.getField() );
    }
    // Strings are wrapped into RowSourceObject only when sorting is enabled or a group requires a
    // sort.
    if( groupValue instanceof String && (isSortingEnabled() || sortRequired) ) {
      RowSourceObject rso = new RowSourceObject();
      rso.setText( (String)groupValue );
      groupValue = rso;
    }
    int sort = group.getSortDirection();
    // Specified-order and by-summary keys replace the value and return early, so they never get a
    // hierarchy wrapper; sort() resets hierarchical groups with those orders to sort type 0 unless
    // they have a direction formula.
    if( sort == 3 ) {
      return specifiedOrderValue( group, this );
    }
    if( sort == 4 && summaryDone == true && bySummaryGrouping == true ) {
      return bySummaryValue( this, group, groupLevel, groupValue );
    }
    if( sort == 2 || sort == 5 ) {
      // Directions 2 and 5 keep the current row together with the value.
      groupValue = OriginalSortKey.create( sort, groupValue, getCurrentRow() );
    }
    if( sort == 16 || sort == 17 ) {
      // Directions 16 and 17 compare the value's text through LocalizedString; a null value
      // becomes the text "null".
      groupValue = new RowComparer.LocalizedString( String.valueOf( groupValue ) );
    }
    if( group.getHierarchicalGrouping() ) {
      return wrapParentGroup( throwException, groupValue, groupLevel );
    }
    return groupValue;
  }

  private Object wrapParentGroup( boolean throwException, Object groupValue, int groupLevel ) throws ReportException {
    // Hierarchical grouping needs a parent field of exactly the same Field class as the group
    // field, otherwise a ReportException is thrown. The resulting key pairs the row's value with
    // its parent field's value.
    Group group = getGroup( groupLevel );
    if( group.getParentField() == null ) {
      Object[] params = { group.toString() };
      throw ReportExceptionFactory.createReportException( ErrorCode.ParentFieldNotFound, params );
    }

    if( !group.getField().getClass().equals( group.getParentField().getClass() ) ) {
      Object[] params = { group.toString() };
      throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup, params );
    }
    GroupKey gk = new GroupKey();
    gk.setValue( groupValue );
    gk.setParent( getFieldValue( throwException, group.getParentField() ) );
    return gk;
  }

  Object specifiedOrderValue( Group group, GroupSource evaluator ) throws ReportException {
    // Tests the specified-order formulas in order against the group field; the first one
    // evaluating to Boolean true names the key and stores its index, e.g. the third entry matching
    // gives index 2. False, null and non-boolean results are skipped.
    SpecifiedOrder so = group.getSpecifiedOrder();
    if( so == null ) {
      Object[] params = { group.toString() };
      throw ReportExceptionFactory.createReportException( ErrorCode.SpecificSortOrderNotDefined, params );
    }
    SpecifiedOrderKey gk = new SpecifiedOrderKey();
    for( int i = 0; i < so.getCount(); i++ ) {
      FormulaField sof = so.getFormulaField( i );
      if( sof != null ) {
        // Each test parses the formula afresh with a runner bound to the given evaluator, once per
        // row.
        FormulaRunner evaluater = new FormulaRunner( evaluator, getReport(), sof );
        evaluater.setFormulaField( sof );
        evaluater.parse();
        Object value = sof.evaluateWith( group.getField(), null, evaluater );
        if( value != null && value instanceof Boolean && ((Boolean)value).booleanValue() ) {
          gk.setName( so.getName( i ) );
          gk.setIndex( i );
          return gk;
        }
      }
    }

    // Without a match, other type 0 returns a catch-all key carrying the other name (a null name
    // is only warned about), type 2 returns the plain field value, and any other type returns
    // null.
    int other = so.getOtherType();
    if( other == 0 ) {
      if( so.getOtherName() == null ) {
        BaseUtils.warning( "The name for other elements is null" );
      }
      gk.setName( so.getOtherName() );
      gk.setOther( true );
      return gk;
    } else if( other == 2 ) {
      return getFieldValue( false, group.getField() );
    }
    return null;
  }

  Object bySummaryValue( ReportSettings rs, Group group, int groupLevel, Object groupValue ) throws ReportException {
    // The row order is computed once per group level and kept in the BySummaryOrder until sort()
    // clears it. Entries are indexed by current row minus one: an Integer is the row's rank,
    // anything else is the filter text of the 'other' bucket.
    BySummaryOrder bySummary = group.getBySummaryOrder();
    if( bySummary == null ) {
      Object[] params = { group.toString() };
      throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, params );
    }
    bySummary.setSettings( rs );
    if( bySummary.getRowOrder() == null ) {
      bySummary.computeRowOrder( groupLevel );
    }

    GroupKey2 gk2 = new GroupKey2();
    gk2.setValue( groupValue );
    Object result = bySummary.getRowOrder()[rs.getCurrentRow() - 1];
    if( result instanceof Integer ) {
      gk2.setNumber( (Integer)result );
    } else {
      // Other mode 1 returns null instead of a bucket key.
      if( bySummary.getOther() == 1 ) {
        return null;
      }
      gk2.setOther( true );
      gk2.setOtherFilter( (String)result );
      gk2.setOtherName( bySummary.getOtherName() );
    }
    return gk2;
  }

  @Override
  public int getRowLimit() {
    // Read from the current configuration on each call; an unparsable value is logged and gives 0.
    String text = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.ROW_LIMIT.getKey(), ConfigKey.ROW_LIMIT.getDefault() );
    try {
      return Integer.parseInt( text );
    } catch( NumberFormatException e ) {
      BaseUtils.error( "Wrong format for row limit property: " + text );
      return 0;
    }
  }

  @Override
  public int getSortDirection( int index ) throws ReportException {
    // A sort direction formula, when present, takes precedence over the fixed sort.
    SortField sort = getReport().getFields().getSortField( index );
    if( sort.getSortDirectionFormula() != null ) {
      return sort.getEvaluatedSort();
    } else {
      return sort.getSort();
    }
  }

  @Override
  public Object getSortValue( int index ) throws ReportException {
    // Sort fields without an underlying field fall back to a lookup by name, which returns error
    // text instead of throwing.
    Field tmpField = getReport().getFields().getSortField( index );
    Field valueField = tmpField.getField();
    if( valueField == null ) {
      return getFieldByName( false, tmpField.getName() );
    } else {
      return getFieldValue( false, valueField );
    }
  }

  @Override
  public boolean hasFormulaFilter() {
    // The first check only logs under debug; the result needs filtering not ignored, formula
    // filtering enabled and a selection formula with a parsed tree.
    if( getReport().getReportProperties().isIgnoreFiltering() && BaseUtils.isDebug() ) {
      BaseUtils.debug( "Property 'ignoreFiltering' was set." );
    }
    return !getReport().getReportProperties().isIgnoreFiltering() && formulaFilterEnabled && getReport().getSelectionFormula() != null && getReport().getSelectionFormula().getFormulaTree() != null;
  }

  @Override
  public boolean hasGroupTree() {
    // No tree while by-summary grouping still waits for summaries; otherwise the report must
    // support and show a group tree in server mode, and multi-column formatting excludes it unless
    // the label width is 0.
    if( bySummaryGrouping && !summaryDone ) {
      return false;
    }
    ReportContext reportContext = getReport();
    ReportProperties props = reportContext.getReportProperties();
    return reportContext.isGroupTreeSupported() && ReportStartup.hasGroupTree() && reportContext.isServerMode() && (props.getLabelWidth() == 0 || !props.isFormatWithMultipleColumns()) && props.isGroupTreeVisible();
  }

  @Override
  public boolean isHierarchical( int groupLevel ) {
    return getGroup( groupLevel ).getHierarchicalGrouping();
  }

  /**
   * Returns the underlying RowSource instance.
   *
   * @return the underlying RowSource instance.
   */
  public RowSource getRowSource() {
    return rowSource;
  }

  /**
   * Sets the underlying Rowsource.
   *
   * @param rowSource the underlying Rowsource.
   */
  public void setRowSource( RowSource rowSource ) {
    this.rowSource = rowSource;
  }

  /**
   * Sets the filtering flag.
   */
  public void setFiltering( boolean filtering ) {
    this.filtering = filtering;
  }

  /**
   * Processes a sort of all grouping groups.
   *
   * @throws ReportException
   */
  public final void sort( boolean onlyForJoin ) throws ReportException {
    BaseUtils.info( "Sort checkpoint reached." );
    BaseUtils.checkpoint( "beforeSort" );
    // sortRequired is recomputed from the groups on every call, so a second pass after summaries
    // can switch it on.
    sortRequired = false;
    if( !onlyForJoin ) {
      setActiveRowSource( getRowSource() );
    }
    RowSource rowSource2 = getActiveRowSource();
    if( rowSource2 == null ) {
      throw ReportExceptionFactory.createReportException( ErrorCode.NoRowSource );
    }
    treeNodes = new ArrayList<GroupNode>();
    for( int i = 0; i < getGroupCount(); i++ ) {
      Group g = getGroup( i );
      // Hierarchical groups without a direction formula cannot keep specified or by-summary order,
      // so their sort type is reset to 0 before the checks below.
      if( g.getHierarchicalGrouping() && (g.getGroupDirectionFormula() == null) && (g.getSort() == 3 || g.getSort() == 4) ) {
        g.setSortTypeRaw( 0 );
      }
      if( g.getSortDirection() == 3 ) {
        sortRequired = true;
      } else if( g.getSortDirection() == 4 ) {
        // A by-summary group only forces a row source sort once summaries exist; then the stored
        // row order is dropped so bySummaryValue computes it again.
        bySummaryGrouping = true;
        if( summaryDone == true ) {
          sortRequired = true;
          if( g.getBySummaryOrder() != null ) {
            g.getBySummaryOrder().setRowOrder( (Object[])null );
          }
        }
      } else if( g.getHierarchicalGrouping() ) {
        sortRequired = true;
      }
    }

    if( getReport().getReportProperties().isIgnoreSorting() && BaseUtils.isDebug() ) {
      BaseUtils.debug( "Property 'ignoreSorting' was set." );
    }

    // Rows are sorted in memory when needsRowSourceSort says so; otherwise they are taken as
    // ordered by the database and only grouped.
    if( needsRowSourceSort() ) {
      BaseUtils.info( "Must sort on RowSource ..." );
      if( BaseUtils.isDebug() ) {
        for( int i = 0; i < getGroupCount(); i++ ) {
          Group g = getGroup( i );
          BaseUtils.debug( "Must sort groups: " + g.getField().paramString() );
        }
        Fields fields = getReport().getFields();
        for( int i = 0; i < fields.getSortFieldsCount(); i++ ) {
          SortField s = fields.getSortField( i );
          BaseUtils.debug( "Must sort fields: " + s.paramString() );
        }
      }
      rowSource2.sortRows();
      BaseUtils.info( "Sort on RowSource completed." );
    } else {
      BaseUtils.info( "Sort on database succeeded." );
      rowSource2.groupRows();
    }
    setCurrentRow( 0 );
    // delay groupTree in this case
    if( bySummaryGrouping ) {
      // With by-summary groups the first pass stops here; the second pass builds the tree, clears
      // accumulated summaries and recomputes formula values.
      if( summaryDone ) {
        buildGroupTree();
        resetSummaries();
        evaluateFormulaFields( true );
      }
    } else {
      buildGroupTree();
      evaluateFormulaFields( true );
    }
    BaseUtils.checkpoint( "afterSort" );
  }

  /**
   * Processes a selection formula filter for all group entries in a separate step.
   *
   * @throws ReportException
   */
  public final void applyGroupSelection( FormulaField formula ) throws ReportException {
    // Does nothing for a missing, empty or blank formula.
    if( formula == null || formula.getFormula() == null || FormulaField.getFormulaText( formula ).length() == 0 || formula.isEmpty() ) {
      return;
    }

    setGroupLevel( 0 );
    IntList selected = new IntList( getRowCount() );
    // Global variables are rebound before the scan; groupLevel counts up from 0 at each row with a
    // group change so the formula sees the current level. Each row index for which
    // evaluateSelection reports true is collected.
    bindFormulas( getReport().formulaVariables.getGlobalVariables() );
    RowSource rs = getActiveRowSource();
    try {
      for( int i = 0; i < rs.getRowCount(); i++ ) {
        rs.setCurrentRow( i );
        if( rs.getGroupChange( i ) > 0 ) {
          setGroupLevel( getGroupLevel() + 1 );
        }
        if( evaluateSelection( formula ) ) {
          selected.addElement( i );
        }
      }
      setCurrentRow( 0 );
      setGroupLevel( 0 );

      // If no row is collected the data stays untouched; otherwise filterRows gets the collected
      // indexes, and grouping, tree, formula values and summaries are rebuilt in that order.
      if( selected.size() != 0 ) {
        treeNodes = new ArrayList<GroupNode>();
        rs.filterRows( selected.toArray() );
        resetFormulaFields();
        rs.groupRows();
        buildGroupTree();
        resetSummaries();
        evaluateFormulaFields( false );
        runSummaries();
      }
    } catch( OutOfMemoryError ex ) {
      throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "OOM by group selection filter", ex );
    } catch( FormulaEvaluationException pe ) {
      throw new FormulaEvaluationException( formula.getFormula(), "Filter group selection failed", pe );
    } catch( ReportException pe ) {
      throw ReportExceptionFactory.createReportExceptionWithCause( pe );
    }
  }

  void resetFormulaFields() throws ReportException {
    // Drops the per-row values of every formula field and sets its cached value to the field
    // itself, as evaluateFormulaFields does before recomputing.
    Fields f = getReport().getFields();
    for( int i = 0; i < f.getFormulaFieldsCount(); i++ ) {
      FormulaField field = f.getFormulaField( i );
      field.setRowValues( (Object[])null );
      field.setCachedValue( field );
    }
  }

  private final boolean evaluateSelection( FormulaField f ) throws FormulaEvaluationException {
    // Returns true only when the formula yields false or null; a missing or empty formula returns
    // false. Selection is switched off during the evaluation, and a non-boolean result throws.
    if( f != null && f.getFormula() != null && FormulaField.getFormulaText( f ).length() > 0 && !f.isEmpty() ) {
      boolean tmpSelectionEnabled = selectionEnabled;
      selectionEnabled = false;
      Object l = null;
      try {
        l = f.evaluate( (Field)null, null );
        if( l == null ) {
          l = Boolean.FALSE;
        }
      } catch( Throwable ex ) {
        if( !parseErrorReported ) {
          parseErrorReported = true;
          BaseUtils.info( "Could not parse FormulaField.  Please report this bug to support@vendor.example" );
          BaseUtils.info( "FormulaField:" + f );
          BaseUtils.printStackTrace( ex );
        }
        throw new FormulaEvaluationException( f.getFormula(), ex );
      }
      if( l != null ) {
        if( !(l instanceof Boolean) ) {
          throw new FormulaEvaluationException( f.getFormula(), "Selection Formula did not result in a boolean" );
        } else if( ((Boolean)l).booleanValue() == false ) {
          selectionEnabled = tmpSelectionEnabled;
          return true;
        }
      }
      selectionEnabled = tmpSelectionEnabled;
    }
    return false;
  }

  /**
   * Writes a formated representation of the object to the StringBuilder. The semantic of the value is not changed.
   *
   * @param object the value.
   * @param appendTo the StringBuilder.
   */
  public static void appendValue( Object object, StringBuilder appendTo ) {
    // Produces formula literal text; java.sql.Date and Time are checked before Date because both
    // extend it, and the deprecated accessors need 1900 added to the year and 1 to the month, e.g.
    // Date(2020,1,31).
    if( object == null ) {
      appendTo.append( "null" );
    } else if( object instanceof Boolean ) {
      appendTo.append( ((Boolean)object).booleanValue() ? "true" : "false" );
    } else if( object instanceof java.sql.Date ) {
      java.sql.Date value = (java.sql.Date)object;
      appendTo.append( "Date(" ).append( 1900 + value.getYear() ).append( ',' ).append( value.getMonth() + 1 ).append( ',' ).append( value.getDate() ).append( ')' );
    } else if( object instanceof Time ) {
      Time value = (Time)object;
      appendTo.append( "Time(" ).append( value.getHours() ).append( ',' ).append( value.getMinutes() ).append( ',' ).append( value.getSeconds() ).append( ')' );
    } else if( object instanceof Date ) {
      Date value = (Date)object;
      appendTo.append( "DateTime(" ).append( 1900 + value.getYear() ).append( ',' ).append( value.getMonth() + 1 ).append( ',' ).append( value.getDate() ).append( ',' ).append(
              value.getHours() ).append( ',' ).append( value.getMinutes() ).append( ',' ).append( value.getSeconds() ).append( ')' );
    } else if( object instanceof String ) {
      // Strings are quoted with apostrophes; each apostrophe splits the text and quoted pieces are
      // written next to each other, e.g. it's becomes 'it''s', and two apostrophes in a row add
      // one extra pair. An empty string becomes ''.
      String value = String.valueOf( object );
      char ch = 39;
      StringTokenizer tokenizer = new StringTokenizer( value, String.valueOf( ch ), true );
      if( tokenizer.countTokens() == 0 ) {
        appendTo.append( ch ).append( ch );
      }
      boolean lastContainsQuote = false;
      while( tokenizer.hasMoreTokens() ) {
        String token = tokenizer.nextToken();
        if( token.equals( String.valueOf( ch ) ) ) {
          if( lastContainsQuote ) {
            appendTo.append( token ).append( ch );
          }
          lastContainsQuote = true;
        } else {
          appendTo.append( ch ).append( token ).append( ch );
          lastContainsQuote = false;
        }
      }
    } else {
      appendTo.append( object.toString() );
    }
  }

  final void buildGroupTree() throws ReportException {
    // When a tree is wanted but no nodes were collected, one node per group is created from the
    // first row, each filter extending the previous one with AND; bySummaryGrouping is cleared so
    // keys are no longer wrapped as GroupKey2.
    if( hasGroupTree() && treeNodes.size() == 0 ) {
      setCurrentRow( 1 );
      bySummaryGrouping = false;

      StringBuilder groupFilter = new StringBuilder();

      for( int i = 0; i < getGroupCount(); i++ ) {
        Object topGroupValue = getGroupValue( true, i );
        if( groupFilter.length() != 0 ) {
          groupFilter.append( " AND " );
        }
        appendGroupValue( topGroupValue, i, groupFilter );

        createNode( i, groupFilter, false, null ).updateSummaries( false );
      }
    }
    Engine engine = getEngine();
    ReportContext context = getReport();
    // The drill-down engine omits the title node only when no later node shares the first node's
    // level; the title falls back to the report file name when the summary title is blank.
    int titleNode = engine.isDrillDownEngine() && !hasDuplicateGroupValue() ? 0 : 1;
    GroupTreeNodes nodes;
    nodes = GroupTreeNodes.create( treeNodes.size() + titleNode, context.getReportProperties().isShowSuppressedGroupTreeNodes() );

    // create title tree node
    if( titleNode == 1 ) {
      String title;
      SummaryInfo summaryInfo = context.getSummaryInfo();
      title = summaryInfo.getReportTitle();
      if( title == null || title.trim().length() == 0 ) {
        File generator = new File( context.getEngine().getReportFile().getFile() );
        title = generator.getName();
      }
      nodes.setNode( 0, new GroupNode( context, title ) );
      titleAdded = true;
    }
    if( hasGroupTree() ) {
      for( int i = titleNode; i < nodes.getLength(); i++ ) {
        // Group nodes follow the title slot, shifted by titleNode.
        nodes.setNode( i, treeNodes.get( i - titleNode ) );
      }
    }
    context.setGroupTreeNodes( nodes );
    // treeNodes is released and threads waiting on the engine lock are woken now that the tree is
    // set on the report.
    treeNodes = null;
    synchronized( engine.lock ) {
      engine.lock.notifyAll();
    }
    setCurrentRow( 0 );
  }

  /**
   * Returns true if the title node was added.
   *
   * @return boolean true if the title node was added.
   */
  public boolean hasTitleNode() {
    return titleAdded;
  }

  private boolean hasDuplicateGroupValue() {
    // Compares only the first node's level with each later node.
    if( treeNodes.size() == 0 ) {
      return false;
    }
    byte nodeLevel = treeNodes.get( 0 ).getGroupLevel();
    for( int index = 1; index < treeNodes.size(); index++ ) {
      if( treeNodes.get( index ).getGroupLevel() == nodeLevel ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSorted() {
    // True only in the by-summary pass that runs after summaries are done.
    return bySummaryGrouping & summaryDone;
  }

  /**
   * Reset the summaries, for instance if we're restarting the computation.
   */
  public void resetSummaryState() {
    summaryDone = false;
    bySummaryGrouping = false;
  }

  @Override
  public int getGroupLevel() {
    return groupLevel;
  }

  /**
   * Sets the group level.
   *
   * @param groupLevel the group level.
   */
  public void setGroupLevel( int groupLevel ) {
    this.groupLevel = groupLevel;
  }

  @Override
  public void runSingleSummary( SingleSummary summary ) throws ReportException {
    // Feeds each row's group change into the summary and finishes with one more than the last row;
    // the previous row position is restored afterwards.
    int row = getCurrentRow();
    setCurrentRow( 0 );
    if( BaseUtils.isParanoid() ) {
      BaseUtils.paranoid( "Start single summary run ..." );
    }
    int i = 0;
    RowSource rs = getActiveRowSource();
    while( rs.next() ) {
      summary.addGroupChange( rs.getGroupChange( rs.getCurrentRow() ) );
    }
    summary.finish( rs.getCurrentRow() + 1 );

    summaryDone = true;
    setCurrentRow( row );
    if( BaseUtils.isParanoid() ) {
      BaseUtils.paranoid( "Single summary run done." );
    }
  }

  /**
   * run the summary calculation. we do this even for a null-rowsource
   */
  public void runSummaries() throws ReportException {
    // Requesting row 0 of every summary field is what creates and caches one accumulator per
    // field.
    if( summaryAggregator == null ) {
      initSummaries();
    }
    Fields fields = getReport().getFields();
    if( fields.getSummaryFieldsCount() == 0 ) {
      return;
    }
    for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
      getSummaryValue( i, 0 );
    }
    summaryDone = true;
    setCurrentRow( 0 );
  }

  /**
   * initialize the summary aggregator
   */
  public void initSummaries() throws ReportException {
    // With no summary fields neither the aggregator nor summaryDone is set.
    Fields fields = getReport().getFields();
    if( fields.getSummaryFieldsCount() == 0 ) {
      return;
    }

    CalendarContext calendar = getReport().getFormulaContext().getCalendarContext();
    summaryAggregator = new SummaryAggregator( this, calendar, false, getRowCount() );
    if( BaseUtils.isParanoid() ) {
      BaseUtils.paranoid( "Initializing Summary Aggregator..." );
    }
    for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
      SummaryField sum = fields.getSummaryField( i );
      // Change and reset groups are passed as one-based group indexes, or -1 when the field is not
      // a group field.
      summaryAggregator.addSummaryField( sum, getGroupIndex( sum.getChangeField() ), getGroupIndex( sum.getResetField() ) );
    }
    summaryDone = true;
  }

  /**
   * after running a summary it may be reset to recalculate
   */
  public void resetSummaries() {
    if( summaryAggregator != null ) {
      summaryAggregator.reset();
    }
    if( getSummaryAccumulators() != null ) {
      Arrays.fill( getSummaryAccumulators(), null );
    }
  }

  @Override
  protected int getGroupIndex( Field field ) throws ReportException {
    // Returns the one-based index of the group matched by identity, e.g. the second group yields
    // 2; if it occurs more than once the last match wins. Outside the drill-down engine a missing
    // group throws, inside it -1 is returned.
    if( !(field instanceof GroupField) ) {
      return -1;
    }
    Group group = ((GroupField)field).getGroup();
    int found = -1;
    for( int i = 0; i < getGroupCount(); i++ ) {
      if( getGroup( i ) == group ) {
        found = i + 1;
      }
    }
    if( !getReport().getEngine().isDrillDownEngine() && found < 0 ) {
      Object[] params = { group.getField().paramString() };
      throw ReportExceptionFactory.createReportException( ErrorCode.GroupNotFound, params );
    }
    return found;
  }

  /**
   * Returns the value of the summary field at the given index for the given row.
   *
   * @param fieldIndex index of the summary field
   * @param row the row
   * @return the summary value or null
   * @throws ReportException
   */
  public final Object getSummaryValue( int fieldIndex, int row ) throws ReportException {
    // Accumulators are fetched from the aggregator once per field index and cached; a null
    // accumulator gives null and is requested again on the next call.
    if( summaryAggregator == null ) {
      initSummaries();
    }
    Fields fields = getReport().getFields();
    if( getSummaryAccumulators() == null ) {
      setSummaryAccumulators( new SummaryAccumulator[fields.getSummaryFieldsCount()] );
    }
    SummaryField sumfield = fields.getSummaryField( fieldIndex );
    SummaryAccumulator summaryAccumulator = getSummaryAccumulators()[fieldIndex];
    if( summaryAccumulator == null ) {
      summaryAccumulator = summaryAggregator.getAccumulator( sumfield );
      getSummaryAccumulators()[fieldIndex] = summaryAccumulator;
    }

    if( summaryAccumulator != null ) {
      return summaryAccumulator.getValue( row );
    }
    return null;
  }

  /**
   * in a tree view we want to append the summary to the group value in the tree.
   */
  public void writeSummariesToTree() {
    // Moves the active row to each node's recorded row so the node reads its summaries there;
    // nodes with row -1 are skipped. A failure ends the loop and is only logged under debug, and
    // the row is reset to 0 in any case.
    if( getSummaryAccumulators() == null ) {
      return;
    }
    try {
      for( int i = 0; i < getReport().getGroupTreeNodes().getLength(); i++ ) {
        GroupNode node = getReport().getGroupTreeNodes().getNode( i );
        int rn = node.getRowNumber();
        if( rn != -1 ) {
          getActiveRowSource().setCurrentRow( rn );
          node.updateSummaries( true );
        }
      }
    } catch( Exception ex ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "Write Summary to GroupTreeNode failed" );
      }
    } finally {
      setCurrentRow( 0 );
    }
  }

  /**
   * Sets the formating state.
   *
   * @param formatting the formating state.
   */
  protected void setFormatting( boolean formatting ) {
    this.formatting = formatting;
  }

  /**
   * Checks the formating state.
   *
   * @return boolean if it is currently formatting
   */
  @Override
  public boolean isFormatting() {
    return formatting;
  }

  public void evaluateFormulaFields( boolean reset ) throws ReportException {
    // Below compatibility level 9 nothing is precomputed and formatting stays off.
    if( compatibilityLevel.get().intValue() < 9 ) {
      setFormatting( false );
      return;
    }
    setFormatting( true );
    boolean tmpSelectionEnabled = selectionEnabled;
    selectionEnabled = true;
    Fields fields = getReport().getFields();
    ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();
    ArrayList<FormulaField> summaryFields = new ArrayList<FormulaField>();
    for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
      FormulaField field = fields.getFormulaField( i );
      // Skips formulas referenced by nothing or only by the selection formula. Fields of
      // evaluation time 1, and those of time 2 that use summary fields, are collected; an error
      // while reading the time is logged and treated as 2.
      if( field.isUsed() ) {
        ReferenceHolder[] refs = field.getReferenceHolders();
        if( refs == null || refs.length == 0 || (refs.length == 1 && refs[0] == getReport().getSelectionFormula()) ) {
          continue;
        }
        int type = 0;
        try {
          type = field.getEvaluationTime( true );
        } catch( ReportException e ) {
          BaseUtils.error( e );
          type = 2;
        }
        boolean referencesSummaryFields = false;
        if( type == 2 ) {
          referencesSummaryFields = field.usesSummaryFields();
        }
        if( (type == 1 || referencesSummaryFields) && field.getFormula() != null ) {
          String formulaText = FormulaField.getFormulaText( field );
          if( formulaText == null || formulaText.trim().length() == 0 ) {
            continue;
          }
          field.setCachedValue( field );
          field.setRowValues( (Object[])null );
          if( referencesSummaryFields ) {
            summaryFields.add( field );
          } else {
            formulaFields.add( field );
          }
        }
      }
    }
    if( formulaFields.size() > 0 || summaryFields.size() > 0 ) {
      if( getRowCount() > 0 ) {
        // Global variables are rebound only when reset is requested; the saved variable state is
        // always restored so each pass starts from the same values.
        if( reset ) {
          bindFormulas( getReport().formulaVariables.getGlobalVariables() );
        }
        restoreFormulaState();
        if( formulaFields.size() > 0 ) {
          // Plain formulas are filled before summary-dependent ones; each pass stores values at
          // current row minus one, so the first next() fills slot 0.
          setCurrentRow( 0 );
          Object[][] temp = new Object[formulaFields.size()][getRowCount()];
          while( getActiveRowSource().next() ) {
            for( int i = 0; i < formulaFields.size(); i++ ) {
              Object value = getFieldValue( false, formulaFields.get( i ) );
              temp[i][getCurrentRow() - 1] = value;
            }
          }
          for( int i = 0; i < formulaFields.size(); i++ ) {
            formulaFields.get( i ).setRowValues( temp[i] );
          }
        }
        if( summaryFields.size() > 0 ) {
          setCurrentRow( 0 );
          Object[][] temp = new Object[summaryFields.size()][getRowCount()];
          while( getActiveRowSource().next() ) {
            for( int i = 0; i < summaryFields.size(); i++ ) {
              Object value = getFieldValue( false, summaryFields.get( i ) );
              temp[i][getCurrentRow() - 1] = value;
            }
          }
          for( int i = 0; i < summaryFields.size(); i++ ) {
            summaryFields.get( i ).setRowValues( temp[i] );
          }
        }
      }
    }
    setFormatting( false );
    selectionEnabled = tmpSelectionEnabled;
  }

  public void evaluateConstantFormulas() throws ReportException {
    // Used fields of evaluation time 0 with non-blank text are evaluated once, their old cached
    // value cleared and the new value cached.
    Fields fields = getReport().getFields();
    for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
      FormulaField field = fields.getFormulaField( i );
      if( field.isUsed() ) {
        int type = 0;
        try {
          type = field.getEvaluationTime( true );
        } catch( ReportException e ) {
          BaseUtils.error( e );
          type = 2;
        }
        if( type == 0 && field.getFormula() != null ) {
          String text = FormulaField.getFormulaText( field );
          if( text == null || text.trim().length() == 0 ) {
            continue;
          }
          field.clearCachedValue();
          field.setCachedValue( getFieldValue( false, field ) );
        }
      }
    }
  }

  public void saveFormulaState() {
    // Only assigned variables are saved; global, shared and local tables go into one map keyed by
    // variable.
    VariableTable table = getReport().getFormulaContext().getVariableTable();
    formulaValues = new HashMap<FormulaVariable, Object>();
    for( FormulaVariable var : table.getGlobalVariables().values() ) {
      if( var.isAssigned() ) {
        formulaValues.put( var, var.getValue( null ) );
      }
    }
    for( FormulaVariable var : table.getSharedVariables().values() ) {
      if( var.isAssigned() ) {
        formulaValues.put( var, var.getValue( null ) );
      }
    }
    for( FormulaVariable var : table.getLocalVariables().values() ) {
      if( var.isAssigned() ) {
        formulaValues.put( var, var.getValue( null ) );
      }
    }
  }

  public void restoreFormulaState() {
    // Only variables present in the snapshot are overwritten; others keep their current value.
    if( formulaValues == null || formulaValues.size() == 0 ) {
      return;
    }
    VariableTable table = getReport().getFormulaContext().getVariableTable();
    for( FormulaVariable var : table.getGlobalVariables().values() ) {
      if( formulaValues.containsKey( var ) ) {
        var.setValue( formulaValues.get( var ), null );
      }
    }
    for( FormulaVariable var : table.getSharedVariables().values() ) {
      if( formulaValues.containsKey( var ) ) {
        var.setValue( formulaValues.get( var ), null );
      }
    }
    for( FormulaVariable var : table.getLocalVariables().values() ) {
      if( formulaValues.containsKey( var ) ) {
        var.setValue( formulaValues.get( var ), null );
      }
    }
  }

  private void bindFormulas( VariableMap sup ) throws ReportException {
    if( sup != null ) {
      for( NamedVariable var : sup.values() ) {
        // Binds each variable to the report's current evaluation scope.
        var.bind( getReport().getFormulaContext().getEvaluationScope() );
      }
    }
  }

  @Override
  public Object getFieldValue( boolean throwException, Field field ) throws ReportException {
    // Abort and access denial pass through unchanged. Any other failure either becomes a
    // ReportException or, when throwException is false, sets the field's value type to 11, stores
    // the message in the engine and returns formatted error text as the value.
    try {
      if( field == null ) {
        return null;
      }
      return field.getValue();
    } catch( ReportAbortedException ex ) {
      throw ex;
    } catch( ReportAccessDeniedException rade ) {
      throw rade;
    } catch( Throwable ex ) {
      if( throwException ) {
        throw ReportExceptionFactory.createReportExceptionWithCause( ex );
      }
      if( field != null ) {
        field.valueType = 11;
      }
      BaseUtils.printStackTrace( ex );
      getEngine().setErrorMsg( ex.getMessage() );
      return ReportExceptionFactory.formatMsg( ErrorCode.FormulaError, getEngine().getErrorMsg() );
    }
  }

  /**
   * Returns the value of the field with the given name.
   *
   * @param throwException true to throw an exception if the field is not found or fails
   * @param name the field name
   * @return the value of the field
   * @throws ReportException
   */
  public final Object getFieldByName( boolean throwException, String name ) throws ReportException {
    // Names of type 14 are used as given; other names lose their first character before lookup.
    // With no active row source a type 14 name resolves to the database's identifier text, using
    // the field's table datasource or else the report's first datasource.
    int type = ReportContext.getFieldType( name );
    if( type != 14 ) {
      name = name.substring( 1 );
    }
    if( name == null ) {
      return Integer.toString( type );
    } else if( type == 14 && getActiveRowSource() == null ) {
      DatabaseField field = (DatabaseField)getReport().findField( throwException, type, name );
      Datasource ds;
      Database database;
      if( field.tableSource != null ) {
        ds = field.tableSource.getDatasource();
        database = ds.getDatabase();
      } else {
        ds = getReport().getDatabaseTables().getDatasource( 0 );
        database = ds.getDatabase();
      }
      return database.convertIdentifier( ds, name );
    } else {
      Field field = getReport().findField( throwException, type, name );
      if( field == null ) {
        Object[] params = { name, Field.getTypeName( type ) };
        ReportException rpe = ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, params );
        // A missing field yields the error message as the value unless throwException is set.
        if( throwException ) {
          throw rpe;
        }
        return rpe.getMessage();
      }

      return getFieldValue( throwException, field );
    }
  }

  /**
   * Returns the value of the field with the given name or null if it can't be determined.
   *
   * @param name the field name
   * @return the value or null
   */
  public Object getPreviewValue( String name ) {
    // Same lookup as getFieldByName, but a missing field or any failure gives null.
    try {
      int type = ReportContext.getFieldType( name );
      if( type != 14 ) {
        name = name.substring( 1 );
      }
      if( name == null ) {
        return Integer.toString( type );
      } else if( type == 14 && getActiveRowSource() == null ) {
        DatabaseField field = (DatabaseField)getReport().findField( false, type, name );
        Datasource ds;
        SqlSyntax database;
        if( field.tableSource != null ) {
          ds = field.tableSource.getDatasource();
          database = field.tableSource.getDatasource().getDatabase();
        } else {
          ds = getReport().getDatabaseTables().getDatasource( 0 );
          database = ds.getDatabase();
        }
        return database.convertIdentifier( ds, name );
      } else {
        Field field = getReport().findField( false, type, name );
        if( field == null ) {
          return null;
        }
        return field.getValue();
      }
    } catch( Throwable e ) {
      return null;
    }
  }

  /**
   * Fetches the data, using the data cache if enabled.
   *
   * @param database the database tables
   * @param ds the datasource
   * @throws ReportException
   */
  public void fetchData( DatabaseTables database, Datasource ds ) throws ReportException {
    try {
      // Bypasses the cache when it is disabled, for the Core datasource configuration, or when the
      // data factory's class is exactly DatabaseSetData.
      DataFactory df = ds.getDataFactoryConnecting( false );
      if( !DataCache.isEnabled()
          || "Core".equals( ds.getDataSourceConfigurationName() )
          || (df != null && df.getClass() == DatabaseSetData.class) ) {
        loadData( database, ds );
      } else {
        CacheKey key = DataCache.createKey( this );

        CachedData info = null;
        // With a shared key set, the first fetch of a key in this run invalidates its cached entry
        // and records the key, so data is loaded fresh once; without a set the cache is read
        // directly.
        if( cachedSubReports != null && !cachedSubReports.contains( key ) ) {
          DataCache.invalidate( key );
          cachedSubReports.add( key );
        } else {
          info = DataCache.get( key );
        }
        if( info != null ) {
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Use cached report data" );
          }
          info.restoreTo( this );
        } else {
          // Data is cached only when loading was slow per row: 5 ms is deducted and more than 4000
          // ns per row is required, e.g. 1000 rows loaded in 15 ms give 10000 ns per row and are
          // stored.
          long start = System.nanoTime();
          loadData( database, ds );
          long time = Math.max( 0, System.nanoTime() - start - 5000000 );
          int rows = rowSource == null ? 0 : rowSource.getRowCount();
          if( rows > 0 && time / (double)rows > 4000 ) {
            if( BaseUtils.isDebug() ) {
              BaseUtils.debug( "Store report data in data cache" );
            }
            DataCache.store( key, this );
          } else if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Caching unnecessary, the data fetching time: " + (time / 1000000) + "ms" );
          }
        }
      }
      // Core data tables are synced after every load path, cached or not.
      if( CoreDataPaths.isActive() ) {
        DatabaseCore.syncCoreDataTables( getReport() );
      }
    } catch( ReportException rpe ) {
      throw rpe;
    } catch( Exception e ) {
      throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.dataFetching );
    }
  }

  private void loadData( DatabaseTables database, Datasource ds ) throws ReportException {
    ReportContext context = getReport();
    // Server mode fetches through the database tables; otherwise data is requested from the
    // datasource's data factory for the engine.
    if( context.isServerMode() ) {
      database.fetch();
    } else {
      DatabaseUtils.getReportData( ds.getDataFactory(), context.getEngine(), ds.getDataSourceConfigurationName() );
    }
  }

  /**
   * Determines if the <code>GroupedRowSource</code> needs a manual <code>sort</code>().
   *
   * @return boolean if a sort on the GroupedRowSource is required
   */
  public boolean needsRowSourceSort() {
    boolean sort = true;
    // we sort only if a group sort is necessary or the ignore sorting is false and sorting is enabled
    if( sortRequired || (getReport().getReportProperties().isIgnoreSorting() == false && isSortingEnabled()) ) {
      sort = true;
    } else {
      sort = false;
    }
    return sort;
  }

  /**
   * Initiate this <code>GroupedRowSource</code> with the columns and data and properties.
   *
   * @param columns the names of all the colums
   * @param data the data objects
   */
  public void init( String[] columns, Object[][] data, boolean sort, boolean filtering, boolean distinct ) {
    // Flags are stored inverted: passing true for sort or distinct turns that processing off here.
    // Columns are resolved before the row source wraps the data.
    distinctEnabled = !distinct;
    sortingEnabled = !sort;
    setFiltering( filtering );

    setFieldNames( columns );
    setRowSource( new ArrayRowSource( data, this ) );
  }

  /**
   * Sets the field names and resolve it to fields if possible.
   *
   * @param names the field names.
   */
  void setFieldNames( String[] names ) {
    fields = resolveFields( names, getReport() );
  }

  /**
   * Resolve the field names against a <code>ReportContext</code>. If not possible, creates DatabaseField elements as
   * placeholder.
   *
   * @param columns the field names
   * @param context the <code>ReportContext</code>.
   * @return the resolved <code>Fields</code>. If not all field names are resolvable there is an non null element in the
   *         lits as place holder.
   */
  public static List<Field> resolveFields( String[] columns, ReportContext<?> context ) {
    List<Field> fields = new ArrayList<Field>();
    // Lookup order per name: the report's field resolution, its column fields by name, then
    // additional fields compared ignoring case; an unmatched name becomes a placeholder
    // DatabaseField with that name. A name whose resolution throws is logged and not added.
    columns: for( int i = 0; i < columns.length; i++ ) {
      String name = columns[i];
      try {
        Field field = context.resolveField( false, name );
        if( field != null ) {
          fields.add( field );
          continue;
        }

        int sIndex = context.getColumnFields().indexOfName( name );
        if( sIndex >= 0 ) {
          fields.add( context.getColumnFields().getField( sIndex ) );
          continue;
        }

        if( context.additionalFields != null ) {
          for( int j = 0; j < context.additionalFields.length; j++ ) {
            if( name.equalsIgnoreCase( context.additionalFields[j].getName() ) ) {
              fields.add( context.additionalFields[j] );
              continue columns;
            }
          }
        }
        // the field is not from this report. we return a virtual database field as placeholder
        DatabaseField dummy = new DatabaseField( context );
        dummy.name = name;
        dummy.shortName = name;
        fields.add( dummy );
      } catch( ReportException ex ) {
        BaseUtils.printStackTrace( ex );
      }
    }
    return fields;
  }

  public void prepareSubReportCache() throws ReportException {
    if( DataCache.isEnabled() ) {
      // One key set is shared by this report and its direct subreports, so fetchData refreshes
      // each cache key once across them; nothing happens when the data cache is disabled.
      cachedSubReports = new HashSet<CacheKey>();
      SubReportHost host = getReport();
      for( int i = 0; i < host.getSubReportCount(); i++ ) {
        host.getSubReport( i ).getGroupedRowSource().cachedSubReports = cachedSubReports;
      }
    }
  }

  //************************************** NOT SUPPORTED FUNCTIONS ***********************************//

  @Override
  protected void buildChartData() {
    // These FormulaEvalHelper hooks always throw for the grouped row source.
    throw new IllegalStateException( "Is for chart or crosstab only." );
  }

  @Override
  protected void setSummaryFields( SummaryField[] fields ) {
    throw new IllegalStateException( "Is for chart or crosstab only." );
  }

  @Override
  protected SummaryField[] getSummaryFields() {
    throw new IllegalStateException( "Is for chart or crosstab only." );
  }

  private static int indexOfField( Field field, List<Field> fields ) throws ReportException {
    // Looks up by the list's equals; a missing field throws NoColumn with its name.
    int index = fields.indexOf( field );
    if( index < 0 ) {
      throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, field.getName() );
    }
    return index;
  }

  public boolean isSortingEnabled() {
    return sortingEnabled;
  }

  public void setSortingEnabled( boolean sortingEnabled ) {
    this.sortingEnabled = sortingEnabled;
  }

  public void setFormulaFilterEnabled( boolean enabled ) {
    formulaFilterEnabled = enabled;
  }

  public void setDistinctEnabled( boolean enabled ) {
    distinctEnabled = enabled;
  }

  public boolean isDistinctEnabled() {
    return distinctEnabled;
  }

  public boolean hasParseError() {
    return parseErrorReported;
  }

  public void setParseError( boolean parseError ) {
    this.parseErrorReported = parseError;
  }

  public List<Field> getFields2() {
    // Returns the list held by this instance, the same one indexOfColumn and getUsedFieldIndexes
    // read.
    return fields;
  }

  public void setFields( List<Field> fields ) {
    this.fields = fields;
  }

}
