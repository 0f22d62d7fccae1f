package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.adhoc.base.model.ChartVO.DatasetState;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FieldVO.FieldType;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.SumVO.Operation;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.database.DatabaseEntry;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.SortField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.StandardPlot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for the server side implementation of the {@link AdHocCCService}. Only methods which cover the conversion
 * between CC objects and adhoc model objects should be placed in here to avoid that the page handler classes get
 * cluttered with too many methods. This is especially useful if several {@link PageHandler} implementations need such
 * conversion methods as there now exist a central place for them. If several {@link PageHandler} implementations can
 * share these methods or especially the mapping types only the mapping types should be moved to {@link PageHandler}.
 */
public class PageHandlerUtilities
{

    /**
     * Returns a list of elements of a specified type for the given engine instance. Returned list contains even
     * elements of subclasses.
     *
     * @param engine the engine instance for which elements should be returned.
     * @param type the type of the elements.
     * @return a list of elements of a specified type.
     */
    public static List<Element> getElements( Engine engine, Class<?> type )
    {
        List<Element> list = new ArrayList<Element>();
        try
        {
            // Null areas are skipped. If a ReportException is thrown, the elements collected up to
            // that point are returned rather than failing.
            for( int i = 0; i < engine.getAreaCount(); i++ )
            {
                if( engine.getArea( i ) != null )
                {
                    list.addAll( getElementsOfArea( engine.getArea( i ), type ) );
                }
            }
        }
        catch( ReportException e )
        {
            // ignore this
        }
        return list;
    }

    /**
     * Returns a list of elements of a specified type for the given area. Returned list contains even elements of
     * subclasses.
     *
     * @param area the area in which elements should be collected.
     * @param type the type of the elements.
     * @return a list of elements of a specified type.
     */
    public static List<Element> getElementsOfArea( Area area, Class<?> type )
    {
        List<Element> list = new ArrayList<Element>();

        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            Element[] elements = area.getSection( i ).getElements();
            for( int j = 0; j < elements.length; j++ )
            {
                // The isAssignableFrom test already covers the exact-class case. Elements of
                // subclasses of the given type are included as well.
                if( elements[j].getClass() == type
                    || type.isAssignableFrom( elements[j].getClass() ) )
                {
                    list.add( elements[j] );
                }
            }
        }
        return list;
    }

    /**
     * Maps an engine specific sort type to the corresponding {@link SortOrder} of the AdHoc model.
     *
     * @param type the engine specific type.
     * @return the corresponding {@link SortOrder} constant of the AdHoc model.
     */
    public static GroupVO.SortOrder mapSortOrder( int type )
    {
        // Two engine values map to each non-ascending order. Every unknown value, including
        // negatives, falls back to Ascending.
        switch( type )
        {
            case 1: // intended fall through
            case 17:
                return GroupVO.SortOrder.Descending;
            case 2: // intended fall through
            case 5:
                return GroupVO.SortOrder.Original;
            default:
                return GroupVO.SortOrder.Ascending;
        }
    }

    /**
     * Maps the corresponding {@link SortOrder} of the AdHoc model to the an engine specific sort type.
     *
     * @param order the {@link SortOrder} constant of the AdHoc model.
     * @return the engine specific type.
     */
    public static int mapSortOrder( GroupVO.SortOrder order )
    {
        if( order == null )
        {
            throw new IllegalArgumentException( "Parameter 'sortOrder' is null" ); //$NON-NLS-0$
        }

        // The reverse mapping picks one value per order: 1 for Descending and 5 for Original. So
        // an engine value of 17 or 2 does not round-trip through the two methods.
        if( order == GroupVO.SortOrder.Descending )
        {
            return 1;
        }
        else if( order == GroupVO.SortOrder.Original )
        {
            return 5;
        }
        else if( order == GroupVO.SortOrder.Ascending )
        {
            return 0;
        }
        throw new IllegalArgumentException( "Unknown sort order: " + order.name() ); //$NON-NLS-0$
    }

    /**
     * Maps the corresponding {@link TimePeriod} of the AdHoc model to the an engine specific time period.
     *
     * @param type the engine specific time period.
     * @return the {@link TimePeriod} constant of the AdHoc model.
     */
    public static GroupVO.TimePeriod mapTimeInterval( int type )
    {
        switch( type )
        {
            case 0:
                return GroupVO.TimePeriod.Day;
            case 1:
                return GroupVO.TimePeriod.Week;
            case 2:
                return GroupVO.TimePeriod.TwoWeeks;
            case 3:
                return GroupVO.TimePeriod.HalfMonth;
            case 4:
                return GroupVO.TimePeriod.Month;
            case 5:
                return GroupVO.TimePeriod.Quarter;
            case 6:
                return GroupVO.TimePeriod.HalfYear;
            case 7:
                return GroupVO.TimePeriod.Year;
            case 8:
                return GroupVO.TimePeriod.Second;
            case 9:
                return GroupVO.TimePeriod.Minute;
            case 10:
                return GroupVO.TimePeriod.Hour;
            case 11:
                return GroupVO.TimePeriod.AmPm;
        }

        // Values outside 0 to 11 default to Day, matching what engine value 0 maps to.
        return GroupVO.TimePeriod.Day;
    }

    /**
     * Maps the corresponding {@link TimePeriod} of the AdHoc model to the an engine specific time period.
     *
     * @param order the {@link TimePeriod} constant of the AdHoc model.
     * @return the engine specific sort type.
     */
    public static int mapTimeInterval( TimePeriod order )
    {
        if( order == null )
        {
            throw new IllegalArgumentException( "Parameter 'adHocTime' is null" ); //$NON-NLS-0$
        }
        // Each constant must return the same number that mapTimeInterval(int) maps back to it, so
        // the two methods stay exact inverses for 0 to 11.
        if( order == GroupVO.TimePeriod.Week )
        {
            return 1;
        }
        else if( order == GroupVO.TimePeriod.TwoWeeks )
        {
            return 2;
        }
        else if( order == GroupVO.TimePeriod.HalfMonth )
        {
            return 3;
        }
        else if( order == GroupVO.TimePeriod.Month )
        {
            return 4;
        }
        else if( order == GroupVO.TimePeriod.Quarter )
        {
            return 5;
        }
        else if( order == GroupVO.TimePeriod.HalfYear )
        {
            return 6;
        }
        else if( order == GroupVO.TimePeriod.Year )
        {
            return 7;
        }
        else if( order == GroupVO.TimePeriod.Second )
        {
            return 8;
        }
        else if( order == GroupVO.TimePeriod.Minute )
        {
            return 9;
        }
        else if( order == GroupVO.TimePeriod.Hour )
        {
            return 10;
        }
        else if( order == GroupVO.TimePeriod.AmPm )
        {
            return 11;
        }
        else if( order == GroupVO.TimePeriod.Day )
        {
            return 0;
        }
        throw new IllegalArgumentException( "Unknown time period: " + order.name() ); //$NON-NLS-0$
    }

    /**
     * Returns a list of all database fields in the given engine. Layout datasources are skipped.
     *
     * @param engine the engine to get all fields.
     * @return the list of all database fields. Here the list contains wrapper objects of type {@link FieldVO}.
     */
    public static VOList<FieldVO> getAllFields( Engine engine )
    {
        List<FieldVO> result = new ArrayList<FieldVO>();

        try
        {
            // Only datasources with a configuration that are not layout datasources contribute
            // fields. If a ReportException is thrown, the fields collected so far are still
            // returned.
            for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ )
            {
                Datasource ds = engine.getDatabaseTables().getDatasource( i );

                if( ds != null
                    && ds.getDataSourceConfiguration() != null
                    && !DatasourcePageHandler.isLayoutDatasource( ds ) )
                {
                    for( int j = 0; j < ds.getTableSourceCount(); j++ )
                    {
                        TableSource tableSource = ds.getTableSource( j );
                        if( tableSource != null )
                        {
                            result.addAll( getAllFieldsOfTablesource( tableSource ) );
                        }
                    }
                }
            }
        }
        catch( ReportException e )
        {
            // ignore this
        }
        return new VOList<FieldVO>( result );
    }

    /**
     * Returns a list of all database fields in the given tablesource.
     *
     * @param tableSource the tablesource.
     * @return the list of all database fields. Here the list contains wrapper objects of type {@link FieldVO}.
     */
    public static List<FieldVO> getAllFieldsOfTablesource( TableSource tableSource )
    {
        List<FieldVO> fields = new ArrayList<FieldVO>();

        for( int l = 0; l < tableSource.getColumnCount(); l++ )
        {
            String columnName = tableSource.getColumnName( l );

            int type = tableSource.getColumnType( l );

            // keep only the lower seven bits of non-negative types
            if( type >= 0 )
            {
                // Only non-negative column types are masked. For example, 130 & 127 gives 2, and a
                // negative type is passed through unchanged.
                type &= 127;
            }
            FieldVO vo = new FieldVO( columnName, tableSource.getAlias(), type );

            // This assumes getDatabaseField returns a field for every column name the table source
            // reports. A null here would throw a NullPointerException.
            vo.setAlias( tableSource.getDatabaseField( columnName ).getColumnLabel() );

            fields.add( vo );
        }

        return fields;
    }

    /**
     * Creates a new {@link GroupVO} from a crystal decision {@link Group}.
     *
     * @param group the group of which to get a corresponding {@link GroupVO}.
     * @return a {@link GroupVO} with the same properties as the given {@link Group} of crystal decisions. Returns
     *         <code>null</code> if the given group has no field.
     */
    public static GroupVO getGroupVO( Group group )
    {
        GroupVO vo = null;
        if( group != null && group.getField() != null )
        {
            FieldVO field = getFieldVO( group.getField() );
            vo = new GroupVO( field );
            vo.setSortOrder( mapSortOrder( group.getSort() ) );
            vo.setGroupingByTimePeriod( mapTimeInterval( group.getSectionWillBePrinted() ) );
        }

        return vo;
    }

    /**
     * Creates a new {@link FieldVO} from the given {@link Field}.
     *
     * @param field the field of which to get a corresponding {@link FieldVO}.
     * @return a new {@link FieldVO} with the properties of the given {@link Field}.
     * @throws IllegalArgumentException if the field is a database field whose name contains no table alias.
     */
    public static FieldVO getFieldVO( Field field ) throws IllegalArgumentException
    {
        int valueType = field.getValueType();

        // Type 14 is handled as a database field: its name must be "alias.column" and it is cast
        // to DatabaseField below. The name is split at the first dot only, so "T.a.b" gives alias
        // "T" and column "a.b".
        if( field.getType() == 14 )
        {
            String value = field.getName();
            String tableAlias = "";
            int dotPos = value.indexOf( "." );

            // A dot at index 0 still passes this check and yields an empty table alias. A name
            // with no dot at all is rejected.
            if( dotPos > -1 )
            {
                tableAlias = value.substring( 0, dotPos );
                String columnName = value.substring( dotPos + 1, value.length() );
                FieldVO vo = new FieldVO( columnName, tableAlias, valueType );

                vo.setAlias( ((DatabaseField)field).getColumnLabel() );

                return vo;
            }
            else
            {
                throw new IllegalArgumentException( "Unsupported field type: " + field.getType() ); //$NON-NLS-0$
            }
        }
        else
        {
            String tableAlias = null;
            FieldType type;
            // Every type other than 13 and 17 maps to Other and keeps only the name and value
            // type.
            if( field.getType() == 13 )
            {
                type = FieldType.FormulaField;
            }
            else if( field.getType() == 17 )
            {
                type = FieldType.SQLField;
            }
            else
            {
                type = FieldType.Other;
            }

            return new FieldVO( field.getName(), type, valueType );
        }
    }

    /**
     * Returns a wrapper object of type {@link SumVO} of a {@link SummaryField} of crystal decisions.
     *
     * @param sumField the field of which to get the wrapper object.
     * @return a wrapper object of type {@link SumVO} for the given {@link SummaryField}.
     */
    public static SumVO getSumVO( SummaryField sumField )
    {
        // The locale is always the JVM default, whatever locale the engine uses.
        SumVO sumVO = new SumVO( getFieldVO( sumField.getField() ), Locale.getDefault(), false );

        if( sumField.getField2nd() != null )
        {
            sumVO.setSecondField( getFieldVO( sumField.getField2nd() ) );
        }

        if( sumField.getGroup() != null )
        {
            sumVO.setGroup( getGroupVO( sumField.getGroup() ) );
        }

        // negative values are stored as 0
        if( sumField.getSummaryNth() >= 0 )
        {
            sumVO.setNth( sumField.getSummaryNth() );
        }
        else
        {
            sumVO.setNth( 0 );
        }

        sumVO.setOperation( mapSumOperation( sumField.getSummaryOperation() ) );
        sumVO.setName( sumField.getName() );

        return sumVO;
    }

    /**
     * Maps the corresponding {@link Operation} of the AdHoc model to the an engine specific operation.
     *
     * @param type the engine specific operation.
     * @return the {@link Operation} constant of the AdHoc model.
     */
    public static Operation mapSumOperation( int type )
    {
        switch( type )
        {
            case 0:
                return Operation.Sum;
            case 1:
                return Operation.Average;
            case 2:
                return Operation.Variance;
            case 3:
                return Operation.StdDeviation;
            case 4:
                return Operation.Maximum;
            case 5:
                return Operation.Minimum;
            case 6:
                return Operation.Count;
            case 7:
                return Operation.PopVariance;
            case 8:
                return Operation.PopStdVariance;
            case 9:
                return Operation.DistinctCount;
            case 10:
                return Operation.Correlation;
            case 11:
                return Operation.Covariance;
            case 12:
                return Operation.WeightedAverage;
            case 13:
                return Operation.Median;
            case 14:
                return Operation.Percentile;
            case 15:
                return Operation.NthLargest;
            case 16:
                return Operation.NthSmallest;
            case 17:
                return Operation.Mode;
            case 18:
                return Operation.NthMostFrequent;
            case 19:
                return Operation.Percentage;

        }
        // Any value outside 0 to 19 maps to NoSummaryOperation.
        return Operation.NoSummaryOperation;
    }

    /**
     * Maps the corresponding {@link Operation} of the AdHoc model to the an engine specific operation.
     *
     * @param op the {@link Operation} constant of the AdHoc model.
     * @return the engine specific operation.
     */
    public static int mapSumOperation( Operation op )
    {
        if( op == null )
        {
            throw new IllegalArgumentException( "Parameter 'summaryOperation' is null" ); //$NON-NLS-0$
        }
        if( op == Operation.Sum )
        {
            return 0;
        }
        else if( op == Operation.Average )
        {
            return 1;
        }
        else if( op == Operation.Variance )
        {
            return 2;
        }
        else if( op == Operation.StdDeviation )
        {
            return 3;
        }
        else if( op == Operation.Maximum )
        {
            return 4;
        }
        else if( op == Operation.Minimum )
        {
            return 5;
        }
        else if( op == Operation.Count )
        {
            return 6;

        }
        else if( op == Operation.PopVariance )
        {
            return 7;
        }
        else if( op == Operation.PopStdVariance )
        {
            return 8;
        }
        else if( op == Operation.DistinctCount )
        {
            return 9;
        }
        else if( op == Operation.Correlation )
        {
            return 10;
        }
        else if( op == Operation.Covariance )
        {
            return 11;
        }
        else if( op == Operation.WeightedAverage )
        {
            return 12;
        }
        else if( op == Operation.Median )
        {
            return 13;
        }
        else if( op == Operation.Percentile )
        {
            return 14;
        }
        else if( op == Operation.NthLargest )
        {
            return 15;
        }
        else if( op == Operation.NthSmallest )
        {
            return 16;
        }
        else if( op == Operation.Mode )
        {
            return 17;
        }
        else if( op == Operation.NthMostFrequent )
        {
            return 18;
        }
        else if( op == Operation.Percentage )
        {
            return 19;
        }
        else if( op == Operation.NoSummaryOperation )
        {
            // NoSummaryOperation maps to 20, but the reverse method has no case 20 and maps it
            // back through its default branch.
            return 20;
        }
        throw new IllegalArgumentException( "Unknown summary operation: " + op.name() ); //$NON-NLS-0$
    }

    /**
     * Returns a wrapper object of type {@link SortVO} for the given {@link SortField}.
     *
     * @param field the sort field.
     * @return a wrapper object of type {@link SortVO} for the given {@link SortField}.
     */
    public static SortVO getSortVO( SortField field )
    {
        FieldVO vo = getFieldVO( field.getField() );
        SortOrder order = mapSortOrder( field.getSort() );
        return new SortVO( vo, order );
    }

    /**
     * Returns a wrapper object of type {@link TableSourceVO} for the given {@link DatabaseEntry}.
     *
     * @param entry the table source to convert.
     * @return a wrapper object of type {@link TableSourceVO} for the given {@link DatabaseEntry}.
     */
    public static TableSourceVO getTableSourceVO( DatabaseEntry entry )
    {
        int type = 0;
        // Entry types 10 and 11 give table source type 1, and 20 and 21 give type 2. Every other
        // entry type keeps 0.
        switch( entry.getEntryType() )
        {
            case 10:
            case 11:
                type = 1;
                break;
            case 20:
            case 21:
                type = 2;
                break;
            default:
                break;
        }

        return new TableSourceVO( type, entry.getDatasourceName(), entry.getPath() );
    }

    /**
     * Returns the site with a specified type.
     *
     * @param type the type of the page to return.
     * @param pageList the page list in which to search for a page.
     * @return the page with the specified type. Returns <code>null</code> if no site of the given type was found in the
     *         list.
     */
    public static Page getPage( PageType type, List<Page> pageList )
    {
        if( pageList != null )
        {
            for( int i = 0; i < pageList.size(); i++ )
            {
                // Page types are compared by identity, and the first matching page in list order
                // is returned.
                if( pageList.get( i ).getPageType() == type )
                {
                    return pageList.get( i );
                }
            }
        }

        return null;
    }

    /**
     * Maps a specified join to its corresponding engine specific join type.
     * 
     * @param type the join type in AdHoc model.
     * @return the engine specific join type.
     */
    public static int mapJoinType( int type )
    {
        // The AdHoc-to-engine join mapping is not in numeric order: 1 maps to 23 and 2 maps to 22.
        // It must stay the exact inverse of mapJoinTypeToAdHoc. Unknown values throw instead of
        // falling back.
        switch( type )
        {
            case 0:
                return 21;
            case 1:
                return 23;
            case 2:
                return 22;
            case 3:
                return 24;
        }

        throw new IllegalArgumentException( "Unknown join type: " + type ); //$NON-NLS-0$
    }

    /**
     * Maps a specified join to its corresponding engine specific join link type.
     * 
     * @param type the join link type in AdHoc model.
     * @return the engine specific join link type.
     */
    public static int mapJoinLinkType( int type )
    {
        // Link types are shifted by one, with AdHoc 0 to 5 becoming engine 1 to 6. This must stay
        // the inverse of mapJoinLinkTypeToAdHoc.
        switch( type )
        {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
        }
        throw new IllegalArgumentException( "Unknown join link type: " + type ); //$NON-NLS-0$
    }

    /**
     * Maps a specified join to its corresponding AdHoc specific join type.
     * 
     * @param type the join type in crystal reports API.
     * @return the AdHoc join type.
     */
    public static int mapJoinTypeToAdHoc( int type )
    {
        // This is the inverse of mapJoinType, so engine 23 maps to 1 and engine 22 maps to 2.
        switch( type )
        {
            case 21:
                return 0;
            case 23:
                return 1;
            case 22:
                return 2;
            case 24:
                return 3;
        }
        throw new IllegalArgumentException( "Unknown join type: " + type ); //$NON-NLS-0$
    }

    /**
     * Maps a specified join to its corresponding AdHoc specific join link type.
     * 
     * @param type the join link type in crystal reports API.
     * @return the AdHoc join link type.
     */
    public static int mapJoinLinkTypeToAdHoc( int type )
    {
        switch( type )
        {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
        }
        throw new IllegalArgumentException( "Unknown join link type: " + type ); //$NON-NLS-0$
    }

    /**
     * Sets the properties of the given wrapper of type {@link GroupVO} to the given {@link Group} instance of the
     * crystal engine.
     *
     * @param engine the engine instance on which formula fields will be added if a periodic interval should be set.
     * @param group the group to which the property values of the value object should be set.
     * @param groupVO the group wrapper which contains the property values.
     * @return the group with all properties set of the given value object.
     */
    public static Group setGroupProperties( Engine engine, Group group, GroupVO groupVO )
    {
        if( group == null )
        {
            throw new IllegalArgumentException( "Parameter 'group' is null" ); //$NON-NLS-0$
        }
        if( groupVO == null )
        {
            throw new IllegalArgumentException( "Parameter 'vo' is null" ); //$NON-NLS-0$
        }

        try
        {
            // The steps below reset name customization, direction formula, hierarchy, specified
            // order and summary order before setting the sort. Any leftover settings from an
            // earlier configuration are cleared. If a setter throws a ReportException, the
            // remaining setters in this block are skipped.
            group.setField( getField( engine, groupVO.getField() ) );
            group.setSectionWillBePrinted( mapTimeInterval( groupVO.getGroupingByTimePeriod() ) );
            group.setCustomizeGroupNameField( 0 );
            group.setGroupDirectionFormula( null );
            group.setHierarchicalGrouping( false, null, 0 );
            group.setSpecifiedOrder( null );
            group.setBySummaryOrder( null );
            group.setSort( PageHandlerUtilities.mapSortOrder( groupVO.getSortOrder() ) );
        }
        catch( ReportException ex )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( ex );
            }
        }

        // Periodic grouping runs after the try block, so it is still attempted when one of the
        // setters above failed and only a warning was logged. It relies on group.getField() and
        // getSectionWillBePrinted() holding usable values at this point.
        if( groupVO.getIntervalType().equals( IntervalType.Periodic ) )
        {
            int type = groupVO.getField().getValueType();
            // A formula is only built for these value types. Any other value type keeps the plain
            // field even when the interval type is periodic.
            if( type == 9 || type == 15
                || type == 10 )
            {
                applyPeriodicGrouping( engine, group );
            }
        }

        return group;
    }

    /**
     * Applies a periodic grouping from a {@link Group} instance.
     *
     * @param engine the engine instance.
     * @param group the group to apply a periodic grouping.
     */
    private static void applyPeriodicGrouping( Engine engine, Group group )
    {
        // The time period is read back from the group, not from the GroupVO. It is the value set
        // in setGroupProperties, so the order of those two calls matters.
        Field field = createTimePeriodField( engine, group.getSectionWillBePrinted(), group.getField() );

        if( field != null )
        {
            // The name formula is built from the original field before group.setField replaces it.
            // Swapping these two steps would make the name formula reference the period formula
            // instead of the source field.
            FormulaField groupName = createTimePeriodNameFormula( engine, group.getSectionWillBePrinted(),
                                                                  group.getField() );

            // The group field is replaced only when a period formula was created. If
            // addPeriodFormulaField failed and returned null, the group keeps its original field
            // and no name formula is set.
            group.setField( field );
            if( groupName != null )
            {
                // The customize mode is switched only when a name formula exists, so periods
                // without a name formula keep the mode 0 set in setGroupProperties.
                group.setCustomizeGroupNameField( 2 );
                group.setGroupNameFormula( groupName );
            }
        }
    }

    /**
     * Adds a formula field that computes the given time period of a field.
     *
     * @param engine the engine instance to add the time period formula field.
     * @param timePeriod the time period to add the formula.
     * @param field the field on which to apply the formula.
     * @return the created formula field. Returns <code>null</code> if no formula exists for the specified time period.
     */
    static Field createTimePeriodField( Engine engine, int timePeriod, Field field )
    {
        // Only periods with a formula here get a period field. Year (7) has no case and returns
        // null, so the group keeps its original field.
        String source = null;
        switch( timePeriod )
        {
            case 10: // Hourly
                source = "Hour({0})";
                break;
            case 11: // AM/PM
                source = "IIF(hour({0})<12, 0, 12)";
                break;
            case 0:
                source = "Weekday({0})";
                break;
            case 1:
                source = "datepart(\"ww\", {0})";
                break;
            case 2:
                // Weeks are paired by mapping an even week to the odd week before it. For example,
                // weeks 5 and 6 both yield 5.
                source = "local numbervar weekofyear := datepart(\"ww\",  {0} ); iif(weekofyear mod 2 = 1, weekofyear-0, weekofyear-1)";
                break;
            case 3: // Semi-Monthly
                // Days 1 to 15 yield 1 and the rest yield 16, so each value is the first day of
                // its half-month.
                source = "iif(Day({0}) < 16, 1, 16)";
                break;
            case 4:
                source = "Month({0})";
                break;
            case 5: // Quarterly
                // Each month is mapped to the first month of its quarter. For example, May yields
                // 4.
                source = " if ( month( {0} ) in 1 to 3 ) Then 1 else if ( month( {0} ) in 4 to 6 ) Then 4 else if ( month( {0} ) in 7 to 9 ) Then 7 else 10";
                break;
            case 6: // Semi-Annual
                source = "iif(Month({0}) < 7, 1, 7)";
                break;
            case 8: // Secondly
                source = "Second({0})";
                break;
            case 9: // Per-minute
                source = "Minute({0})";
                break;
        }
        if( source != null )
            return addPeriodFormulaField( engine, field, source, false );
        return null;
    }

    /**
     * Adds a group name formula for the given time period of a field.
     *
     * @param engine the engine instance to add the time period formula field.
     * @param timePeriod the time period to add the formula.
     * @param field the field on which to apply the formula.
     * @return the formula field with the created formula. Returns <code>null</code> if no formula could created for the
     *         specified time period.
     */
    static FormulaField createTimePeriodNameFormula( Engine engine, int timePeriod, Field field )
    {
        String source = null;
        // Only daily and monthly groupings get a readable name formula. Other periods show the raw
        // computed value.
        switch( timePeriod )
        {
            case 0: // daily grouping
                source = "WeekdayName(Weekday({0}))";
                break;
            case 4: // monthly grouping
                source = "MonthName(Month({0}))";
                break;
        }
        if( source != null )
            return addPeriodFormulaField( engine, field, source, true );
        return null;
    }

    /**
     * Adds a new formula field with a specified formula and field.
     *
     * @param engine the engine instance to add the formula field.
     * @param field the field on which to apply the formula with a specified type.
     * @param format a formula source.
     * @param isGroupNameField <code>true</code> if the field should be a group name field. <code>false</code> otherwise.
     * @return the created formula field with the specified formula.
     */
    private static FormulaField addPeriodFormulaField( Engine engine, Field field, String format, boolean isGroupNameField )
    {
        try
        {
            // The field's reference name is wrapped in braces and substituted for every {0} in the
            // pattern. For example, a ref name "Orders.Date" with "Month({0})" gives
            // "Month({Orders.Date})".
            String fieldName = "{" + field.getRefName() + "}";
            // MessageFormat treats single quotes in the pattern as quoting characters. The
            // patterns here use only double quotes, so they pass through unchanged.
            String source = MessageFormat.format( format, fieldName );

            int type = 0;
            String name = "";

            if( isGroupNameField )
            {
                // Group name formulas are added with an empty name and type 3. Only the period
                // value formula gets a visible, unique name.
                type = 3;
            }
            else
            {
                String columnLabel = null;
                if( field instanceof DatabaseField )
                {
                    columnLabel = ((DatabaseField)field).getColumnLabel();
                }
                else
                {
                    columnLabel = field.getName();
                }
                // ensures that the new formula name is unique
                name = uniqueFormulaName( engine, columnLabel + " (" + Msg.getMsg( engine.getLocale(), "IntervalType.Periodic" ).toLowerCase() + ")" );
            }
            return engine.getFields().addFormulaField( name, source, type );
        }
        catch( ReportException e )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( e );
            }
        }

        // on failure the group keeps its original field
        return null;
    }

    /**
     * Returns a unique formula field name for the given engine.
     *
     * @param engine the engine instance to look for formula fields.
     * @param str the basic field name to use as prefix for the unique field name.
     * @return the unique formula field name for the given engine.
     * @throws ReportException if something goes wrong with the engine.
     */
    private static String uniqueFormulaName( Engine engine, String str ) throws ReportException
    {
        if( engine.getFields().getFormulaField( str ) == null )
        {
            return str;
        }

        // Numbering starts at 1 and takes the first free suffix. If "X" and "X 1" exist, the
        // result is "X 2". Gaps are reused, so with "X" and "X 2" present the result is "X 1".
        int ii = 1;

        // Each probe asks the engine again, so the loop ends as soon as a free name is found. It
        // assumes the set of formula fields does not change during the loop.
        while( engine.getFields().getFormulaField( str + " " + ii ) != null )
        {
            ii++;
        }

        return str + " " + ii;
    }

    /**
     * Sets the properties of a given wrapper object {@link SumVO} for the given {@link SummaryField}.
     *
     * @param engine the engine instance to get fields for the {@link SummaryField}.
     * @param sumField the summary field to which the property values of the value object should be set.
     * @param sumVO the value object that contains all properties.
     * @return the summary field with all properties set of the given value object.
     */
    public static SummaryField setSumProperties( Engine engine, SummaryField sumField, SumVO sumVO )
    {
        // The second field is only set when one is present, so an existing second field on
        // sumField is left unchanged when the value object has none.
        if( sumVO.getSecondField() != null )
        {
            sumField.setField2nd( getField( engine, sumVO.getSecondField() ) );
        }

        sumField.setName( sumVO.getName() );
        // Running total and percent display are always switched off, and the summary field type is
        // always set to 0, regardless of the sumField's previous state.
        sumField.setRunningTotal( false );
        sumField.setSummaryNth( sumVO.getNth() );
        sumField.setSummaryOperation( mapSumOperation( sumVO.getOperation() ) );
        sumField.setSummaryFieldType( 0 );
        sumField.setShowPercentVal( false );

        return sumField;
    }

    /**
     * Returns the corresponding {@link ChartType} enumeration value of a type of the {@link ChartStyle}.
     * 
     * @param chartStyle the style from which to get the corresponding {@link ChartType}.
     * @return the corresponding {@link ChartType} of the given {@link ChartStyle} or <code>null</code> if the style
     *         type is not supported.
     * @throws IllegalArgumentException if the parameter <code>style</code> is <code>null</code>.
     */
    static ChartType getChartType( ChartStyle chartStyle )
    {
        if( chartStyle == null )
        {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }

        // The first enum constant whose style equals the given style wins, so duplicate styles in
        // ChartTypeMap resolve by declaration order.
        for( ChartTypeMap chartTypeMap : ChartTypeMap.values() )
        {
            if( chartTypeMap.getChartStyle().equals( chartStyle ) )
            {
                return chartTypeMap.getChartType();
            }
        }
        return null;
    }

    /**
     * Returns the corresponding {@link ChartStyle} of a {@link ChartType} enumeration value.
     * 
     * @param chartType the chart type from which to get the corresponding {@link ChartStyle}.
     * @return the corresponding {@link ChartStyle} of the given {@link ChartType} or {@link BarStyle} 2D bar style if
     *         the chart type is not supported.
     * @throws IllegalArgumentException if the parameter <code>type</code> is <code>null</code>.
     */
    static ChartStyle getChartStyle( ChartType chartType )
    {
        if( chartType == null )
        {
            throw new IllegalArgumentException( "Parameter 'type' is null." );
        }
        for( ChartTypeMap chartTypeMapping : ChartTypeMap.values() )
        {
            if( chartTypeMapping.getChartType().equals( chartType ) )
            {
                return chartTypeMapping.getChartStyle();
            }
        }
        // Unmapped chart types fall back to the 2D bar style and never produce null.
        return BarStyle.BAR2D;
    }

    /**
     * Returns the datastate of a {@link Chart2} instance.
     * 
     * @param chart the chart from which to get the dataset type.
     * @return the dataset state of the chart or {@code ChartVO.DEFAULT_DATASET_STATE} if no type was found.
     * @throws IllegalArgumentException if the parameter <code>chart</code> is <code>null</code>.
     */
    static ChartVO.DatasetState getDatasetState( Chart2 chart )
    {
        if( chart == null )
        {
            throw new IllegalArgumentException( "Parameter 'chart' is null." );
        }

        ChartPlot chartPlot = chart.getPlot();
        if( chartPlot instanceof StandardPlot )
        {
            // The dataset is cast to StandardDataset without a check, so any plot that passes the
            // StandardPlot test must return a StandardDataset here, or a ClassCastException is
            // thrown.
            StandardDataset dataset = (StandardDataset)chartPlot.getDataset();
            // A two-group dataset counts as two-group only for non-pie plots. A pie plot with a
            // two-group dataset falls through to the later checks and, unless the dataset also
            // matches one of them, ends at the default state.
            if( dataset instanceof TwoGroupsDataset && !(chartPlot instanceof PiePlot) )
            {
                return DatasetState.State_For_Two_Groups;
            }
            else if( dataset instanceof OneGroupDataset )
            {
                return DatasetState.State_For_One_Group;
            }
            else if( dataset instanceof ForEachRecordDataset )
            {
                return DatasetState.State_For_Each_Record;
            }
            else if( dataset instanceof ForAllRecordsDataset )
            {
                return DatasetState.State_For_All_Records;
            }
        }
        return ChartVO.DEFAULT_DATASET_STATE;
    }

    /**
     * @param engine the engine instance to get fields for the {@link SummaryField}.
     * @param fieldVO the field wrapper object to get a corresponding object of type {@link Field} of crystal decisions.
     * @return the {@link Field} for the given wrapper object of type {@link FieldVO}.
     */
    public static Field getField( Engine engine, FieldVO fieldVO )
    {
        Field field = null;
        Fields fields = null;
        try
        {
            fields = engine.getFields();
        }
        catch( ReportException e )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( e );
            }
            return null;
        }

        field = null;
        // The lookup key depends on the kind of field. Database fields are found by their CC name,
        // all other kinds by their plain name.
        if( fieldVO.isDatabaseField() )
        {
            field = fields.getDatabaseField( fieldVO.getCCName() );
        }
        else if( fieldVO.isFormulaField() )
        {
            field = fields.getFormulaField( fieldVO.getName() );
        }
        else if( fieldVO.isSQLField() )
        {
            field = fields.getSQLExpressionField( fieldVO.getName() );
        }
        else
        // if fieldVO is summary field
        {
            // Anything that is not a database, formula or SQL field is looked up as a summary
            // field first, then as a prompt field, then as a group name field. The first match
            // wins, so a summary field hides a prompt field of the same name.
            field = fields.getSummaryField( fieldVO.getName() );

            if( field == null )
            {
                field = fields.getPromptField( fieldVO.getName() );
            }
            if( field == null )
            {
                // fall back to a group name field with the same name
                field = fields.getGroupNameField( fieldVO.getName() );
            }
        }
        // Null is returned when no field of the matching kind has this name, and also when the
        // engine's fields could not be read.
        return field;
    }

    /**
     * Returns true only for database fields from a layout datasource and for summary fields built
     * on such a field. Null and all other types give false.
     */
    public static boolean isLayoutField( Field f )
    {
        if( f == null )
            return false;

        // Type 14 is cast to DatabaseField. It counts as a layout field when its table source
        // belongs to a layout datasource.
        if( f.getType() == 14 )
        {
            if( DatasourcePageHandler.isLayoutDatasource( ((DatabaseField)f).getTableSource().getDatasource() ) )
                return true;
            else
                return false;
        }
        else if( f.getType() == 11 )
        {
            SummaryField sf = (SummaryField)f;
            if( isLayoutField( sf.getField() ) )
                return true;
            if( sf.getField2nd() != null && isLayoutField( sf.getField2nd() ) )
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Returns the values alias of the {@link FieldVO} for the given {@link DatabaseField} instance.
     * 
     * @param dbField the field from which to get the alias.
     * @return the alias of the given field or null if the field has no alias.
     */
    public static String getAlias( DatabaseField dbField )
    {
        String alias = dbField.getColumnLabel();

        // A blank or whitespace-only column label is normalized to null, so callers only need one
        // check for a missing alias.
        if( alias != null && alias.trim().length() == 0 )
        {
            alias = null;
        }
        return alias;
    }

    /**
     * joinFieldsIndex selects one condition of the join and must be a valid index into both the
     * source and target condition arrays. With a null result, a new JoinVO is created from this
     * condition. Otherwise the condition is appended to result and that same object is returned,
     * which lets callers build one JoinVO over all indices.
     */
    public static JoinVO getJoinVO( Join join, int joinFieldsIndex, JoinVO result )
    {
        FieldVO sourceVO = PageHandlerUtilities.getFieldVO( join.getConditionSourceFields()[joinFieldsIndex] );
        FieldVO targetVO = PageHandlerUtilities.getFieldVO( join.getConditionTargetFields()[joinFieldsIndex] );
        // The join type is taken from the join as a whole and is used only when a new JoinVO is
        // created. When appending to an existing result it is mapped but not passed on, although
        // an unknown type still throws here.
        int joinType = PageHandlerUtilities.mapJoinTypeToAdHoc( join.getJoinType() );
        int linkType = PageHandlerUtilities.mapJoinLinkTypeToAdHoc( join.getConditionLinkType( joinFieldsIndex ) );

        if( result == null )
        {
            return new JoinVO( sourceVO, targetVO, joinType, linkType );
        }
        else
        {
            result.add( sourceVO, targetVO, linkType );
            return result;
        }
    }
}
