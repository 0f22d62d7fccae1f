package com.inet.report.adhoc.server.renderer.chart;

import com.inet.lib.util.StringFunctions;
import com.inet.report.DChartUtilities;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.rowsource.RowSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides helper methods to build various types of chart data series.
 */
public abstract class ChartDataBuilder {

    /**
     * Builds a data series representing the individual record values of the given DataView.
     *
     *
     * @param dataView The data view to build series from
     * @param categoryData The data for the category axis (optional)
     * @param dataFields The data fields
     * @param defaults The default options of the view (optional)
     * @return A data series representing the individual record values
     * @throws ReportException
     *             If an error occurs during server side processing of the document
     */
    @Nullable
    public static ChartData buildRecordSeries( @Nonnull final DataView dataView, @Nullable final GroupData categoryData,
                                               @Nonnull final DataField[] dataFields,
                                               @Nullable final TemplateDataViewDefaults defaults ) throws ReportException {

        // The detail section of the first area receives the field elements; they exist only so
        // values can be formatted through DatabaseUtils.getFormattedValue, so position and size
        // stay zero.
        Engine engine = dataView.getEngine();
        Fields fields = engine.getFields();
        Section detailSection = engine.getArea( 1 ).getSection( 0 );
        SummaryField[] dataSummaries = new SummaryField[dataFields.length];
        FieldElement[] dataElements = new FieldElement[dataFields.length];
        // This set is shared across all summary fields built here, so two data fields on the same
        // column still get distinct summary names.
        HashSet<String> existingNames = new HashSet<>();
        for( int i = 0; i < dataFields.length; i++ ) {
            DataField dataField = dataFields[i];
            Field databaseField = RendererHelper.findFieldByColumn( fields, dataField, ChartRendererFactory.dataFieldsKey );
            dataSummaries[i] = RendererHelper.addSummaryField( fields, databaseField, dataField.getSummaryOperation(), null, existingNames, ChartRendererFactory.dataFieldsKey );
            dataElements[i] = detailSection.addFieldElement( dataSummaries[i], 0, 0, 0, 0 );
            RendererHelper.applyValueFormat( dataElements[i], null, dataField );
        }
        FieldElement categoryElement = null;
        if( categoryData != null ) {
            // The category is added as a plain summary with operation 20 and is never aggregated;
            // its element only carries the formatting used for the category labels below.
            SummaryField categorySummary = RendererHelper.addSummaryField( fields, RendererHelper.findFieldByColumn( fields, categoryData, ChartRendererFactory.categoryKey ), new SummaryOperation( 20, 0, null ), null, existingNames, ChartRendererFactory.categoryKey );
            categoryElement = detailSection.addFieldElement( categorySummary, 0, 0, 0, 0 );
            RendererHelper.applyValueFormat( categoryElement, null, categoryData );
        }

        ReportDataHandler dataHandler = dataView.getDataProvider();
        List<@Nullable String> categories = new ArrayList<>();
        List<@Nullable SummaryOperation> operations = new ArrayList<>();

        RowSource rowSource = dataHandler.getRowSource();
        // With no rows there is nothing to plot, so null is returned before any lists are
        // allocated.
        int rowCount = rowSource.getRowCount();
        if( rowCount == 0 ) {
            return null;
        }
        List<@Nullable Double>[] values = newListArray( dataFields.length, Double.class );
        List<@Nullable String>[] texts = newListArray( dataFields.length, String.class );

        Map<String, Integer> interestingColumns = indexColumnsByName( dataHandler );
        int[] dataIndex = resolveColumnIndexes( interestingColumns, dataFields );
        // The map lookup unboxes directly, so a category column key missing from the data
        // handler's columns fails with a NullPointerException and not with -1.
        int categoryIdx = ( categoryData != null ) ? interestingColumns.get( categoryData.getColumnKey() ) : -1;

        // Value types 6 and 7 keep the record value with operation 20; every other type is charted
        // as a count of 1 per record with operation 6, the same choice as createSummaryOperation.
        SummaryOperation summaryOperationDesefault = new SummaryOperation( 20, 0, null );
        SummaryOperation countDefaultOperation = new SummaryOperation( 6, 0, null );
        rowSource.setRowPosition( 0 );

        for( int rowIdx = 0; rowIdx < rowCount; rowIdx++ ) {
            // The row position must be set before getObject, because getObject reads from the
            // current row.
            rowSource.setRowPosition( rowIdx );

            for( int i = 0; i < dataFields.length; i++ ) {
                Object value = null;
                Field field = dataSummaries[i].getField();
                switch( field.getValueType() ) {
                    case 6:
                    case 7:
                        value = rowSource.getObject( dataIndex[i] );
                        // One operation is appended per data field per row, so the list grows to
                        // rowCount times dataFields.length entries, for example 3 rows and 2
                        // fields give 6, in row-major order.
                        operations.add( summaryOperationDesefault );
                        break;

                    default:
                        // other value types are counted per record
                        value = 1.0D;
                        operations.add( countDefaultOperation );
                        break;
                }
                // For numeric types the raw value goes through Double.valueOf on its string form,
                // so a non-numeric string throws NumberFormatException out of this method.
                addValue( value, dataElements[i], values[i], texts[i] );
            }

            if( categoryIdx >= 0 ) {
                Object value = rowSource.getObject( categoryIdx );
                // A null category becomes an empty string so that categories stay aligned
                // one-to-one with the rows of each value list.
                categories.add( value == null ? "" : DatabaseUtils.getFormattedValue( categoryElement, value ) );
            } else {
                // Without category data the zero-based row index is the label, for example "0",
                // "1", "2" for three rows.
                categories.add( String.valueOf( rowIdx ) );
            }
        }

        // Returning null when every value is null lets callers treat a chart of only null values
        // the same way as one with no rows.
        if( isAllEmpty( values ) ) {
            return null;
        }
        return new ChartData( null, categories, dataFields.length, values, texts, operations );
    }

    /**
     * Returns the default summary operation for the value type of the given field.
     *
     * @param field The field
     * @return the default summary operation
     */
    public static SummaryOperation createSummaryOperation( @Nonnull Field field ){

        // Value types 6 and 7 default to operation 20 and every other type to operation 6,
        // matching the per-record choice in buildRecordSeries.
        int valueType = field.getValueType();
        if( valueType == 6 || valueType == 7 ){
            return new SummaryOperation(20,0,null);
        }

        return new SummaryOperation(6,0, null);
    }

    private static Map<String, Integer> indexColumnsByName( ReportDataHandler dataHandler ) {
        Map<String, Integer> result = new HashMap<>();
        List<Field> columns = dataHandler.getDatabaseColumns();
        for( int i = 0; i < columns.size(); i++ ) {
            // When two columns share a name the later index overwrites the earlier one.
            result.put( columns.get( i ).getName(), i );
        }
        return result;
    }

    private static int[] resolveColumnIndexes( Map<String, Integer> index, DataField[] dataFields ) {
        int[] resolved = new int[dataFields.length];
        for( int i = 0; i < resolved.length; i++ ) {
            // The lookup unboxes, so a data field whose column key is not among the database
            // columns throws a NullPointerException.
            resolved[i] = index.get( dataFields[i].getColumnKey() );
        }
        return resolved;
    }

    /**
     * Builds a data series representing all data of the given DataView.
     *
     * @param dataView The data view to build series from
     * @param dataFields The data fields
     * @return A data series representing all data of the DataView
     * @throws ReportException
     *             If an error occurs during server side processing of the document
     */
    @Nullable
    public static ChartData buildAllRecordsSeries( @Nonnull final DataView dataView, @Nonnull final DataField[] dataFields ) throws ReportException {
        Engine engine = dataView.getEngine();
        Fields fields = engine.getFields();
        Section detailSection = engine.getArea( 1 ).getSection( 0 );
        SummaryField[] dataSummaries = new SummaryField[dataFields.length];
        FieldElement[] dataElements = new FieldElement[dataFields.length];
        HashSet<String> existingNames = new HashSet<>();
        for( int i = 0; i < dataFields.length; i++ ) {
            DataField dataField = dataFields[i];
            Field databaseField = RendererHelper.findFieldByColumn( fields, dataField, ChartRendererFactory.dataFieldsKey );
            dataSummaries[i] = RendererHelper.addSummaryField( fields, databaseField, dataField.getSummaryOperation(), null, existingNames, ChartRendererFactory.dataFieldsKey );
            dataElements[i] = detailSection.addFieldElement( dataSummaries[i], 0, 0, 0, 0 );
            RendererHelper.applyValueFormat( dataElements[i], null, dataField );
        }

        ReportDataHandler dataHandler = dataView.getDataProvider();

        RowSource rowSource = dataHandler.getRowSource();
        int rowCount = rowSource.getRowCount();
        if( rowCount == 0 ) {
            return null;
        }

        List<@Nullable Double>[] values = newListArray( dataFields.length, Double.class );
        List<@Nullable String>[] texts = newListArray( dataFields.length, String.class );
        // Only one value per data field is read, the grand total obtained through
        // getFieldValueByField(true, ...), so each series holds exactly one entry and categories
        // stay empty.
        rowSource.setRowPosition( 0 );
        collectFieldValues( dataHandler, dataSummaries, dataElements, values, texts );

        if( isAllEmpty( values ) ) {
            return null;
        }
        List<@Nullable String> categories = new ArrayList<>();
        return new ChartData( null, categories, dataFields.length, values, texts );
    }

    private static void collectFieldValues( @Nonnull ReportDataHandler dataHandler,
        @Nonnull SummaryField[] dataSummaries,
        @Nonnull FieldElement[] dataElements, @Nonnull List<@Nullable Double>[] values,
        @Nonnull List<@Nullable String>[] texts ) throws ReportException
    {
        for( int i = 0; i < dataSummaries.length; i++ ) {
            // Index i of the summaries, elements, values and texts arrays must refer to the same
            // data field; all four arrays are filled in the same loop order.
            addValue( dataHandler.getFieldValueByField( true, dataSummaries[i] ), dataElements[i], values[i], texts[i] );
        }
    }

    private static void addValue( @Nullable Object value, @Nonnull FieldElement dataElement, @Nonnull List<@Nullable Double> x, @Nonnull List<@Nullable String> text )
            throws ReportException
    {
        emitValue( value, dataElement, ( value1, text1 ) -> {
            x.add( value1 );
            text.add( text1 );
        } );
    }

    /**
     * This emits chart values and text for a given object. Errors due to invocation of
     * {@link Double#valueOf(String)} are not handled here.
     *
     * @param value The value to emit for.
     * @param dataElement The data element to emit field text for if the value is not null.
     * @param dataReceiver The consumer of the emitted values.
     * @throws ReportException If an error occurs on tried access to the corresponding field resource text or getting
     *             the formatted value.
     */
    private static void emitValue( @Nullable Object value,
            @Nonnull FieldElement dataElement,
            @Nonnull BiConsumer<@Nullable Double, @Nullable String> dataReceiver )
            throws ReportException
    {
        Double xValue = null;
        String textValue = null;
        if( value != null ) {
            String strValue = value.toString();
            // The value is converted through its string form, so only values whose toString parses
            // as a double are accepted; a null value yields null for both the number and the text.
            xValue = Double.valueOf( strValue );
            textValue = DatabaseUtils.getFormattedValue( dataElement, value );
        }
        dataReceiver.accept( xValue, textValue );
    }

    /**
     * @param values The value lists to check.
     * @return True if none of the given lists contains a non null value. False otherwise.
     */
    private static boolean isAllEmpty( @Nonnull List<@Nullable Double>[] values ) {
        return Arrays.stream( values )
                .allMatch( array -> array.stream()
                        .noneMatch( Objects::nonNull ) );
    }

    /**
     * Creates an array of {@code size} empty lists of type {@link ArrayList}.
     *
     * @param size The number of lists.
     * @param type The element type of the lists.
     * @param <T> The element type of the lists.
     * @return An array of empty lists.
     */
    @Nonnull
    private static <T> List<T>[] newListArray( final int size, Class<T> type ) {
        // Java forbids generic array creation, so a raw ArrayList array is cast. This is sound
        // only because every slot holds a fresh, distinct ArrayList.
        @SuppressWarnings("unchecked")
        List<T>[] values = (List<T>[])Stream.generate( (Supplier<List<T>>)ArrayList::new )
                .limit( size )
                .toArray( ArrayList[]::new );
        return values;
    }

    /**
     * Builds a data series from the given DataView based on the given category data, data fields, and default options.
     *
     * @param dataView The DataView to build series from
     * @param groupingType The grouping type
     * @param categoryData The category data
     * @param yCategoryData The additional category data, only used for two grouping levels
     * @param dataFields The data fields
     * @param defaults The default options of the view or {@code null}
     * @return A data series representing the data of the DataView based on the specified parameters
     * @throws ReportException If a processing error occurs during the build process
     */
    @Nullable
    public static ChartData buildSeries( @Nonnull final DataView dataView,
            @Nonnull GroupingType groupingType,
            @Nullable final GroupData categoryData,
            @Nullable final GroupData yCategoryData,
            DataField[] dataFields,
            @Nullable final TemplateDataViewDefaults defaults ) throws ReportException
    {
        ChartData data = null;
        switch( groupingType ) {
            case oneGroup:
                data = buildOneGroupSeries( dataView, categoryData, dataFields, defaults );
                break;
            case twoGroups:
                // Two-group charts use only the first data field, so dataFields must not be empty
                // here.
                data = buildTwoGroupsSeries( dataView, categoryData, yCategoryData, dataFields[0], defaults );
                break;
            case forEachRecord:
                data = buildRecordSeries( dataView, categoryData, dataFields, defaults );
                break;
            case forAllRecords:
                data = buildAllRecordsSeries( dataView, dataFields );
                break;
        }
        return data;
    }

    /**
     * @param values The values to search for a non null value.
     * @return true if the given array is not null and contains a non null value.
     */
    public static boolean containsValue( @Nullable Double[] values ) {
        if( values != null  ){
            for( Double value : values ) {
                if( value != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a name for the given field object based on its display name and summary operation.
     *
     * @param field The field object
     * @param dataView The parent data view
     * @param categoryCounter The counter implementation to generate the index parameter for the name
     * @return a name
     */
    @Nonnull
    public static String seriesNameForField( @Nonnull DataField field, @Nonnull DataView dataView,
            @Nonnull CategoryCounter categoryCounter )
    {
        return seriesNameForColumn( field.getColumnKey(), field.getSummaryOperation(), dataView, categoryCounter );
    }

    /** Returns a series name for the given column based on its display name and summary operation. */
    @Nonnull
    public static String seriesNameForColumn( @Nonnull String columnKey, @Nonnull SummaryOperation summaryOperation,
            @Nonnull DataView dataView,
            @Nonnull CategoryCounter categoryCounter )
    {
        // The counter hands out the index, so repeated calls for the same column and operation can
        // produce different names.
        return generateSummaryName( dataView.getFieldDisplayName( columnKey ), summaryOperation, categoryCounter.nextIndex( columnKey, summaryOperation ), false );
    }

    /**
     * Generates the series name for the given parameters.
     */
    @Nonnull
    public static String generateSummaryName( @Nonnull String columnName, @Nonnull SummaryOperation summaryOperation, int index,
            boolean isByText )
    {
        return DChartUtilities.generateLocalizedSummaryFieldName( columnName, summaryOperation.getSumOp(),
                summaryOperation.getSumNth(), index, isByText );
    }

    /**
     * Builds a chart data series for a single group based on the specified parameters.
     *
     * @param dataView the input data view
     * @param categoryData the category data
     * @param dataFields the data fields
     * @param defaults the default options of the view
     * @return ChartData object containing the processed data series, or null if no data
     * @throws ReportException if an error occurs during data processing
     */
    @Nullable
    @SuppressWarnings( "JdkObsolete" )
    public static ChartData buildOneGroupSeries( @Nonnull final DataView dataView,
                                                 @Nonnull final GroupData categoryData, DataField[] dataFields,
                                                 @Nullable final TemplateDataViewDefaults defaults ) throws ReportException {
        Engine engine = dataView.getEngine();
        Fields fields = engine.getFields();
        Field databaseField = RendererHelper.findFieldByColumn( fields, categoryData, ChartRendererFactory.categoryKey );
        // The group is created twice on the same field: the first one carries the visible group
        // name element, and the second one, with a customized group name field of 0, scopes the
        // summaries.
        Group group = RendererHelper.createGroup( engine, databaseField, categoryData, defaults );
        Section section = group.getHeader().getSection( 0 );
        FieldElement naming = RendererHelper.addGroupNameElement( group, section, categoryData,
                ThemeManager.defaultTheme.getGroups(), 100 );
        Group defaultGroup = RendererHelper.createGroup( engine, databaseField, categoryData, defaults );
        defaultGroup.setCustomizeGroupNameField( 0 );

        int dataFieldsLength = dataFields.length;
        SummaryField[] dataSummaries = new SummaryField[dataFieldsLength];
        FieldElement[] dataElements = new FieldElement[dataFieldsLength];
        HashSet<String> existingNames = new HashSet<>();
        for( int i = 0; i < dataFields.length; i++ ) {
            DataField dataField = dataFields[i];
            databaseField = RendererHelper.findFieldByColumn( fields, dataField, ChartRendererFactory.dataFieldsKey );
            dataSummaries[i] = RendererHelper.addSummaryField( fields, databaseField, dataField.getSummaryOperation(),
                    defaultGroup, existingNames, ChartRendererFactory.dataFieldsKey );
            dataElements[i] = section.addFieldElement( dataSummaries[i], 0, 0, 0, 0 );
            RendererHelper.applyValueFormat( dataElements[i], null, dataField );
        }

        ReportDataHandler dataHandler = dataView.getDataProvider();
        RowSource rowSource = dataHandler.getRowSource();
        int rowCount = rowSource.getRowCount();
        if( rowCount == 0 ) {
            return null;
        }
        List<@Nullable Double>[] values = newListArray( dataFields.length, Double.class );
        List<@Nullable String>[] names = newListArray( dataFields.length, String.class );
        List<@Nullable String> categories = new ArrayList<>();
        rowSource.setRowPosition( 0 );
        for( int rowIndex = 0; rowIndex < rowCount; rowIndex++ ) {
            rowSource.setRowPosition( rowIndex );
            // Only rows that carry a group change mark are read, giving one value and one category
            // per group; at those rows the group summaries hold that group's totals.
            int changeMarkFlags = rowSource.getGroupChangeMarksElement( rowIndex );
            if( changeMarkFlags > 0 ) {
                collectFieldValues( dataHandler, dataSummaries, dataElements, values, names );
                // Add the group name as category
                categories.add( DatabaseUtils.getFormattedValue( dataHandler, naming ) );
            }
        }
        if( isAllEmpty( values ) ) {
            return null;
        }
        return new ChartData( null, categories, dataFields.length, values, names );
    }

    /**
     * Builds a chart data series with two category levels.
     *
     * @param dataView the input data view
     * @param categoryData The category data
     * @param yCategoryData The additional category data
     * @param dataField the data field
     * @param defaults the default options of the view
     * @return the data for the chart, or null if no data
     * @throws ReportException if an error occurs during the build process
     */
    @Nullable
    public static ChartData buildTwoGroupsSeries( @Nonnull final DataView dataView, @Nonnull final GroupData categoryData,
                                                  @Nonnull final GroupData yCategoryData,
                                                  @Nonnull final DataField dataField,
                                                  @Nullable final TemplateDataViewDefaults defaults ) throws ReportException {
        Engine engine = dataView.getEngine();
        Fields databaseFields = engine.getFields();
        Field category1Field = RendererHelper.findFieldByColumn( databaseFields, categoryData, ChartRendererFactory.categoryKey );
        Group category1 = RendererHelper.createGroup( engine, category1Field, categoryData, defaults );
        Section section = category1.getHeader().getSection( 0 );
        FieldElement category1Element = RendererHelper.addGroupNameElement( category1, section, categoryData,
                ThemeManager.defaultTheme.getGroups(), 100 );
        // Each category level gets a second group on the same field, like in buildOneGroupSeries.
        // The data summary is scoped to the inner one, so it totals per combination of both
        // categories.
        final Group dummyGroup = RendererHelper.createGroup( engine, category1Field, categoryData, defaults );
        dummyGroup.setCustomizeGroupNameField( 0 );

        Field category2Field = RendererHelper.findFieldByColumn( databaseFields, yCategoryData, ChartRendererFactory.secondCategoryKey );
        Group category2 = RendererHelper.createGroup( engine, category2Field, yCategoryData, defaults );
        section = category2.getHeader().getSection( 0 );
        FieldElement category2Element = RendererHelper.addGroupNameElement( category2, section, yCategoryData,
                ThemeManager.defaultTheme.getGroups(), 100 );
        final Group innerDummyGroup = RendererHelper.createGroup( engine, category2Field, yCategoryData, defaults );
        innerDummyGroup.setCustomizeGroupNameField( 0 );

        HashSet<String> existingNames = new HashSet<>();
        SummaryField dataSummary = RendererHelper.addSummaryField( databaseFields,
                RendererHelper.findFieldByColumn( databaseFields, dataField, ChartRendererFactory.dataFieldsKey ),
                dataField.getSummaryOperation(), innerDummyGroup, existingNames, ChartRendererFactory.dataFieldsKey );
        // The data element is placed in the header section of the second category group, because
        // section was reassigned above.
        FieldElement dataElement = section.addFieldElement( dataSummary, 0, 0, 0, 0 );
        RendererHelper.applyValueFormat( dataElement, null, dataField );

        ReportDataHandler dataHandler = dataView.getDataProvider();
        RowSource rowSource = dataHandler.getRowSource();
        int rowCount = rowSource.getRowCount();
        if( rowCount == 0 ) {
            return null;
        }

        List<@Nonnull String> category1Values = new ArrayList<>();
        List<@Nonnull String> category2Values = new ArrayList<>();
        Map<@Nonnull String, Map<@Nonnull String, @Nullable Object>> dataMap = new HashMap<>();

        rowSource.setRowPosition( 0 );
        for( int i = 0; i < rowCount; i++ ) {
            rowSource.setRowPosition( i );
            int changeMarksElement = rowSource.getGroupChangeMarksElement( i );
            if( changeMarksElement > 0 ) {
                String category1Value = DatabaseUtils.getFormattedValue( dataHandler, category1Element );
                // The linear contains keeps first-seen order for the axis labels; for many
                // distinct groups this costs quadratic time.
                if( !category1Values.contains( category1Value ) ) {
                    category1Values.add( category1Value );
                }

                String category2Value = DatabaseUtils.getFormattedValue( dataHandler, category2Element );
                if( !category2Values.contains( category2Value ) ) {
                    category2Values.add( category2Value );
                }

                Object dataValue = dataHandler.getFieldValueByField( true, dataSummary );
                // A later change row with the same pair of category values overwrites the earlier
                // value.
                dataMap.computeIfAbsent( category1Value, k -> new HashMap<>() ).put( category2Value, dataValue );
            }
        }

        int category2Length = category2Values.size();
        // The result is transposed: one series per second-level category, each indexed by
        // first-level category. For example 3 outer and 2 inner values give a 2x3 array.
        @Nonnull Double[][] values = new Double[category2Length][];
        @Nonnull String[][] texts = new String[category2Length][];
        for( int i = 0; i < category1Values.size(); i++ ) {
            Map<@Nonnull String, @Nullable Object> groupData = dataMap.get( category1Values.get( i ) );
            for( int j = 0; j < category2Values.size(); j++ ) {
                int dataIdx = j;
                // Combinations that never occurred return null here, which leaves a null value and
                // null text in that cell.
                Object dataValue = groupData.get( category2Values.get( j ) );
                if( values[dataIdx] == null ) {
                    values[dataIdx] = new Double[category1Values.size()];
                }
                if( texts[dataIdx] == null ) {
                    texts[dataIdx] = new String[category1Values.size()];
                }
                int rowIdx = i;
                emitValue( dataValue, dataElement, ( value1, text1 ) -> {
                    values[dataIdx][rowIdx] = value1;
                    texts[dataIdx][rowIdx] = text1;
                } );
            }
        }
        // If no change rows were seen, values has length 0 and allMatch is true, so null is
        // returned.
        if( Arrays.stream( values )
                .allMatch( array -> Arrays.stream( array )
                        .noneMatch( Objects::nonNull ) ) ) {
            return null;
        }
        return new ChartData( category2Values, category1Values, values, texts );
    }

    /**
     * Contains the data for the display of a chart.
     */
    static public class ChartData
    {
        /**
         * The labels of the series or <code>null</code>.
         */
        @Nullable
        private List<@Nullable String> labels;

        /**
         * The category names of the data values.
         */
        @Nonnull
        private List<@Nonnull String> names;

        /**
         * The data value array. Corresponding values are located at an equal position within the values of each index.
         */
        @Nonnull
        private Double[][] values;

        /**
         * The text representation of the data value array. Corresponding values are located at an equal position within
         * the values of each index.
         */
        @Nonnull
        private String[][] texts;

        /**
         * The summary operations for each column or <code>null</code>.
         */
        @Nullable
        private List<@Nonnull SummaryOperation> operations;

        /**
         * @param labels The labels of the series or <code>null</code>.
         * @param names The category names of the data values.
         * @param size The series count. The length of all other arrays must be at least this value.
         * @param values The data values. The corresponding values of each series are located at an equal position
         *            within the values of each array index.
         * @param texts The text representation of the data values. The corresponding values of each series are located
         *            at an equal position within the values of each array index.
         */
        public ChartData( @Nullable List<@Nullable String> labels,
                @Nonnull List<@Nonnull String> names,
                final int size,
                @Nonnull List<@Nullable Double>[] values,
                @Nonnull List<@Nullable String>[] texts )
        {
            this( labels, names, size, values, texts, null );
        }

        /**
         * @param labels The labels of the series or <code>null</code>.
         * @param names The category names of the data values.
         * @param size The series count. The length of all other arrays must be at least this value.
         * @param values The data values. The corresponding values of each series are located at an equal position
         *            within the values of each array index.
         * @param texts The text representation of the data values. The corresponding values of each series are located
         *            at an equal position within the values of each array index.
         * @param operations The summary operations for each series.
         */
        public ChartData( @Nullable List<@Nullable String> labels,
                @Nonnull List<@Nonnull String> names,
                final int size,
                @Nonnull List<@Nullable Double>[] values,
                @Nonnull List<@Nullable String>[] texts,
                @Nullable List<@Nonnull SummaryOperation> operations )
        {
            // The first size lists are copied into arrays; extra lists beyond size are ignored,
            // and fewer lists would throw.
            Double[][] doubleArrayedValues = new Double[size][];
            String[][] stringArrayedTexts = new String[size][];
            for( int i = 0; i < size; i++ ) {
                List<@Nullable Double> inner = values[i];
                doubleArrayedValues[i] = inner.toArray( new Double[inner.size()] );
                List<@Nullable String> innerTexts = texts[i];
                stringArrayedTexts[i] = innerTexts.toArray( new String[innerTexts.size()] );
            }
            this.labels = labels;
            this.names = names;
            this.values = doubleArrayedValues;
            this.texts = stringArrayedTexts;
            this.operations = operations;
        }

        /**
         * @param labels The labels of the series or <code>null</code>.
         * @param names The category names of the data values.
         * @param values The data values, one array per series.
         * @param texts The text representation of the data values, one array per series.
         */
        public ChartData( @Nullable List<@Nullable String> labels,
                @Nonnull List<@Nonnull String> names,
                @Nonnull Double[][] values,
                @Nonnull String[][] texts )
        {
            this.labels = labels;
            this.names = names;
            this.values = values;
            this.texts = texts;
            this.operations = null;
        }

        /**
         * @param defaultValue The replacement for empty labels.
         * @return the series labels with empty labels replaced by the given value, or <code>null</code> if there are no labels.
         */
        public @Nullable List<@Nonnull String> getLabelsOrDefault( @Nonnull String defaultValue ) {
            if( labels == null ) {
                return null;
            }
            // A new list is built on each call, so the stored labels are never changed by the
            // replacement.
            return labels.stream().map( label -> StringFunctions.isEmpty( label ) ? defaultValue : label ).collect( Collectors.toList() );
        }

        /**
         * @return the category names of the data values.
         */
        public @Nonnull List<@Nonnull String> getNames() {
            return names;
        }

        /**
         * @return the raw data values of all series.
         */
        public @Nonnull Double[][] getValues() {
            return values;
        }

        /**
         * @return the text representation of all series data.
         */
        public @Nonnull String[][] getTexts() {
            return texts;
        }

        /**
         * @return the summary operations for each column or <code>null</code>.
         */
        public @Nullable List<@Nonnull SummaryOperation> getOperations() {
            return operations;
        }
    }
}
