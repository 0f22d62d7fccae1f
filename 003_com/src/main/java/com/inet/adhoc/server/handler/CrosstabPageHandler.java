package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabCell;
import com.inet.report.CrossTabColumn;
import com.inet.report.CrossTabRow;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.util.FormatFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a PageHandler that creates a Crosstab Page that contains all necessary data to display and edit the currently
 * used Crosstab or make it possible to create a new report.
 */
public class CrosstabPageHandler implements PageHandler
{
    private static final int DEFAULT_X = 50;

    private static final int DEFAULT_Y = 50;

    @Override
    public Page createPage( Engine engine, ReportState reportState )
    {
        Page page = new Page( PageType.Crosstab );

        // retrieve the crosstab data and fill the page
        if( reportState.isEmptyReport() )
        {
            page.setUserChoices( new CrosstabVO() );
        }
        else
        {
            List<Element> crosstabs = PageHandlerUtilities.getElements( engine, CrossTab.class );
            if( crosstabs.isEmpty() )
            {
                // A report that is not empty but has no crosstab yields no page.
                return null;
            }
            // get a information of the crosstab
            page.setUserChoices( buildCrosstabVO( (CrossTab)crosstabs.get( 0 ), reportState.isReadyReport() ) );
        }

        // get all available data
        if( reportState.isReadyReport() )
        {
            page.setPageData( PageHandlerUtilities.getAllFields( engine ) );
        }

        return page;
    }

    /**
     * The three properties are always filled in. Columns, rows and sums are read only when
     * includeData is set.
     */
    private static CrosstabVO buildCrosstabVO( CrossTab crosstab, boolean includeData )
    {
        CrosstabVO result = new CrosstabVO();

        // the crosstab properties
        CrosstabProperties suppressGrandTotals = new CrosstabProperties( crosstab.getSuppressColumnGrandTotals(),
                                                                         crosstab.getSuppressRowGrandTotals() );
        CrosstabProperties placeGrandTotals = new CrosstabProperties( crosstab.getColumnTotalOnLeft(),
                                                                      crosstab.getRowTotalOnTop() );
        CrosstabProperties suppressEmptyCells = new CrosstabProperties( crosstab.getSuppressEmptyColumns(),
                                                                        crosstab.getSuppressEmptyRows() );

        result.setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS, suppressGrandTotals );
        result.setCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER, placeGrandTotals );
        result.setCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY, suppressEmptyCells );

        //Add crosstabs groups and sums
        if( includeData )
        {
            List<GroupVO> groupVOs = new ArrayList<GroupVO>();

            //Add columns
            for( int column = 0; column < crosstab.getColumnCount(); column++ )
            {
                CrossTabColumn crossTabColumn = crosstab.getColumn( column );

                // Columns that have no group or no group field are skipped.
                if( crossTabColumn.getGroup() != null && crossTabColumn.getGroup().getField() != null )
                {
                    GroupVO groupVO = PageHandlerUtilities.getGroupVO( crossTabColumn.getGroup() );
                    if( groupVO != null )
                    {
                        groupVOs.add( groupVO );
                    }
                }
            }

            result.setColumns( groupVOs );

            groupVOs = new ArrayList<GroupVO>();
            //Add rows
            for( int row = 0; row < crosstab.getRowCount(); row++ )
            {
                CrossTabRow crossTabRow = crosstab.getRow( row );

                if( crossTabRow.getGroup() != null && crossTabRow.getGroup().getField() != null )
                {
                    GroupVO groupVO = PageHandlerUtilities.getGroupVO( crossTabRow.getGroup() );
                    if( groupVO != null )
                    {
                        groupVOs.add( groupVO );
                    }
                }
            }

            result.setRows( groupVOs );

            //Add sums from the summary fields of the first cell
            List<SumVO> sumVOs = new ArrayList<SumVO>();
            // Sums are read from cell 0 only. Null elements and elements that are not summary
            // fields are skipped.
            CrossTabCell cell = crosstab.getCell( 0 );
            for( int index = 0; index < cell.getFieldElementCount(); index++ )
            {
                FieldElement element = cell.getFieldElement( index );

                if( element == null || !( element.getField() instanceof SummaryField ) )
                {
                    continue;
                }

                SumVO sumVO = PageHandlerUtilities.getSumVO( (SummaryField)element.getField() );
                if( sumVO != null )
                {
                    sumVOs.add( sumVO );
                }
            }

            result.setSums( sumVOs );
        }

        return result;
    }

    @Override
    public Engine fillEngine( Engine engine, VO vo, ReportState reportState, PageSettings settings )
                    throws ReportException
    {
        if( vo == null )
        {
            throw new IllegalArgumentException( "CrosstabVO may not be null" );
        }

        // A copy is taken because the sum names are prefixed further down, which would otherwise
        // change the caller's object.
        CrosstabVO crosstabVO = ( (CrosstabVO)vo ).copy();

        // find out if a crosstab is already present in the report
        List<Element> crosstabs = PageHandlerUtilities.getElements( engine, CrossTab.class );

        // The first crosstab will be edited or removed.
        // Decide if we need that or if we can create one
        // if crosstabVO is invalid we need that object to clear the current crosstab
        CrossTab crosstab = null;
        if( crosstabs.size() != 0 )
        {
            crosstab = (CrossTab)crosstabs.get( 0 );
        }

        // valid crosstab data available
        if( crosstabVO.isValid() )
        {
            // A new crosstab is created only for an empty report. A non-empty report with no
            // crosstab leaves the engine unchanged.
            if( crosstab == null )
            {
                // we have a new crosstab
                if( reportState.isEmptyReport() )
                {
                    // When no section can be found or created, this can return null, and the code
                    // below would then fail on it.
                    crosstab = getOrCreateCrossTab( engine );
                }
                else
                {
                    return engine;
                }
            }

            // there is a crosstab to change using the table data
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set crosstab properties" );
            }
            // References are cleared before any columns, rows or sums change, and are set again
            // only after the sums are rebuilt.
            crosstab.resetReferences();
            //Before we clean the fields in the column and row we need to keep information about custom formated labels to have same column/row formated as the user defined
            //The first one stays in the crosstab.
            //The index keeps the order so we don't map the wrong prop to wrong col if they are over the ones we have in the new configuration.
            int j = 0;
            List<FieldElement> ColumsLabelsProps = new ArrayList<FieldElement>();
            // Every column after the first is dropped while its label element is kept, so the
            // user's custom label formatting can be reapplied by position to the rebuilt columns.
            // The first column is not dropped here and stays in the crosstab.
            while( crosstab.getColumnCount() > 1 )
            {
                ColumsLabelsProps.add( (FieldElement)crosstab.getColumn( 1 ).getFieldElement() );
                crosstab.dropColumn( 1 );
            }
            for( GroupVO column : crosstabVO.getColumns() )
            {
                // add new fields, sort order and set the date time interval if necessary
                Field groupField = PageHandlerUtilities.getField( engine, column.getField() );
                // Returns two slots: [0] a replacement grouping formula for a periodic interval,
                // and [1] a formula for the group name. Either slot may be null.
                Field[] fields = getGroupFields( column, engine, groupField );
                if( fields[0] != null )
                {
                    groupField = fields[0];
                }

                CrossTabColumn crossTabColumn = crosstab.appendColumn( groupField );
                Group group = crossTabColumn.getGroup();
                group.setSort( PageHandlerUtilities.mapSortOrder( column.getSortOrder() ) );
                if( fields[1] != null )
                {
                    // Mode 2, together with the formula below, makes the group display the
                    // interval name from that formula.
                    group.setCustomizeGroupNameField( 2 );
                    group.setGroupNameFormula( (FormulaField)fields[1] );
                }
                // Saved label formats are handed out in their old order. When there are more new
                // columns than saved labels, the extra columns keep the default format, and unused
                // saved labels are discarded.
                if( j < ColumsLabelsProps.size() )
                {
                    FormatFactory.applyPropertiesToElement( ColumsLabelsProps.get( j++ ), crossTabColumn.getFieldElement(), null );
                }

            }
            ColumsLabelsProps.clear();
            int j1 = 0;

            // Rows follow the same keep-the-first, drop-the-rest rule as columns, and the list of
            // saved labels is reused for the row labels.
            while( crosstab.getRowCount() > 1 )
            {
                ColumsLabelsProps.add( crosstab.getRow( 1 ).getFieldElement() );
                crosstab.dropRow( 1 );
            }

            for( GroupVO row : crosstabVO.getRows() )
            {
                // add new fields, sort order and set the date time interval if necessary
                Field groupField = PageHandlerUtilities.getField( engine, row.getField() );
                Field[] fields = getGroupFields( row, engine, groupField );
                if( fields[0] != null )
                {
                    groupField = fields[0];
                }

                CrossTabRow crossTabRow = crosstab.appendRow( groupField );
                Group group = crossTabRow.getGroup();
                group.setSort( PageHandlerUtilities.mapSortOrder( row.getSortOrder() ) );
                if( fields[1] != null )
                {
                    group.setCustomizeGroupNameField( 2 );
                    group.setGroupNameFormula( (FormulaField)fields[1] );
                }
                if( j1 < ColumsLabelsProps.size() )
                {
                    FormatFactory.applyPropertiesToElement( ColumsLabelsProps.get( j1++ ), crossTabRow.getFieldElement(), null );
                }
            }

            int sumIndex = 0;

            // set the new data for each sum
            for( SumVO sum : crosstabVO.getSums() )
            {
                // Existing summary fields are reused by position and only get a new source field.
                // Sums past the existing count are created with the mapped operation.
                SummaryField summaryField = prepareSummaryField( crosstab, sum, sumIndex++ );

                // The prefix is added to the copy's name before the sum properties are applied
                // from it.
                sum.setName( "Crosstab " + sum.getName() );
                // Set name, decimals, carry forward and font properties of the current sum field
                PageHandlerUtilities.setSumProperties( engine, summaryField, sum );

                summaryField.setSummaryFieldType( 1 );
            }

            // remove the other sums
            int sumCount2 = crosstab.getSummaryFieldsCount();
            // Every pass drops the entry at sumIndex, because each drop shifts the later sums down
            // one place. Example: with 5 existing sums and 2 new ones, index 2 is dropped three
            // times.
            for( int i = sumIndex; i < sumCount2; i++ )
            {
                crosstab.dropSummaryField( sumIndex );
            }

            // CrossTab properties
            crosstab.setReferences();
            applyCrosstabProperties( crosstab, crosstabVO );
        }
        // invalid or empty crosstab data
        else
        {
            // Invalid or empty data removes the first crosstab from its section. The code casts
            // the crosstab's parent to Section.
            if( crosstab != null )
            {
                // remove the crosstab
                ((Section)crosstab.getParent()).remove( crosstab );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[AdHoc] crosstab removed" );
                }
            }
        }
        return engine;
    }

    /**
     * Both slots stay null unless the interval is Periodic and the field's value type is 2, 3 or
     * 4, which are treated as date and time types.
     */
    private Field[] getGroupFields( GroupVO colrow, Engine engine, Field field )
    {
        Field[] fields = new Field[2];
        GroupVO.IntervalType interval = colrow.getIntervalType();

        if( interval.equals( GroupVO.IntervalType.Periodic ) )
        {
            int fieldValueType = colrow.getField().getValueType();
            // date/time value types
            if( fieldValueType == 2 || fieldValueType == 4
                            || fieldValueType == 3 )
            {
                int englineInterval = PageHandlerUtilities.mapTimeInterval( colrow.getGroupingByTimePeriod() );
                fields[0] = PageHandlerUtilities.getIntervalFormulaField( engine, englineInterval, field );
                fields[1] = PageHandlerUtilities.getIntervalNameFormula( engine, englineInterval, field );
            }
        }

        return fields;
    }

    /**
     * Each setting pair is read as its column value first, then its row value, the same order
     * buildCrosstabVO writes them in.
     */
    private void applyCrosstabProperties( CrossTab crosstab, CrosstabVO crosstabVO )
    {
        CrosstabProperties suppressEmptyCells = crosstabVO.getCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY );
        crosstab.setSuppressEmptyColumns( suppressEmptyCells.isColumnProperty() );
        crosstab.setSuppressEmptyRows( suppressEmptyCells.isRowProperty() );
        CrosstabProperties suppressGrandTotals = crosstabVO.getCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS );
        crosstab.setSuppressColumnGrandTotals( suppressGrandTotals.isColumnProperty() );
        crosstab.setSuppressRowGrandTotals( suppressGrandTotals.isRowProperty() );
        CrosstabProperties placeGrandTotals = crosstabVO.getCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER );
        crosstab.setColumnTotalOnLeft( placeGrandTotals.isColumnProperty() );
        crosstab.setRowTotalOnTop( placeGrandTotals.isRowProperty() );

    }

    // Adds a new crosstab at a fixed position to the first empty section of the report header,
    // or to a new section if there is no empty one.
    private CrossTab getOrCreateCrossTab( Engine engine )

    {
        try
        {
            // Get the "Reporthead" area of the report
            Section crossTabSection = null;
            // The first section of the report header with no elements is reused, and only if none
            // is empty is a new section added.
            Area reportHead = engine.getArea( "RH" );
            for( int sectionIndex = 0; sectionIndex < reportHead.getSectionCount(); sectionIndex++ )
            {
                Section section = reportHead.getSection( sectionIndex );
                if( section.getElements().length == 0 )
                {
                    crossTabSection = section;
                    break;
                }
            }

            if( crossTabSection == null )
            {
                // If there is no empty section in the ReportHead area, we have to add a new section
                crossTabSection = reportHead.addSection();
            }
            return crossTabSection.addCrossTab( DEFAULT_X, DEFAULT_Y, null );
        }
        catch( ReportException ex )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( ex );
            }
        }

        return null;
    }

    private SummaryField prepareSummaryField( CrossTab crosstab, SumVO sum, int summaryFieldIndex )
                    throws ReportException
    {

        Field field = PageHandlerUtilities.getField( crosstab.getEngine(), sum.getFirstField() );
        // Here summaryFieldIndex counts the sums already handled in this fill, starting at 0.
        if( summaryFieldIndex < crosstab.getSummaryFieldsCount() )
        {
            SummaryField summaryField = crosstab.getSummaryField( summaryFieldIndex );
            summaryField.setField( field );
            return summaryField;
        }
        else
        {
            SummaryField summaryField = crosstab.addSummaryField( field, PageHandlerUtilities.mapSumOperation( sum.getOperation() ) );
            crosstab.appendSummaryField( summaryField );
            return summaryField;
        }
    }

}
