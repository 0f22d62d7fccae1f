package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.database.DatabaseObjectSource;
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
 * Utility class for page handlers.
 */
public class PageHandlerUtilities
{

    /**
     * Returns all elements of a given class from a given report
     *
     * @param engine the Crystal report engine
     * @param elementClass the class of the searched elements.
     * @return all elements in a list
     */
    public static List<Element> getElements( Engine engine, Class<?> elementClass )
    {
        ArrayList<Element> elements = new ArrayList<Element>();
        try
        {
            for( int i = 0; i < engine.getAreaCount(); i++ )
            {
                Area a = engine.getArea( i );
                if( a != null )
                {
                    elements.addAll( getElementsOfArea( a, elementClass ) );
                }
            }
        }
        catch( ReportException ex )
        {
            // nothing we can do
        }
        return elements;

    }

    /**
     * Returns all elements of a given class from a given area
     *
     * @param area the area
     * @param elementClass the class of the searched elements.
     * @return all elements in a list
     */
    public static List<Element> getElementsOfArea( Area area, Class<?> elementClass )
    {
        ArrayList<Element> elements = new ArrayList<Element>();
        for( int sectionIndex = 0; sectionIndex < area.getSectionCount(); sectionIndex++ )
        {
            Element[] sectionElements = area.getSection( sectionIndex ).getElements();
            for( int elementIndex = 0; elementIndex < sectionElements.length; elementIndex++ )
            {
                if( sectionElements[elementIndex].getClass() == elementClass || elementClass.isAssignableFrom( sectionElements[elementIndex].getClass() ) )
                {
                    elements.add( sectionElements[elementIndex] );
                }
            }
        }

        return elements;
    }

    /**
     * Converts crystal reports field type numbers to ADHOC API field types.
     *
     * @param type the crystal reports field type
     * @return The corresponding ADHOC API type
     */
    public static int mapFieldType( final int type )
    {
        int mappedType = -1;
        // only non-negative types are masked to their base type
        int tmp = type >= 0 ? type & 127 : type;
        // Any code without a case, including a masked value that lands on no listed type, yields
        // -1.
        switch( tmp )
        {
            case -10:
                mappedType = 8;
                break;
            case 6:
                mappedType = 0;
                break;
            case 7:
                mappedType = 5;
                break;
            case 8:
                mappedType = 6;
                break;
            case 9:
                mappedType = 2;
                break;
            case 10:
                mappedType = 3;
                break;
            case 11:
                mappedType = 1;
                break;
            case 14:
                mappedType = 7;
                break;
            case 15:
                mappedType = 4;
                break;
        }
        return mappedType;
    }

    /**
     * Converts ADHOC API field types to crystal reports field type numbers.
     *
     * @param type the ADHOC API field type
     * @return The corresponding crystal reports field type
     */
    public static int mapFieldTypeToCC( final int type )
    {
        // This is the inverse of mapFieldType for the codes 0 to 8 and -1. Any other value throws
        // instead of falling back, so a new ADHOC type has to be added in both methods.
        switch( type )
        {
            case -1:
                return -1;
            case 0:
                return 6;
            case 1:
                return 11;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:
                return 15;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 14;
            case 8:
                return -10;
            default:
                throw new IllegalArgumentException( "Unknown field type: " + type );
        }
    }

    /**
     * Converts crystal reports sort order codes to {@link GroupVO.SortOrder}
     *
     * @param sortType crystal reports sort order code
     * @return corresponding {@link GroupVO.SortOrder}
     */
    public static GroupVO.SortOrder mapSortOrder( final int sortType )
    {
        // Codes 2 and 5 both become Original, while the reverse mapping always writes 5. A group
        // read with code 2 and written back therefore changes to 5. Unknown codes fall back to
        // Ascending.
        switch( sortType )
        {
            case 0:
                return GroupVO.SortOrder.Ascending;
            case 1:
                return GroupVO.SortOrder.Descending;
            case 2:
            case 5:
                return GroupVO.SortOrder.Original;
            default:
                return GroupVO.SortOrder.Ascending;
        }
    }

    /**
     * Converts a ADHOC sort order to the crystal reports sort order code.
     *
     * @param sortOrder ADHOC sort order
     * @return crystal reports sort order code
     */
    public static int mapSortOrder( final GroupVO.SortOrder sortOrder )
    {
        // The checks compare by identity, so every enum constant that is not listed ends in the
        // exception below.
        if( sortOrder == null )
        {
            throw new IllegalArgumentException( "Parameter 'sortOrder' is null" );
        }
        else if( sortOrder == GroupVO.SortOrder.Descending )
        {
            return 1;
        }
        else if( sortOrder == GroupVO.SortOrder.Original )
        {
            return 5;
        }
        else if( sortOrder == GroupVO.SortOrder.Ascending )
        {
            return 0;
        }
        throw new IllegalArgumentException( "Unknown sort order: " + sortOrder.name() );
    }

    /**
     * Converts a crystal reports grouping period to the corresponding ADHOC time period.
     *
     * @param timePeriod The crystal reports grouping period
     * @return The corresponding ADHOC time period
     */
    public static GroupVO.TimePeriod mapTimeInterval( final int timePeriod )
    {
        // Day is the default, so code 0 and any unknown code both read as Day. The reverse mapping
        // writes Day back as 0.
        GroupVO.TimePeriod result = GroupVO.TimePeriod.Day;
        switch( timePeriod )
        {
            case 1:
                result = GroupVO.TimePeriod.Week;
                break;
            case 2:
                result = GroupVO.TimePeriod.TwoWeeks;
                break;
            case 3:
                result = GroupVO.TimePeriod.HalfMonth;
                break;
            case 4:
                result = GroupVO.TimePeriod.Month;
                break;
            case 5:
                result = GroupVO.TimePeriod.Quarter;
                break;
            case 6:
                result = GroupVO.TimePeriod.HalfYear;
                break;
            case 7:
                result = GroupVO.TimePeriod.Year;
                break;
            case 8:
                result = GroupVO.TimePeriod.Second;
                break;
            case 9:
                result = GroupVO.TimePeriod.Minute;
                break;
            case 10:
                result = GroupVO.TimePeriod.Hour;
                break;
            case 11:
                result = GroupVO.TimePeriod.AmPm;
                break;
        }
        return result;
    }

    /**
     * Maps an ADHOC time period to the underlying  crystal reports grouping period.
     *
     * @param adHocTime An ADHOC time period
     * @return The crystal reports grouping period
     */
    public static int mapTimeInterval( final GroupVO.TimePeriod adHocTime )
    {
        // Day is checked last here, but it still returns 0, the same code that
        // mapTimeInterval(int) treats as its default.
        if( adHocTime == null )
        {
            throw new IllegalArgumentException( "Parameter 'adHocTime' is null" );
        }
        else if( adHocTime == GroupVO.TimePeriod.Week )
        {
            return 1;
        }
        else if( adHocTime == GroupVO.TimePeriod.TwoWeeks )
        {
            return 2;
        }
        else if( adHocTime == GroupVO.TimePeriod.HalfMonth )
        {
            return 3;
        }
        else if( adHocTime == GroupVO.TimePeriod.Month )
        {
            return 4;
        }
        else if( adHocTime == GroupVO.TimePeriod.Quarter )
        {
            return 5;
        }
        else if( adHocTime == GroupVO.TimePeriod.HalfYear )
        {
            return 6;
        }
        else if( adHocTime == GroupVO.TimePeriod.Year )
        {
            return 7;
        }
        else if( adHocTime == GroupVO.TimePeriod.Second )
        {
            return 8;
        }
        else if( adHocTime == GroupVO.TimePeriod.Minute )
        {
            return 9;
        }
        else if( adHocTime == GroupVO.TimePeriod.Hour )
        {
            return 10;
        }
        else if( adHocTime == GroupVO.TimePeriod.AmPm )
        {
            return 11;
        }
        else if( adHocTime == GroupVO.TimePeriod.Day )
        {
            return 0;
        }
        throw new IllegalArgumentException( "Unknown time period: " + adHocTime.name() );
    }

    /**
     * Retrieves all fields of all non layout datasources. The ADHOC field types are retrieved
     * from the crystal reports base type. If the field is a database field the
     * original database type will be retrieved from the corresponding {@link TableSource}, if it is supported
     *
     * @param engine The crystal reports engine
     * @return A list of all fields from all non layout datasources
     */
    public static VOList<FieldVO> getAllFields( final Engine engine )
    {
        List<FieldVO> allFields = new ArrayList<FieldVO>();
        // A ReportException at any datasource ends the scan. The fields collected up to that point
        // are still returned, not an empty list.
        try
        {
            for( int datasourceIndex = 0; datasourceIndex < engine.getDatabaseTables().getDatasourceCount(); datasourceIndex++ )
            {
                Datasource datasource = engine.getDatabaseTables().getDatasource( datasourceIndex );
                // Datasources without a configuration are skipped as well as null ones. Layout
                // datasources are left out, so their fields never appear in the list.
                if( datasource != null && datasource.getDataSourceConfiguration() != null )
                {
                    if( !DatasourcePageHandler.isLayoutDatasource( datasource ) )
                    {
                        for( int tableIndex = 0; tableIndex < datasource.getTableSourceCount(); tableIndex++ )
                        {
                            TableSource tableSource = datasource.getTableSource( tableIndex );
                            if( tableSource != null )
                            {
                                List<FieldVO> tableSourceFields = getAllFieldsOfTablesource( tableSource );
                                allFields.addAll( tableSourceFields );
                            }
                        }
                    }
                }
            }
        }
        catch( ReportException ex )
        {
            // nothing we can do
        }
        return new VOList<FieldVO>( allFields );
    }

    /**
     * Retrieves all fields from the given crystal reports {@link TableSource}. The ADHOC
     * field types are retrieved from the crystal reports base type. If the field is a
     * database field the original database type will be retrieved from the corresponding
     * {@link TableSource}.
     *
     * @param tableSource The table source from which the fields will be retrieved
     * @return A list of all fields from the table source
     */
    public static List<FieldVO> getAllFieldsOfTablesource( final TableSource tableSource )
    {
        List<FieldVO> fields = new ArrayList<FieldVO>();
        for( int columnIndex = 0; columnIndex < tableSource.getColumnCount(); columnIndex++ )
        {
            String columnName = tableSource.getColumnName( columnIndex );
            int fieldType = mapFieldType( tableSource.getColumnType( columnIndex ) );
            FieldVO fieldVO = new FieldVO( columnName, tableSource.getAlias(), fieldType );
            // The alias comes from the database field with the same column name. This assumes
            // every column reported by the table source also exists as a DatabaseField.
            DatabaseField field = tableSource.getDatabaseField( columnName );
            fieldVO.setAlias( field.getColumnLabel() );
            fields.add( fieldVO );
        }
        return fields;
    }

    /**
    * Converts a crystal reports field to the corresponding {@link GroupVO}
    *
    * @param group The crystal reports grouping
    * @return The corresponding {@link GroupVO}
    */
    public static GroupVO getGroupVO( final Group group )
    {
        GroupVO groupVO = null;
        // A null group, or a group without a field, gives null instead of an exception. Callers
        // have to check the result.
        if( group != null && group.getField() != null )
        {
            FieldVO myField = getFieldVO( group.getField() );
            groupVO = new GroupVO( myField );
            groupVO.setSortOrder( mapSortOrder( group.getSort() ) );
            groupVO.setGroupingByTimePeriod( mapTimeInterval( group.getSectionWillBePrinted() ) );
        }
        return groupVO;
    }

    /**
    * Converts a crystal reports field to the corresponding {@link FieldVO}
    *
    * @param field The field to convert
    * @return The corresponding {@link FieldVO}
    */
    public static FieldVO getFieldVO( final Field field ) throws IllegalArgumentException
    {
        FieldVO fieldVO = null;
        int fieldType = mapFieldType( field.getValueType() );
        // Type 14 is handled as a database field and cast to DatabaseField. Its name must contain
        // a '.', otherwise an IllegalArgumentException is thrown.
        if( field.getType() == 14 )
        {
            String fullName = field.getName();
            String tableName = "";
            String colName = "";
            // The split happens at the first dot, so "a.b.c" gives table "a" and column "b.c".
            int index = fullName.indexOf( "." );
            if( index > -1 )
            {
                tableName = fullName.substring( 0, index );
                colName = fullName.substring( index + 1, fullName.length() );
            }
            else
            {
                throw new IllegalArgumentException( "Unsupported field type: " + field.getType() );
            }
            fieldVO = new FieldVO( colName, tableName, fieldType );
            DatabaseField dbField = (DatabaseField)field;
            fieldVO.setAlias( dbField.getColumnLabel() );
        }
        else
        {
            FieldVO.FieldType type;
            // Type 13 becomes a formula field and type 17 an SQL field. Every other non-database
            // type becomes Other and keeps its full name.
            if( field.getType() == 13 )
            {
                type = FieldVO.FieldType.FormulaField;
            }
            else if( field.getType() == 17 )
            {
                type = FieldVO.FieldType.SQLField;
            }
            else
            {
                type = FieldVO.FieldType.Other;
            }
            fieldVO = new FieldVO( field.getName(), type, fieldType );
        }
        return fieldVO;
    }

    /**
    * Converts a crystal reports {@link SummaryField} to the corresponding {@link SumVO}.
    *
    * @param summaryField The crystal reports summary field
    * @return The corresponding {@link SumVO}
    */
    public static SumVO getSumVO( final SummaryField summaryField )
    {
        FieldVO summarizedField = getFieldVO( summaryField.getField() );
        // The value object is always built with the default locale of the JVM, not the locale of
        // the report.
        SumVO sumVO = new SumVO( summarizedField, Locale.getDefault(), false );
        if( summaryField.getField2nd() != null )
        {
            sumVO.setSecondField( getFieldVO( summaryField.getField2nd() ) );
        }
        if( summaryField.getGroup() != null )
        {
            sumVO.setGroup( getGroupVO( summaryField.getGroup() ) );
        }
        // A negative nth value is clamped to 0 before it is stored.
        sumVO.setNth( summaryField.getSummaryNth() < 0 ? 0 : summaryField.getSummaryNth() );
        sumVO.setOperation( mapSumOperation( summaryField.getSummaryOperation() ) );
        sumVO.setName( summaryField.getName() );
        return sumVO;
    }

    /**
    * Converts a crystal reports summary operation code to the ADHOC {@link SumVO.Operation}.
    *
    * @param summaryOperationType crystal reports summary operation code
    * @return The corresponding ADHOC {@link SumVO.Operation}
    */
    public static SumVO.Operation mapSumOperation( final int summaryOperationType )
    {
        // Unknown operation codes map to NoSummaryOperation. The reverse mapping writes that value
        // as 20, so an unknown code does not survive a round trip.
        SumVO.Operation result = SumVO.Operation.NoSummaryOperation;
        switch( summaryOperationType )
        {
            case 1:
                result = SumVO.Operation.Average;
                break;
            case 11:
                result = SumVO.Operation.Covariance;
                break;
            case 10:
                result = SumVO.Operation.Correlation;
                break;
            case 12:
                result = SumVO.Operation.WeightedAverage;
                break;
            case 13:
                result = SumVO.Operation.Median;
                break;
            case 14:
                result = SumVO.Operation.Percentile;
                break;
            case 15:
                result = SumVO.Operation.NthLargest;
                break;
            case 16:
                result = SumVO.Operation.NthSmallest;
                break;
            case 17:
                result = SumVO.Operation.Mode;
                break;
            case 18:
                result = SumVO.Operation.NthMostFrequent;
                break;
            case 0:
                result = SumVO.Operation.Sum;
                break;
            case 4:
                result = SumVO.Operation.Maximum;
                break;
            case 5:
                result = SumVO.Operation.Minimum;
                break;
            case 6:
                result = SumVO.Operation.Count;
                break;
            case 9:
                result = SumVO.Operation.DistinctCount;
                break;
            case 19:
                result = SumVO.Operation.Percentage;
                break;
            case 8:
                result = SumVO.Operation.PopStdVariance;
                break;
            case 7:
                result = SumVO.Operation.PopVariance;
                break;
            case 3:
                result = SumVO.Operation.StdDeviation;
                break;
            case 2:
                result = SumVO.Operation.Variance;
                break;
        }
        return result;

    }

    /**
     * Converts a ADHOC {@link SumVO.Operation} to the corresponding crystal reports summary
     * operation code.
     *
     * @param summaryOperation A ADHOC {@link SumVO.Operation}
     * @return The corresponding crystal reports summary operation code
     */
    public static int mapSumOperation( final SumVO.Operation summaryOperation )
    {
        if( summaryOperation == null )
        {
            throw new IllegalArgumentException( "Parameter 'summaryOperation' is null" );
        }
        else if( summaryOperation == SumVO.Operation.Sum )
        {
            return 0;
        }
        else if( summaryOperation == SumVO.Operation.Average )
        {
            return 1;
        }
        else if( summaryOperation == SumVO.Operation.Variance )
        {
            return 2;
        }
        else if( summaryOperation == SumVO.Operation.StdDeviation )
        {
            return 3;
        }
        else if( summaryOperation == SumVO.Operation.Maximum )
        {
            return 4;
        }
        else if( summaryOperation == SumVO.Operation.Minimum )
        {
            return 5;
        }
        else if( summaryOperation == SumVO.Operation.Count )
        {
            return 6;
        }
        else if( summaryOperation == SumVO.Operation.PopVariance )
        {
            return 7;
        }
        else if( summaryOperation == SumVO.Operation.PopStdVariance )
        {
            return 8;
        }
        else if( summaryOperation == SumVO.Operation.DistinctCount )
        {
            return 9;
        }
        else if( summaryOperation == SumVO.Operation.Correlation )
        {
            return 10;
        }
        else if( summaryOperation == SumVO.Operation.Covariance )
        {
            return 11;
        }
        else if( summaryOperation == SumVO.Operation.WeightedAverage )
        {
            return 12;
        }
        else if( summaryOperation == SumVO.Operation.Median )
        {
            return 13;
        }
        else if( summaryOperation == SumVO.Operation.Percentile )
        {
            return 14;
        }
        else if( summaryOperation == SumVO.Operation.NthLargest )
        {
            return 15;
        }
        else if( summaryOperation == SumVO.Operation.NthSmallest )
        {
            return 16;
        }
        else if( summaryOperation == SumVO.Operation.Mode )
        {
            return 17;
        }
        else if( summaryOperation == SumVO.Operation.NthMostFrequent )
        {
            return 18;
        }
        else if( summaryOperation == SumVO.Operation.Percentage )
        {
            return 19;
        }
        else if( summaryOperation == SumVO.Operation.NoSummaryOperation )
        {
            // Code 20 is returned only for NoSummaryOperation. mapSumOperation(int) has no case
            // for 20, so reading it back gives the default, which is also NoSummaryOperation.
            return 20;
        }
        throw new IllegalArgumentException( "Unknown summary operation: " + summaryOperation.name() );
    }

    /**
    * Converts a crystal reports {@link SortField} and to the corresponding
    * {@link SortVO}.
    *
    * @param sortField The crystal reports {@link SortField}
    * @return The corresponding {@link SortVO}
    */
    public static SortVO getSortVO( final SortField sortField )
    {
        FieldVO field = getFieldVO( sortField.getField() );
        GroupVO.SortOrder order = mapSortOrder( sortField.getSort() );
        return new SortVO( field, order );
    }

    /**
    * Converts a {@link DatabaseObjectSource} to the ADHOC {@link TableSourceVO}.
    *
    * @param source A database object source
    * @return The corresponding ADHOC {@link TableSourceVO}
    */
    public static TableSourceVO getTableSourceVO( final DatabaseObjectSource source )
    {
        int type = 0;
        // Object types 10 and 11 become 1, and 20 and 21 become 2. Every other object type stays
        // 0.
        switch( source.getObjectType() )
        {
            case 10:
            case 11:
                type = 1;
                break;
            case 20:
            case 21:
                type = 2;
                break;
        }
        return new TableSourceVO( type, source.getDatasourceName(), source.getPath() );

    }

    /**
     * Returns the {@link Page} of the given pagetype.
     *
     * @param pageType The searched pagetype
     * @param pages A list of all pages in the current page-visualization pair
     * @return The {@link Page} of the given pagetype or null if the page is not in the list.
     */
    public static Page getPage( final PageType pageType, final List<Page> pages )
    {
        if( pages != null )
        {
            for( int pagesIndex = 0; pagesIndex < pages.size(); pagesIndex++ )
            {
                // The page types are compared by identity and the first match wins. A null list or
                // a missing type gives null.
                if( pages.get( pagesIndex ).getPageType() == pageType )
                {

                    return pages.get( pagesIndex );
                }
            }
        }
        return null;
    }

    /**
     * Maps an ADHOC join type to the crystal reports join type code.
     *
     * @param joinType The ADHOC join type
     * @return The corresponding crystal reports join type code
     */
    public static int mapJoinType( final int joinType )
    {
        // The join type codes do not map in order: ADHOC 1 becomes 23 and ADHOC 2 becomes 22.
        // mapJoinTypeToAdHoc has to stay the exact inverse of this method.
        switch( joinType )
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
        throw new IllegalArgumentException( "Unknown join type: " + joinType );
    }

    /**
     * Maps an ADHOC join link type to the crystal reports code.
     *
     * @param linkType The ADHOC join link type
     * @return The corresponding crystal reports link type
     */
    public static int mapJoinLinkType( final int linkType )
    {
        // Each ADHOC link type maps to its value plus 1, for the range 0 to 5 only. Any other
        // value throws.
        switch( linkType )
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
        throw new IllegalArgumentException( "Unknown join link type: " + linkType );
    }

    /**
     * Maps a crystal reports join type code to an ADHOC join type code.
     *
     * @param joinType The crystal reports join type
     * @return The corresponding ADHOC join type code
     */
    public static int mapJoinTypeToAdHoc( final int joinType )
    {
        switch( joinType )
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
        throw new IllegalArgumentException( "Unknown join type: " + joinType );
    }

    /**
     * Maps a crystal reports join link type to the ADHOC code.
     *
     * @param linkType The crystal reports join link type
     * @return The corresponding ADHOC join link type code
     */
    public static int mapJoinLinkTypeToAdHoc( final int linkType )
    {
        switch( linkType )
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
        throw new IllegalArgumentException( "Unknown join link type: " + linkType );
    }

    /**
     * Sets the properties of a crystal reports Group based on the {@link GroupVO}
     *
     * @param engine The crystal reports engine
     * @param originalGroup The crystal reports Group
     * @param adHocGroup The corresponding {@link GroupVO}
     * @return The proper containing the ADHOC properties
     */
    public static Group setGroupProperties( final Engine engine, final Group originalGroup, final GroupVO adHocGroup )
    {
        if( originalGroup == null )
        {
            throw new IllegalArgumentException( "Parameter 'group' is null" );
        }
        if( adHocGroup == null )
        {
            throw new IllegalArgumentException( "Parameter 'vo' is null" );
        }
        try
        {
            // Name customization, direction formula, hierarchy, specified order and summary order
            // are all cleared, so the group depends only on the value object. The sort order is
            // set last.
            originalGroup.setField( getField( engine, adHocGroup.getField() ) );
            originalGroup.setSectionWillBePrinted( mapTimeInterval( adHocGroup.getGroupingByTimePeriod() ) );
            originalGroup.setCustomizeGroupNameField( 0 );
            originalGroup.setGroupDirectionFormula( null );
            originalGroup.setHierarchicalGrouping( false, null, 0 );
            originalGroup.setSpecifiedOrder( null );
            originalGroup.setBySummaryOrder( null );
            originalGroup.setSort( mapSortOrder( adHocGroup.getSortOrder() ) );
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }
        // Periodic grouping is applied only when the field value type is 2, 3 or 4. For other
        // types the plain field grouping stays as it is.
        if( adHocGroup.getIntervalType().equals( GroupVO.IntervalType.Periodic ) )
        {
            int fieldType = adHocGroup.getField().getValueType();
            if( fieldType == 2 || fieldType == 4 || fieldType == 3 )
            {
                applyPeriodicGrouping( engine, originalGroup );
            }
        }
        return originalGroup;
    }

    /**
     * Replaces the grouping field by a formula for the group's interval and,
     * if one exists, sets a formula for the group name.
     *
     * @param engine the engine of the report
     * @param originalGroup the group to modify
     */
    private static void applyPeriodicGrouping( final Engine engine, final Group originalGroup )
    {
        // The time interval already set on the group decides which formula is used, so this method
        // has to run after setSectionWillBePrinted.
        Field intervalFormula = getIntervalFormulaField( engine, originalGroup.getSectionWillBePrinted(), originalGroup.getField() );
        if( intervalFormula != null )
        {
            // The name formula is built from the original field before the group field is
            // replaced. Otherwise it would wrap the interval formula instead of the source field.
            FormulaField nameFormula = getIntervalNameFormula( engine, originalGroup.getSectionWillBePrinted(), originalGroup.getField() );
            originalGroup.setField( intervalFormula );
            if( nameFormula != null )
            {
                // Mode 2 is set only together with a name formula. Without one, the value 0 set
                // earlier stays.
                originalGroup.setCustomizeGroupNameField( 2 );
                originalGroup.setGroupNameFormula( nameFormula );
            }
        }
    }

    /**
     * Returns the formula Field which represents the current interval type.
     *
     * @param engine Engine
     * @param sectionWillBePrinted section value of the current group
     * @param groupField field of the current group
     * @return Field which represents the current interval type or null if there is no formula for the interval type.
     */
    static Field getIntervalFormulaField( final Engine engine, final int sectionWillBePrinted, final Field groupField )
    {
        String formula = null;
        // Year, code 7, has no case and returns null, so grouping by year keeps the raw field.
        // Each formula returns the starting value of its bucket. For example the quarter formula
        // maps month 5 to 4, and AM/PM maps hour 15 to 12.
        switch( sectionWillBePrinted )
        {
            case 0:
                formula = "Weekday({0})";
                break;
            case 1:
                formula = "datepart(\"ww\", {0})";
                break;
            case 2:
                // Odd week numbers stay the same and even ones are lowered by 1. For example week
                // 8 gives 7, so weeks 7 and 8 fall into the same bucket.
                formula = "local numbervar weekofyear := datepart(\"ww\",  {0} ); iif(weekofyear mod 2 = 1, weekofyear-0, weekofyear-1)";
                break;
            case 3:
                formula = "iif(Day({0}) < 16, 1, 16)";
                break;
            case 4:
                formula = "Month({0})";
                break;
            case 5:
                formula = " if ( month( {0} ) in 1 to 3 ) Then 1 else if ( month( {0} ) in 4 to 6 ) Then 4 else if ( month( {0} ) in 7 to 9 ) Then 7 else 10";
                break;
            case 6:
                formula = "iif(Month({0})" + " < 7, 1, 7)";
                break;
            case 8:
                formula = "Second({0})";
                break;
            case 9:
                formula = "Minute({0})";
                break;
            case 10:
                formula = "Hour({0})";
                break;
            case 11:
                formula = "IIF(hour({0})<12, 0, 12)";
                break;
        }
        if( formula != null )
        {
            return createFormulaField( engine, groupField, formula, false );
        }
        return null;
    }

    /**
     * Returns the formula field which represents the current interval type name.
     *
     * @param engine Engine
     * @param sectionWillBePrinted section value of the current group
     * @param field field of the current group
     * @return FormulaField which represents the current interval type or null if there is no name formula for the interval type.
     */
    static FormulaField getIntervalNameFormula( final Engine engine, final int sectionWillBePrinted, final Field field )
    {
        String formula = null;
        // A readable group name exists only for weekday (0) and month (4). Other intervals show
        // the bucket value.
        switch( sectionWillBePrinted )
        {
            case 0:
                formula = "WeekdayName(Weekday({0}))";
                break;
            case 4:
                formula = "MonthName(Month({0}))";
                break;
        }
        if( formula != null )
        {
            return createFormulaField( engine, field, formula, true );
        }
        return null;
    }

    /**
     * Creates a new formula field with a unique name.
     *
     * @param engine Engine
     * @param field The corresponding field for the formula field
     * @param format A suitable formula for the sectionWillBePrinted.
     * @param nameFormula If true the newly created FormulaField will be a groupNameFormula.
     * @return the newly created FormulaField or null if no FormulaField with unique name can be created.
     */
    private static FormulaField createFormulaField( final Engine engine, final Field field, final String format, final boolean nameFormula )
    {
        try
        {
            // The reference name is put in braces before it is formatted, so it replaces {0} as a
            // field reference. Apostrophes in the format string would be treated as quoting by
            // MessageFormat.
            String fieldName = '{' + field.getRefName() + '}';
            String actFormula = MessageFormat.format( format, fieldName );
            int type = 0;
            String name = "";
            // Name formulas are added as type 3 with an empty name. Only interval formulas get a
            // unique name, built from the field label and the localized word for "periodic".
            if( nameFormula )
            {
                type = 3;
            }
            else
            {
                String fieldDesc = "";
                if( field instanceof DatabaseField )
                {
                    fieldDesc = ( ( DatabaseField )field ).getColumnLabel();
                }
                else
                {
                    fieldDesc = field.getName();
                }
                String patern = fieldDesc + " (" + Msg.getMsg( engine.getLocale(), "IntervalType.Periodic" ).toLowerCase() + ')';
                name = getUniqueFormulaName( engine, patern );
            }

            return engine.getFields().addFormulaField( name, actFormula, type );
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
            return null;
        }
    }

    /**
     * @param engine Engine
     * @param patern Tentative naming for the checked field.
     * @return the unique name in the Fields collection.
     * @throws ReportException if the name can not be created.
     */
    private static String getUniqueFormulaName( final Engine engine, final String patern ) throws ReportException
    {
        if( engine.getFields().getFormulaField( patern ) == null )
        {
            return patern;
        }
        // The loop adds " 1", " 2" and so on until a name is free. For example "Date (periodic)"
        // becomes "Date (periodic) 1". The loop has no upper bound.
        for( int i = 1;; i++ )
        {
            String candidate = patern + ' ' + i;
            if( engine.getFields().getFormulaField( candidate ) == null )
            {
                return candidate;
            }
        }
    }

    /**
     * Sets the properties of a crystal reports {@link SummaryField} based on the {@link SumVO}
     *
     * @param engine The crystal reports engine
     * @param originalSummaryField The crystal reports summary field
     * @param adHocSummaryField The corresponding {@link SumVO}
     * @return The {@link SummaryField} containing the ADHOC properties
     */
    public static SummaryField setSumProperties( final Engine engine, final SummaryField originalSummaryField, final SumVO adHocSummaryField )
    {
        // The second field is only ever set, never cleared. A null value in the value object
        // leaves the existing second field in place.
        if( adHocSummaryField.getSecondField() != null )
        {
            originalSummaryField.setField2nd( getField( engine, adHocSummaryField.getSecondField() ) );
        }
        originalSummaryField.setName( adHocSummaryField.getName() );
        originalSummaryField.setRunningTotal( false );
        originalSummaryField.setSummaryNth( adHocSummaryField.getNth() );
        originalSummaryField.setSummaryOperation( mapSumOperation( adHocSummaryField.getOperation() ) );
        originalSummaryField.setSummaryFieldType( 0 );

        originalSummaryField.setShowPercentVal( false );
        return originalSummaryField;
    }

    /**
     * Gets the {@link ChartVO.ChartType} for {@link ChartStyle}.
     * @param chartStyle    the crystal chart style
     * @return the ADHOC chart type
     */
    static ChartVO.ChartType getChartType( final ChartStyle chartStyle )
    {
        if( chartStyle == null )
        {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }

        // The first mapping with an equal style wins. A style without a mapping gives null, while
        // getChartStyle falls back to BAR2D.
        for( ChartTypeMapping chartTypeMapping : ChartTypeMapping.values() )
        {
            if( chartTypeMapping.getStyle().equals( chartStyle ) )
            {
                return chartTypeMapping.getChartType();
            }
        }
        return null;
    }

    /**
     * Gets the {@link ChartStyle} for with help of {@link ChartVO.ChartType}.
     * @param type    the ADHOC chart type
     * @return the crystal chart style, the default value is the bar 2D chart style
     */
    static ChartStyle getChartStyle( final ChartVO.ChartType type )
    {
        if( type == null )
        {
            throw new IllegalArgumentException( "Parameter 'type' is null." );
        }

        for( ChartTypeMapping chartTypeMapping : ChartTypeMapping.values() )
        {
            if( chartTypeMapping.getChartType().equals( type ) )
            {
                return chartTypeMapping.getStyle();
            }
        }
        return BarStyle.BAR2D;
    }

    /**
     * Gets the {@link ChartVO.DatasetState} for Chart.
     * @param chart    the crystal chart
     * @return the ADHOC chart dataset state
     */
    static ChartVO.DatasetState getDatasetState( final Chart2 chart )
    {
        if( chart == null )
        {
            throw new IllegalArgumentException( "Parameter 'chart' is null." );
        }
        ChartPlot plot = chart.getPlot();
        if( plot instanceof StandardPlot )
        {
            // The cast assumes that every StandardPlot holds a StandardDataset.
            StandardDataset dataset = ( StandardDataset )plot.getDataset();
            // A two-group dataset on a pie plot does not count as the two-group state. It falls
            // through to the checks below and, if none of them match, to the default state.
            if( dataset instanceof TwoGroupsDataset && !( plot instanceof PiePlot ) )
            {
                return ChartVO.DatasetState.State_For_Two_Groups;
            }
            else if( dataset instanceof OneGroupDataset )
            {
                return ChartVO.DatasetState.State_For_One_Group;
            }
            else if( dataset instanceof ForEachRecordDataset )
            {
                return ChartVO.DatasetState.State_For_Each_Record;
            }
            else if( dataset instanceof ForAllRecordsDataset )
            {
                return ChartVO.DatasetState.State_For_All_Records;
            }
        }
        return ChartVO.DEFAULT_DATASET_STATE;
    }

    /**
     * Returns the {@link Field} of the {@link Engine} which equates to the given {@link FieldVO}.
     *
     * @param engine reference to the engine of the associated report
     * @param fieldVO the field as value object
     * @return the field with the name like in the field value object
     */
    public static Field getField( Engine engine, FieldVO fieldVO )
    {
        Fields fieldsList = null;
        // If the Fields collection cannot be read, this returns null instead of throwing.
        try
        {
            fieldsList = engine.getFields();
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
            return null;
        }
        Field returnField = null;

        // A database field is looked up by its CC name, and other fields by their plain name. For
        // Other fields the lookup tries summary fields first, then prompt fields, then group name
        // fields.
        if( fieldVO.isDatabaseField() )
        {
            returnField = fieldsList.getDatabaseField( fieldVO.getCCName() );
        }
        else
        {
            if( fieldVO.isFormulaField() )
            {
                returnField = fieldsList.getFormulaField( fieldVO.getName() );
            }
            else if( fieldVO.isSQLField() )
            {
                returnField = fieldsList.getSQLExpressionField( fieldVO.getName() );
            }
            else
            {
                returnField = fieldsList.getSummaryField( fieldVO.getName() );
                if( returnField == null )
                {
                    returnField = fieldsList.getPromptField( fieldVO.getName() );
                }
                if( returnField == null )
                {
                    returnField = fieldsList.getGroupNameField( fieldVO.getName() );
                }
            }
        }

        return returnField;
    }

    /**
     * Test if column information of the given field is a internal field.
     *
     * @param rField field to check
     * @return boolean true if field is an internal field
     */
    public static boolean isLayoutField( Field rField )
    {
        if( rField == null )
        {
            return false;
        }

        // A summary counts as a layout field if either of the fields it summarizes does. The check
        // is recursive, so nested summaries are covered as well.
        if( rField.getType() == 14 )
        {
            if( DatasourcePageHandler.isLayoutDatasource( ( ( DatabaseField )rField ).getTableSource().getDatasource() ) )
            {
                return true;
            }
        }
        else if( rField.getType() == 11 )
        {
            SummaryField sumField = ( ( SummaryField )rField );
            if( isLayoutField( sumField.getField() ) )
            {
                return true;
            }
            if( sumField.getField2nd() != null && isLayoutField( sumField.getField2nd() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the {@link DatabaseField#getColumnLabel()} if set.
     */
    public static String getAlias( DatabaseField dbField )
    {
        String alias = dbField.getColumnLabel();
        // A label that is empty or only whitespace is treated as not set, so the result is either
        // null or non-blank.
        if( alias != null && alias.trim().length() == 0 )
        {
            alias = null;
        }
        return alias;
    }

    /**
     * Returns the {@link JoinVO} of crystal reports {@link Join}
     * object.
     *
     * @param ccjoin CrystalReports {@link Join} object
     * @param idx the index in the CC {@link Join}
     * @param joinVO the {@link JoinVO} object if exists or null
     * @return the {@link JoinVO}
     */
    public static JoinVO getJoinVO( Join ccjoin, int idx, JoinVO joinVO )
    {
        // idx selects one condition of the join. The source field, target field and link type must
        // all be read at the same index.
        FieldVO joinSrc = getFieldVO( ccjoin.getConditionSourceFields()[idx] );
        FieldVO joinTgt = getFieldVO( ccjoin.getConditionTargetFields()[idx] );
        int joinTp = mapJoinTypeToAdHoc( ccjoin.getJoinType() );
        int linkTp = mapJoinLinkTypeToAdHoc( ccjoin.getConditionLinkType( idx ) );
        if( joinVO == null )
        {
            joinVO = new JoinVO( joinSrc, joinTgt, joinTp, linkTp );
        }
        else
        {
            // Later conditions are added to the existing value object. The join type of the first
            // call is kept and joinTp is not used.
            joinVO.add( joinSrc, joinTgt, linkTp );
        }
        return joinVO;
    }
}
