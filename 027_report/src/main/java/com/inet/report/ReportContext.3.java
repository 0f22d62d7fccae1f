package com.inet.report;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.IntList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.util.ContextData;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

    /* default */ static final ThreadPool subReportThreadPool = new ThreadPool( "SubReportThreadPool", 0 );

    /**
     * Passed to the row source to convert null values.
     */
    private boolean convertNullValues;

    private boolean childRunning = false;

    /* default */ boolean dirty = false;

    /* default */ ValueBuffer eventListener;

    private transient ResourceBundle chartResources;

    final ContextData contextData = new ContextData();

    int depth2;

    transient boolean hasPadding;

    private final int privateID;

    private Group currentGroup;

    transient Section currentSection;

    Font font;

    FontMetrics fontMetrics;

    IntList indexList;

    transient ThreadPool.WorkerThread workerThread;

    /**
     * Calculates the summary fields
     *
     * @throws ReportException
     *             in case of an error
     */
    @SuppressWarnings( { "unchecked", "deprecation" } )
    final void calcSummaryFields() throws ReportException {
        try {
            /* Initialize data structures needed */
            if( summaryFields == null ) {
                summaryFields = new SummaryField[0];
            }
            int groupCountPlus1 = getGroupCount();
            int summarySize = summaryFields.length;
            try {
                this.rawValues = new Object[summarySize][groupCountPlus1];
                this.valueIndexes = new int[summarySize][groupCountPlus1];
                this.valueCounts = new int[summarySize][groupCountPlus1];
                this.groupValues = new Object[2][summarySize][];
            } catch( OutOfMemoryError oome ) {
                throw ReportExceptionFactory.createReportExceptionCause( getEngine(), "calcSummaryFields", oome );
            }
            // The arrays are still allocated, so getSummaryValue finds non-null, empty structures
            // when there are no rows.
            if( groupCountPlus1 == 0 ) {
                return;
            }

            Object[] fieldValues = new Object[groupCountPlus1];
            Object[] fieldValues2 = null;
            Object[] groupCondition = new Object[groupCountPlus1 + 1];
            Object[] groupCondition2 = null;

            for( int i = 0; i < summarySize; i++ ) {

                SummaryField sf;
                sf = summaryFields[i];
                // Skipped fields get no row values, and their rawValues rows stay null.
                if( sf.isExecutableOnDatabase() ) {
                    continue;
                }
                if( !sf.isUsed() ) {
                    continue;
                }

                Group group = sf.getGroup();

                Field f = sf.getField();
                Field f2 = sf.field2nd;

                // Only database, formula and SQL fields are summarized
                if( (!(f instanceof DatabaseField) && !(f2 instanceof DatabaseField)) && (!(f instanceof FormulaField) && !(f2 instanceof FormulaField))
                    && (!(f instanceof SQLField) && !(f2 instanceof SQLField)) ) {
                    continue;
                }

                // Skip SQL fields whose value type is not supported
                if( (f instanceof SQLField && !ReportLogger.isDatabaseCommand( f.getValueType() ))
                    || (f2 instanceof SQLField && !ReportLogger.isDatabaseCommand( f2.getValueType() )) ) {
                    continue;
                }

                // The field, which is used by the running total
                Field changeField = sf.changeField;

                if( f != null ) {
                    // Create array here because it must run only once
                    if( f2 != null && fieldValues2 == null ) {
                        fieldValues2 = new Object[groupCountPlus1];
                        groupCondition2 = new Object[groupCountPlus1 + 1];
                    }
                    int summaryFun = sf.summaryOperation;
                    int groupCount = 0;

                    /* Read all needed values */
                    skipGroup( 0 );

                    // After each step, getFieldCount() - 1 is the index of the current row. The
                    // values of f and f2 are collected for every row and reused by the evaluations
                    // below.
                    while( hasNextRow() ) {
                        int groupIndex = getFieldCount() - 1;
                        fieldValues[groupIndex] = getPromptValue( f );
                        if( f2 != null ) {
                            fieldValues2[groupIndex] = getPromptValue( f2 );
                        }
                    }

                    if( group != null && group.getAreaType() == 30 ) { // GroupSummary
                        int groupActLevel;
                        // Reached only with ignored group errors. The summary is skipped and its
                        // rawValues row stays null.
                        if( (groupActLevel = findGroupLevel( group )) < 0 ) {
                            continue; // ignore summary
                        }
                        int currentStart = 0;
                        if( f2 != null ) {
                            groupCondition2[0] = fieldValues2[0];
                        }
                        groupCondition[groupCount++] = fieldValues[0];
                        while( currentStart < groupCountPlus1 ) {

                            int currentEnd = currentStart + 1;
                            // This finds the end, exclusive, of the current group. Status 0 means
                            // no break, and a break at a level deeper than groupActLevel does not
                            // end the range. With level 2 and statuses 0, 3, 2, 0 for rows 1 to 4,
                            // the ranges are rows 0 to 2 and rows 3 to 4.
                            while( currentEnd < groupCountPlus1 ) {
                                byte groupNum = pageSections.getRowStatus( currentEnd );
                                if( groupNum != 0 && groupNum <= groupActLevel ) {
                                    break;
                                }
                                currentEnd++;
                            }

                            switch( sf.typeFlags ) {
                            case 0x001: {
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, currentStart, currentEnd,
                                    sf.summaryNth );
                                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                                currentStart = currentEnd;
                                break;
                            }
                            // This is a running value over the first row of each group. After each
                            // group, the first row of the next group is appended for the next
                            // evaluation.
                            case 0x002: {
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                    sf.summaryNth );
                                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                                currentStart = currentEnd;
                                if( currentEnd < fieldValues.length ) {
                                    if( f2 != null ) {
                                        groupCondition2[groupCount] = fieldValues2[currentEnd];
                                    }
                                    groupCondition[groupCount] = fieldValues[currentEnd];
                                    groupCount++;
                                }
                                break;
                            }
                            // Like 0x002, but the collected values restart when the next group
                            // begins at or above the reset group's level.
                            case 0x202: {
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                    sf.summaryNth );
                                Arrays.fill( rawValues[i], currentStart, currentEnd, rs );
                                currentStart = currentEnd;
                                if( currentEnd < fieldValues.length ) {
                                    int reset = findGroupLevel( sf.resetGroup );
                                    boolean isFirst = (pageSections.getRowStatus( currentEnd ) != 0)
                                        && (pageSections.getRowStatus( currentEnd ) <= reset);
                                    if( isFirst ) {
                                        groupCount = 0;
                                    }
                                    if( f2 != null ) {
                                        groupCondition2[groupCount] = fieldValues2[currentEnd];
                                    }
                                    groupCondition[groupCount] = fieldValues[currentEnd];
                                }
                                // The count is incremented even after the last group, without a
                                // write. groupCondition therefore has one slot more than there are
                                // rows.
                                groupCount++;
                                break;
                            }

                            default:
                                // Advancing here keeps the outer while loop finite when the type
                                // is unknown.
                                currentStart++;
                                ReportLogger.logMessage( "Unknown Summary group data pool:" + sf.typeFlags + " " + sf );
                            }
                        }
                    } else { // not group summary
                        switch( sf.typeFlags ) {

                        case 0x000: { // values are computed on demand by getSummaryValue
                            for( int j = 0; j < groupCountPlus1; j++ ) {
                                valueIndexes[i][j] = 0;
                                valueCounts[i][j] = j + 1;
                                // Identity with this marks the cell as not yet computed.
                                // getSummaryValue evaluates it on first read over the range
                                // valueIndexes to valueCounts. With start 0 and end j + 1, row 3
                                // covers rows 0 to 3, four values.
                                rawValues[i][j] = this; // not calculated mark for getSummaryValue
                            }
                            break;
                        }
                        case 0x001: { // Evaluate on change of a field
                            if( changeField == null ) {
                                // Without a change field there is one evaluation over all rows,
                                // and every row gets the same result.
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, sf.summaryNth );
                                Arrays.fill( rawValues[i], rs );
                                break;
                            }
                            skipGroup( 0 );
                            // The start value is this, which equals no field value. The first row
                            // thus counts as a change whenever compareValues reports the two
                            // unequal.
                            Object lastCondition = this;
                            Object rs = null;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, changeField );
                                if( FormulaErrors.compareValues( lastCondition, condition ) != 0 ) {
                                    if( f2 != null ) {
                                        groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1];
                                    }
                                    // The current row's value is appended only on a change.
                                    // Between changes each row repeats the last result.
                                    groupCondition[groupCount++] = fieldValues[getFieldCount() - 1]; // count from 0
                                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                        sf.summaryNth );
                                    lastCondition = condition;
                                }
                                // Rows before the first change keep a null result.
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x100: { // Reset on change of a field
                            Object lastCondition = this;
                            int start = 0;
                            skipGroup( 0 );
                            Field rf = sf.resetField;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, rf );
                                if( FormulaErrors.compareValues( lastCondition, condition ) != 0 ) {
                                    // The range restarts at the current row whenever the reset
                                    // field's value changes. It ends exclusively after the current
                                    // row.
                                    start = getFieldCount() - 1;
                                    lastCondition = condition;
                                }
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                                    sf.summaryNth );
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x200: { // Reset on group break
                            Group resetGroupObj = sf.resetGroup;
                            int resetGroup;
                            // A missing reset group means index 0. A negative index skips this
                            // summary field entirely, since continue applies to the outer loop.
                            // That also bypasses the groupValues copy below.
                            if( (resetGroup = resetGroupObj == null ? 0 : resetGroupObj.indexOf() - 1) < 0 ) {
                                continue;
                            }
                            Object[] actCondition = new Object[resetGroup + 1];
                            Object[] lastCondition = new Object[resetGroup + 1];
                            lastCondition[0] = this;
                            int start = 0;
                            skipGroup( 0 );
                            while( hasNextRow() ) {
                                // Values of every group up to the reset group are compared. A
                                // change at any of these levels restarts the range.
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    actCondition[j] = getFieldValue( false, groupsB[j].field );
                                }
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                                        System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                                        start = getFieldCount() - 1;
                                        break;
                                    }
                                }
                                // The range is recorded here as well. The cell is computed right
                                // away, so the marker set next is replaced in the same iteration.
                                valueIndexes[i][getFieldCount() - 1] = start;
                                valueCounts[i][getFieldCount() - 1] = getFieldCount();
                                rawValues[i][getFieldCount() - 1] = this;
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                                    sf.summaryNth );
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x201: { // Evaluate on change of a field, reset on group break
                            int resetGroup;
                            if( (resetGroup = (sf.resetGroup).indexOf() - 1) < 0 ) {
                                continue;
                            }
                            Object[] actCondition = new Object[resetGroup + 1];
                            Object[] lastCondition = new Object[resetGroup + 1];
                            lastCondition[0] = this;
                            Object rs;
                            // This keeps its own start marker, because lastCondition[0] is
                            // overwritten by the copy below.
                            Object lastCondition0 = lastCondition[0];
                            skipGroup( 0 );
                            rs = null;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, changeField );
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    actCondition[j] = getFieldValue( false, groupsB[j].field );
                                }
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                                        System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                                        // The collected values are cleared. Evaluating over the
                                        // empty range 0 to 0 gives the function's empty result
                                        // until a later row is added.
                                        groupCount = 0;
                                        rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                                            sf.summaryNth );
                                        break;
                                    }
                                }

                                if( FormulaErrors.compareValues( lastCondition0, condition ) != 0 ) {
                                    if( f2 != null ) {
                                        groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1];
                                    }
                                    groupCondition[groupCount++] = fieldValues[getFieldCount() - 1]; // count from 0
                                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                        sf.summaryNth );
                                    lastCondition0 = condition;
                                }
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x203: { // Evaluate while the formula is true, reset on group break
                            int resetGroup;
                            if( (resetGroup = (sf.resetGroup).indexOf() - 1) < 0 ) {
                                continue;
                            }
                            Object[] actCondition = new Object[resetGroup + 1];
                            Object[] lastCondition = new Object[resetGroup + 1];
                            lastCondition[0] = this;
                            skipGroup( 0 );
                            Object rs = null;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, changeField );
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    actCondition[j] = getFieldValue( false, groupsB[j].field );
                                }
                                for( int j = 0; j <= resetGroup; j++ ) {
                                    if( FormulaErrors.compareValues( lastCondition[j], actCondition[j] ) != 0 ) {
                                        System.arraycopy( actCondition, 0, lastCondition, 0, resetGroup + 1 );
                                        groupCount = 0;
                                        rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                                            sf.summaryNth );
                                        break;
                                    }
                                }
                                // A null evaluate result leaves the total unchanged. Any other
                                // non-Boolean result aborts with an exception.
                                if( condition != null ) {
                                    if( !(condition instanceof Boolean) ) {
                                        throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 515 Invalid value of evaluate formula",
                                            changeField, condition );
                                    }
                                    if( ((Boolean)condition).booleanValue() ) {

                                        if( f2 != null ) {
                                            groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                                        }
                                        groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                                        rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                            sf.summaryNth );
                                    }
                                }
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x003: { // Running Total: condition is true
                            skipGroup( 0 );
                            Object rs = null;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, changeField );
                                if( condition instanceof Boolean || condition == null ) {
                                    if( condition != null && ((Boolean)condition).booleanValue() ) {
                                        if( f2 != null ) {
                                            groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                                        }
                                        groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                                        rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                            sf.summaryNth );
                                    }
                                } else {
                                    throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 3 Invalid value of evaluate formula",
                                        changeField, condition );
                                }
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x300: { // Reset if return is true
                            int start = 0;
                            skipGroup( 0 );
                            Field f1 = sf.resetField;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, f1 );
                                // Only Boolean true resets. Null, false and non-Boolean results
                                // keep the current start without an error.
                                if( (condition instanceof Boolean || condition == null) && condition != null
                                    && ((Boolean)condition).booleanValue() ) {
                                    start = getFieldCount() - 1;
                                }
                                Object rs = formulaEvaluator.functions.evaluateFunction( summaryFun, fieldValues, fieldValues2, start, getFieldCount(),
                                    sf.summaryNth );
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        case 0x303: { // Running total: Reset
                            skipGroup( 0 );
                            Field rf = sf.resetField;
                            Object rs = null;
                            while( hasNextRow() ) {
                                Object condition = getFieldValue( false, changeField );
                                Object conditionFirst = getFieldValue( false, rf );

                                // The reset is handled before the evaluate condition. A row that
                                // both resets and matches therefore starts a new total containing
                                // itself.
                                if( conditionFirst != null ) {
                                    if( conditionFirst instanceof Boolean ) {
                                        if( ((Boolean)conditionFirst).booleanValue() ) {
                                            groupCount = 0;
                                            rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0,
                                                sf.summaryNth );
                                        }
                                    } else {
                                        throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 771 Invalid value of reset formula",
                                            rf, conditionFirst );
                                    }
                                } else {
                                    // Unlike a null evaluate result, a null reset result resets
                                    // the total.
                                    groupCount = 0;
                                    rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, 0, sf.summaryNth );
                                }

                                if( condition != null ) {
                                    if( condition instanceof Boolean ) {
                                        if( ((Boolean)condition).booleanValue() ) {
                                            if( f2 != null ) {
                                                groupCondition2[groupCount] = fieldValues2[getFieldCount() - 1]; // count from 0
                                            }
                                            groupCondition[groupCount++] = fieldValues[getFieldCount() - 1];
                                            rs = formulaEvaluator.functions.evaluateFunction( summaryFun, groupCondition, groupCondition2, 0, groupCount,
                                                sf.summaryNth );
                                        }
                                    } else {
                                        throw ReportExceptionFactory.createReportException( getEngine(), "[RunningTotal] 771 Invalid value of evaluate formula",
                                            changeField, condition );
                                    }
                                }
                                rawValues[i][getFieldCount() - 1] = rs;
                            }
                            break;
                        }
                        default:
                            ReportLogger.logMessage( "Unknown RunningTotal:" + sf.typeFlags + " " + sf );
                            for( int j = 0; j < rawValues[i].length; j++ ) {
                                // Every row shows this text instead of a value, so an unknown type
                                // is visible in the output.
                                rawValues[i][j] = "Unknown RunningTotal:" + sf.typeFlags;
                            }
                            break;
                        }
                    }

                    // Only these two kinds keep their row values, because getSummaryValue reads
                    // them from groupValues later. The clone is required because fieldValues and
                    // fieldValues2 are reused by the next summary field.
                    switch( sf.typeFlags ) {
                    case 0x000:
                    case 0x200:
                        groupValues[0][i] = fieldValues.clone();
                        if( f2 != null ) {
                            groupValues[1][i] = fieldValues2.clone();
                        }
                        break;
                    }
                }
            }
            childRunning = true;
            // The row cursor is left at the same starting position that each summary pass began
            // from.
            skipGroup( 0 );
            ReportLogger.logMemory( "afterCalcSummary" );
        } catch( Throwable t ) {
            throw rethrow( t );
        }
    }

    /**
     * Find a group or parent group in the chain of groups of this context
     *
     * @param group the group to search for
     * @return level of group
     * @throws ReportException if group is not found.
     */
    private int findGroupLevel( Group group ) throws ReportException {
        int groupActLevel = -1;
        // Only groups from privateID up to the second-to-last entry are searched. The level is
        // 1-based relative to privateID: with privateID 2, a match at k = 3 gives level 2. If the
        // group occurs twice, the last match wins.
        for( int k = this.privateID; k < groupsA.length - 1; k++ ) {
            if( groupsA[k] == group ) {
                groupActLevel = k - this.privateID + 1;
            }
        }
        // When group errors are ignored, -1 is returned and callers skip the summary.
        if( !getEngine().ignoreGroupErrors && groupActLevel < 0 ) {
            throw ReportExceptionFactory.createReportException( getEngine(), "Group not found. GroupField: " + group.field );
        }
        return groupActLevel;
    }

    public final boolean isFirstRowInPool() {
        return pageSections.isBeforeFirst();
    }

    public final boolean isLastRowInPool() {
        return pageSections.isAfterLast();
    }

    /**
     * Go to the next data object and return true if there is a next object.
     *
     * @return False if the last object has been passed.
     * @see #hasRowsRemaining()
     */
    /* default */final boolean hasNextRow() {
        return pageSections.nextRow();
    }

    /* default */ final void rewindRows() {
        pageSections.reset();
    }

    public final boolean hasRowsRemaining() {
        // Rows remain while the current position is below getGroupCount().
        if( getFieldCount() < getGroupCount() ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the localized resources of the charts, loaded on first use.
     *
     * @return the chart resource bundle
     */
    /* default */ final ResourceBundle getChartResources() {
        // The bundle is loaded once per context. As a transient field it is loaded again after
        // deserialization.
        if( chartResources == null ) {
            try {
                chartResources = ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", locale );
            } catch( MissingResourceException e ) {
                // The message is replaced, the class name is kept and the key is set to null.
                throw new MissingResourceException( "Chart localization resources is missing.", e.getClassName(), null );
            }
        }
        return chartResources;
    }

    /**
     * Returns the value of the given column in the current row.
     *
     * @param index the column index
     * @return the value
     * @throws ReportException if the value can not be read
     */
    /* default */ final Object getRowValue( int index ) throws ReportException {
        // While dirty is set, row values come from eventListener instead of the page sections.
        if( dirty ) {
            return eventListener.getValueAt( index );
        }
        return pageSections.getValue( index, convertNullValues );
    }

    /**
     * Returns the index of a specific column.
     *
     * @param field Field to lookup
     * @return Result Column index
     * @throws ReportException if the column is not found
     */
    final int findColumnIndex( Field field ) throws ReportException {
        // Only the side effect of this call is needed here; its result is not used.
        databaseTables.getDatasource( 0 ).getDatabaseEnsuringConnection( false );
        try {
            return Database.findColumnIndex( field, this, getRowSource2() );
        } catch( ReportException e ) {
            // Without a row source the error names the report. Subreport id 0 is the main report.
            if( getRowSource2() == null ) {
                throw ReportExceptionFactory.createReportException( getEngine(), "NoDataOrColumnsSet",
                    (subreportId == 0 ? "Mainreport" : ("Subreport id" + subreportId)), e.getMessage() );
            }
            // Column names are framed by > and < so that leading or trailing blanks are visible.
            // The original exception is rethrown afterwards.
            if( getEngine().logLevel < 10 ) {
                ReportLogger.logMessage( "available columns:" );
                for( int i = 0; i < getRowSource2().getColumnCount(); i++ ) {
                    if( getRowSource2().getColumn( i ) != null ) {
                        ReportLogger.logMessage( '>' + getRowSource2().getColumn( i ).getName() + '<' );
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Returns a field value.
     *
     * @param hercule passed on to the lookup
     * @param field Field
     * @return Object FieldValue
     * @throws ReportException if the value can not be evaluated
     */
    public final Object getFieldValue( boolean hercule, Field field ) throws ReportException {
        // The third argument is always false on this path.
        return getFieldValue( hercule, field, false );
    }

    /**
     * Returns the summary value during runtime within the report.
     * <P>
     *
     * @throws ArrayIndexOutOfBoundsException
     *             when summairyIndex or currentRow are out of the index range
     * @param summairyIndex int Index of the summary value within the SummaryFields array
     * @param currentRow int current Index of the first data Fieldpool object
     * @return Object result value of the specified summary field
     */
    public final Object getSummaryValue( int summairyIndex, int currentRow ) {
        // Before calcSummaryFields has run there are no values, so null is returned instead of
        // failing.
        if( rawValues == null ) {
            ReportLogger.logDebug( "Summary values have not yet been computed" );
            return null;
        }
        // This is an identity check against the marker set in calcSummaryFields. A field value
        // equal to this by equals() would still not count as uncomputed.
        if( rawValues[summairyIndex][currentRow] == this ) { // not calculated
            SummaryField sf = summaryFields[summairyIndex];
            int indexCurrent = valueIndexes[summairyIndex][currentRow];
            int indexNext = valueCounts[summairyIndex][currentRow];
            Object[] fieldValues = groupValues[0][summairyIndex];
            Object[] fieldValues2 = null;
            if( groupValues[1] != null ) {
                fieldValues2 = groupValues[1][summairyIndex];
            }
            Object rs = formulaEvaluator.functions.evaluateFunction( sf.summaryOperation, fieldValues, fieldValues2, indexCurrent, indexNext, sf.summaryNth );
            // Caching the result replaces the marker, so later reads of the same cell skip
            // evaluation.
            rawValues[summairyIndex][currentRow] = rs;
            return rs;
        }
        return rawValues[summairyIndex][currentRow];
    }

}
