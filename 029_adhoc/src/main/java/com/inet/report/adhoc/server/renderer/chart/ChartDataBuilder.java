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
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds {@link ChartData} from data providers and chart grouping configuration.
 * <p>
 * The {@link #build} method dispatches based on the {@link ChartGrouping} strategy:
 * <ul>
 *   <li>{@link ChartGrouping#forAllRecords} &mdash; builds over the whole table via {@link #buildForAllRecords}</li>
 *   <li>{@link ChartGrouping#forEachRecord} &mdash; builds per-record via {@link #buildForEachRecord}</li>
 *   <li>{@link ChartGrouping#oneGroup} &mdash; builds one category per group via {@link #buildOneGroup}</li>
 *   <li>{@link ChartGrouping#twoGroups} &mdash; builds one series per second group value via {@link #buildTwoGroups}</li>
 * </ul>
 */
public abstract class ChartDataBuilder {

	/**
	 * Holds the chart data extracted by a {@link ChartDataBuilder}.
	 * <p>
	 * The values ({@link #getValues()}) and their formatted labels ({@link #getValueLabels()}) are
	 * indexed {@code [seriesIndex][categoryIndex]}. The series names are only set for the two group mode.
	 */
	public static class ChartData {

		private @Nullable List<@Nullable String> seriesNames;
		private @Nonnull List<@Nonnull String> categories;
		private Double @Nonnull [][] values;
		private String @Nonnull [][] valueLabels;
		private @Nullable List<@Nonnull SummaryOperation> operations;

		/**
		 * Creates a {@link ChartData} from per-series {@link List} values in a single pass.
		 * For each series {@code value[i]}, the double list is converted to {@code Double[]} and
		 * the string list to {@code String[]}.
		 *
		 * @param columnNames a {@link List} with the column names or null
		 * @param rowNames    the category labels (x-axis values)
		 * @param seriesCount number of series
		 * @param values      per-series numeric values
		 * @param valueLabels per-series value labels
		 */
		public ChartData( @Nullable List<@Nonnull String> columnNames,
		                  @Nonnull List<@Nonnull String> rowNames,
		                  int seriesCount,
		                  @Nonnull List<@Nonnull Double>[] values,
		                  @Nonnull List<@Nonnull String>[] valueLabels ) {
			this( columnNames, rowNames, seriesCount, values, valueLabels, null );
		}

		/**
		 * Creates a {@link ChartData} from per-series {@link List} values in a single pass.
		 * For each series {@code value[i]}, the double list is converted to {@code Double[]} and
		 * the string list to {@code String[]}.
		 *
		 * @param columnNames a {@link List} with the column names or null
		 * @param rowNames    the category labels (x-axis values)
		 * @param seriesCount number of series
		 * @param values      per-series numeric values
		 * @param valueLabels per-series value labels
		 * @param operations  the summary operations of the values or null
		 */
		public ChartData( @Nullable List<@Nullable String> columnNames,
		                  @Nonnull List<@Nonnull String> rowNames,
		                  int seriesCount,
		                  @Nonnull List<@Nullable Double>[] values,
		                  @Nonnull List<@Nullable String>[] valueLabels,
		                  @Nullable List<@Nonnull SummaryOperation> operations) {
			// Each series list is copied into its own array, so later changes to the passed lists
			// do not reach this object. values[i] and valueLabels[i] must exist for every i below
			// seriesCount, otherwise this throws.
			Double[][] vals = new Double[seriesCount][];
			String[][] labels = new String[seriesCount][];
			for (int i = 0; i < seriesCount; i++) {
				List<@Nullable Double> v = values[i];
				vals[i] = v.toArray( new Double[v.size()] );
				List<@Nullable String> l = valueLabels[i];
				labels[i] = l.toArray( new String[l.size()] );
			}
			this.seriesNames = columnNames;
			this.categories = rowNames;
			this.values = vals;
			this.valueLabels = labels;
			this.operations = operations;
		}

		/**
		 * Creates a {@link ChartData} from pre-built {@code Double[]}/{@code String[]} arrays.
		 *
		 * @param columnNames a {@link List} with the column names or null
		 * @param rowNames    the category labels (x-axis values)
		 * @param values      numeric values [seriesIndex][categoryIndex]
		 * @param valueLabels textual labels [seriesIndex][categoryIndex]
		 */
		public ChartData( @Nullable List<@Nullable String> columnNames,
		                  @Nonnull List<@Nonnull String> rowNames,
		                  Double @Nonnull [][] values,
		                  String @Nonnull [][] valueLabels ) {
			// The arrays are stored as given and not copied, so the caller must not modify them
			// afterwards.
			this.seriesNames = columnNames;
			this.categories = rowNames;
			this.values = values;
			this.valueLabels = valueLabels;
			this.operations = null;
		}

		/**
		 * Returns the series names with empty names replaced by the given name.
		 * @param column the name for the empty columns.
		 * @return a list of series names or null if there are no series names.
		 */
		public @Nullable List<@Nonnull String> withDefaultName(@Nonnull String column) {
			if (seriesNames == null) {
				return null;
			}
			// Empty or null series names are replaced with the given column name; all other names
			// pass through unchanged.
			Stream<@Nonnull String> seriesStream = seriesNames.stream().map(name -> StringFunctions.isEmpty(name) ? column : name );
			return seriesStream.collect( Collectors.toList() );
		}

		/**
		 * The list is returned as stored, so callers share it with this object.
		 */
		public @Nonnull List<@Nonnull String> getCategories() {
			return categories;
		}


		/**
		 * @return the values [seriesIndex][categoryIndex]
		 */
		public Double @Nonnull [][] getValues() {
			return values;
		}

		public String @Nonnull [][] getValueLabels() {
			return valueLabels;
		}

		public @Nullable List<@Nonnull SummaryOperation> getOperations() {
			return operations;
		}
	}

	/**
	 * Builds {@link ChartData} for the given grouping configuration.
	 *
	 * @param dataProvider the data view providing group information
	 * @param grouping     the chart grouping mode
	 * @param innerGroup   the inner group
	 * @param outerGroup   the outer group
	 * @param dataFields   the fields for values or null (for grouped data)
	 * @param defaults     the default grouping options or null
	 * @return the chart data, or null if the grouping does not apply
	 * @throws ReportException      if the group data cannot be read
	 */
	public static @Nullable ChartData build( @Nonnull DataView dataProvider,
	                                         @Nonnull ChartGrouping grouping,
	                                         @Nullable GroupData innerGroup,
	                                         @Nullable GroupData outerGroup,
	                                         DataField[] dataFields,
	                                         @Nullable TemplateDataViewDefaults defaults ) throws ReportException {
		// Only twoGroups reads dataFields[0], so that mode needs at least one data field and uses
		// only the first.
		switch (grouping) {
			case oneGroup:
				return buildOneGroup( dataProvider, innerGroup, dataFields, defaults );
			case twoGroups:
				return buildTwoGroups( dataProvider, innerGroup, outerGroup, dataFields[0], defaults );
			case forEachRecord:
				return buildForEachRecord( dataProvider, innerGroup, dataFields, defaults );
			case forAllRecords:
				return buildForAllRecords( dataProvider, dataFields );
			default:
				return null;
		}
	}

	/**
	 * Checks if a given set of values contains data.
	 *
	 * @param allValues so all values.
	 * @return true if any value is not empty.
	 */
	public static boolean hasValues(@Nullable Double[] allValues) {
		// A null array and an array holding only null entries both count as having no data.
		if ( allValues == null ) {
			return false;
		}
		for (Double value : allValues) {
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Describes a {@link DataField} with its summary operation and a summary-order value.
	 *
	 * @param field   the data field
	 * @param view    the data view for localized names
	 * @param namer   hands out the summary-order value
	 * @return the labeled series name
	 */
	public static @Nonnull String describeField( @Nonnull DataField field, @Nonnull DataView view, @Nonnull SummaryNamer namer ) {
		return describeSummary( field.getColumnKey(), field.getSummaryOperation(), view, namer );
	}

	/**
	 * Describes a single summary of a column.
	 *
	 * @param columnKey the column the summary refers to
	 * @param operation the summary operation (type and top-N index)
	 * @param view      the data view for the localized column name
	 * @param namer     hands out the summary-order value
	 * @return the labeled series name
	 */
	public static @Nonnull String describeSummary( @Nonnull String columnKey, @Nonnull SummaryOperation operation, @Nonnull DataView view, @Nonnull SummaryNamer namer ) {
		// The order value comes from the namer for this column and operation. It lets two
		// summaries of one column with the same operation get different labels.
		return localizedSummaryName( view.getFieldDisplayName( columnKey ), operation, namer.getOrder(columnKey, operation), false );
	}

	/**
	 * Builds a localized summary label for a column.
	 *
	 * @param columnName the localized column name
	 * @param sumOp      the summary operation (type and top-N index)
	 * @param order      the summary-order value
	 * @param nested     the nested flag passed to the label generator
	 * @return the labeled summary name
	 */
	public static @Nonnull String localizedSummaryName( @Nonnull String columnName, @Nonnull SummaryOperation sumOp, int order, boolean nested ) {
		return DChartUtilities.generateLocalizedSummaryFieldName( columnName, sumOp.getSumOp(), sumOp.getSumNth(), order, nested);
	}

	/**
	 * Builds chart data for one group grouping: one series per value field,
	 * one category per group.
	 *
	 * @param dataProvider the data view providing group information
	 * @param innerGroup   the inner group
	 * @param dataFields   the fields for values or null (for grouped data)
	 * @return the chart data, or null if there is no data
	 * @throws ReportException      if the group data cannot be read
	 */
	public static @Nullable ChartData buildOneGroup( @Nonnull DataView dataProvider, @Nonnull GroupData innerGroup, DataField[] dataFields, @Nullable TemplateDataViewDefaults defaults ) throws ReportException {
		Engine engine = dataProvider.getEngine();
		Fields existingFields = engine.getFields();
		// The same category field feeds two groups. g1 carries the group name element in its
		// header, and g2 is the group the summaries are computed over.
		Field innerField = MessageResources.getField(existingFields, innerGroup, ChartRendererFactory.CHART_CATEGORY );

		Group g1 = MessageResources.addGroup( engine, innerField, innerGroup, defaults );
		Section s1 = g1.getHeader().getSection( 0 );
		FieldElement g1fe = MessageResources.addGroupNameElement( g1, s1, innerGroup, AdHocThemeRegistry.DEFAULT_THEME.getGroups(), 100 );

		Group g2 = MessageResources.addGroup( engine, innerField, innerGroup, defaults );
		// g2 only provides the summary scope, so its group name is reset here and does not repeat
		// the category label.
		g2.setCustomizeGroupNameField( 0 );

		int length = dataFields.length;
		SummaryField[] summaryFields = new SummaryField[length];
		FieldElement[] valueFieldElements = new FieldElement[length];
		// Shared across all fields so that createSummaryField can recognise fields that were
		// already added to the engine for g2.
		HashSet<String> addedL2Fields = new HashSet<>();
		for (int i = 0; i < dataFields.length; i++) {
			DataField dataField = dataFields[i];
			Field dbField = MessageResources.getField( existingFields, dataField, ChartRendererFactory.CHART_DATA_FIELDS);
			SummaryField field = MessageResources.createSummaryField( existingFields, dbField, dataField.getSummaryOperation(), g2, addedL2Fields, ChartRendererFactory.CHART_DATA_FIELDS );
			summaryFields[i] = field;
			FieldElement fieldElement = s1.addFieldElement( field , 0, 0, 0, 0 );
			valueFieldElements[i] = fieldElement;
			MessageResources.formatElement(fieldElement, null, dataField );
		}

		ReportDataHandler reportDataHandler = dataProvider.getDataProvider();
		RowSource rowSource = reportDataHandler.getRowSource();
		int rows = rowSource.getRowCount();
		// With no rows there is nothing to chart, so null is returned before the value lists are
		// created.
		if (rows == 0) {
			return null;
		}
		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable Double>[] values = createLists( length, Double.class );

		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable String>[] valueLabels = createLists( length, String.class );

		List<@Nonnull String> rowNames = new ArrayList<>();

		rowSource.setRowPosition( 0 );
		for (int row = 0; row < rows; row++) {
			// A row is read only where the row source reports a group change mark greater than
			// zero. At that point the group summaries and the group name belong to the group just
			// completed, so each group yields exactly one category.
			rowSource.setRowPosition( row );
			int groupChangeMarksElement = rowSource.getGroupChangeMarksElement( row );
			if (groupChangeMarksElement > 0) {
				collectRowValues( reportDataHandler, summaryFields, valueFieldElements, values, valueLabels );
				rowNames.add( DatabaseUtils.getFormattedValue( reportDataHandler, g1fe ) );
			}
		}

		// Null is also returned when groups exist but every summary is null, so an empty chart is
		// never built.
		if (allNull( values )) {
			return null;
		}

		return new ChartData( null, rowNames, length, values, valueLabels );
	}

	/**
	 * Builds chart data for two group groupings: the first group becomes the category axis
	 * and the second group becomes one series per group value. The single value field is read
	 * for every (series, category) pair.
	 *
	 * @param dataProvider the data view providing group information
	 * @param outerGroup   the first group, used for the categories
	 * @param innerGroup   the second group, used for the series
	 * @param dataField the field for values or null (for grouped data)
	 * @return the chart data, or null if there is no data
	 * @throws ReportException      if the group data cannot be read
	 */
	public static @Nullable ChartData buildTwoGroups( @Nonnull DataView dataProvider, @Nonnull GroupData outerGroup, @Nonnull GroupData innerGroup, @Nonnull DataField dataField, @Nullable TemplateDataViewDefaults defaults ) throws ReportException {
		Engine engine = dataProvider.getEngine();
		Fields fields = engine.getFields();
		Field f1 = MessageResources.getField( fields, outerGroup, ChartRendererFactory.CHART_CATEGORY );
		Group g1 = MessageResources.addGroup( engine, f1, outerGroup, defaults );
		Section s1 = g1.getHeader().getSection( 0 );
		FieldElement fe1 = MessageResources.addGroupNameElement( g1, s1, outerGroup, AdHocThemeRegistry.DEFAULT_THEME.getGroups(), 100 );

		// This mirrors the one-group layout. g1 gives the category label, g2 is a second group on
		// the same field, and g3 and g4 do the same for the series field. The summary is scoped to
		// g4, the innermost group, so each value is one (category, series) cell.
		Group g2 = MessageResources.addGroup( engine, f1, outerGroup, defaults );
		g2.setCustomizeGroupNameField( 0 );

		Field f2 = MessageResources.getField( fields, innerGroup, ChartRendererFactory.CHART_SECOND_CATEGORY );
		Group g3 = MessageResources.addGroup( engine, f2, innerGroup, defaults );
		Section s2 = g3.getHeader().getSection( 0 );
		FieldElement fe2 = MessageResources.addGroupNameElement( g3, s2, innerGroup, AdHocThemeRegistry.DEFAULT_THEME.getGroups(), 100 );

		Group g4 = MessageResources.addGroup( engine, f2, innerGroup, defaults );
		g4.setCustomizeGroupNameField( 0 );

		HashSet<String> addedL2Fields = new HashSet<>();
		Field df1 = MessageResources.getField( fields, dataField, ChartRendererFactory.CHART_DATA_FIELDS );
		SummaryField field = MessageResources.createSummaryField( fields, df1, dataField.getSummaryOperation(), g4, addedL2Fields, ChartRendererFactory.CHART_DATA_FIELDS );
		FieldElement valueFieldElement = s2.addFieldElement( field , 0, 0, 0, 0 );
		MessageResources.formatElement( valueFieldElement, null, dataField );

		ReportDataHandler reportDataHandler = dataProvider.getDataProvider();
		RowSource rowSource = reportDataHandler.getRowSource();
		int rows = rowSource.getRowCount();
		if (rows == 0) {
			return null;
		}
		List<@Nonnull String> innerNames = new ArrayList<>();
		List<@Nonnull String> outerNames = new ArrayList<>();
		Map<@Nonnull String, Map<@Nonnull String, Object>> valuesMap = new HashMap<>();

		rowSource.setRowPosition( 0 );
		for (int row = 0; row < rows; row++) {
			rowSource.setRowPosition( row );
			int groupChangeMarksElement = rowSource.getGroupChangeMarksElement( row );
			if (groupChangeMarksElement > 0) {
				// The name "inner" holds the outer (category) group label read from fe1. The name
				// "outer" below holds the series label read from fe2. The names are swapped
				// relative to their roles.
				@Nonnull String inner = DatabaseUtils.getFormattedValue( reportDataHandler, fe1 );
				// A category is added the first time it appears. The linear contains check keeps
				// first-seen order, but its cost grows with the number of distinct labels.
				if (!innerNames.contains( inner )) {
					innerNames.add( inner );
				}

				@Nonnull String outer = DatabaseUtils.getFormattedValue( reportDataHandler, fe2 );
				if (!outerNames.contains( outer )) {
					outerNames.add( outer );
				}

				Object value = reportDataHandler.getFieldValueByField( true, field );
				// A repeated (category, series) pair overwrites the earlier value. Pairs that
				// never occur stay absent and later become null cells.
				Map<@Nonnull String, Object> outerMap = valuesMap.computeIfAbsent( inner, x -> new HashMap<>());
				outerMap.put(outer, value);
			}
		}

		final int outerSize = outerNames.size();
		// The result is indexed [series][category]. For example, 3 series labels and 4 category
		// labels give 3 arrays of 4 entries each.
		final Double @Nonnull [][] values = new Double[outerSize][];
		final String @Nonnull [][] valuesLabel = new String[outerSize][];
		for (int i = 0; i < innerNames.size(); i++) {
			// Every category seen has at least one entry in valuesMap, so innerMap is never null
			// here.
			Map<@Nonnull String, Object> innerMap = valuesMap.get( innerNames.get( i ) );
			for (int j = 0; j < outerSize; j++) {
				Object value = innerMap.get( outerNames.get( j ) );
				// Rows are created lazily inside the category loop. If no category was seen, the
				// rows stay null and the allMatch check below would fail on them.
				if (values[j] == null) {
					values[j] = new Double[innerNames.size()];
				}
				if (valuesLabel[j] == null) {
					valuesLabel[j] = new String[innerNames.size()];
				}
				final int x = j;
				final int y = i;
				parseValue( value, valueFieldElement, ( dbl, str ) -> {
					values[x][y] = dbl;
					valuesLabel[x][y] = str;
				} );
			}
		}

		if (Arrays.stream(values).allMatch( x -> Arrays.stream( x ).noneMatch( Objects::nonNull))) {
			return null;
		}

		return new ChartData( outerNames, innerNames, values, valuesLabel );
	}

	/**
	 * Builds chart data for "for each record" mode: one series per built field, one category
	 * per record (positional or labeled by the optional group field).
	 *
	 * @param dataView     the data view providing group information
	 * @param groupField   the optional group field for category labels, or null for positional labels
	 * @param dataFields   the fields for values or null (for grouped data)
	 * @param defaults     the default grouping options or null
	 * @return the chart data, or null if there is no data
	 * @throws ReportException      if the group data cannot be read
	 */
	public static @Nullable ChartData buildForEachRecord( @Nonnull DataView dataView, @Nullable GroupData groupField, @Nonnull DataField[] dataFields, @Nullable TemplateDataViewDefaults defaults ) throws ReportException {
		Engine engine = dataView.getEngine();
		Fields existingFields = engine.getFields();
		// Area 1 is used as the detail area. The fields are placed in its first section so that a
		// value is produced for every record.
		Section detailSection = engine.getArea( 1 ).getSection( 0 );

		int length = dataFields.length;
		SummaryField[] summaryFields = new SummaryField[length];
		FieldElement[] dataFieldElements = new FieldElement[length];
		HashSet<String> addedFields = new HashSet<>();
		for (int i = 0; i < dataFields.length; i++) {
			DataField dataField = dataFields[i];
			Field dbField = MessageResources.getField( existingFields, dataField, ChartRendererFactory.CHART_DATA_FIELDS);
			SummaryField field = MessageResources.createSummaryField( existingFields, dbField, dataField.getSummaryOperation(), null, addedFields, ChartRendererFactory.CHART_DATA_FIELDS );
			summaryFields[i] = field;
			FieldElement fieldElement = detailSection.addFieldElement( field , 0, 0, 0, 0 );
			dataFieldElements[i] = fieldElement;
			MessageResources.formatElement(fieldElement, null, dataField );
		}

		FieldElement groupFieldElement = null;
		if (groupField != null) {
			Field groupDbField = MessageResources.getField( existingFields, groupField, ChartRendererFactory.CHART_CATEGORY );
			// The category label uses the same operation code 20 that is applied below to numeric
			// values, so the label is read per record instead of being aggregated.
			Field groupLocSumField = MessageResources.createSummaryField( existingFields, groupDbField, new SummaryOperation(20, 0, null ), null, addedFields, ChartRendererFactory.CHART_CATEGORY );
			groupFieldElement = detailSection.addFieldElement( groupLocSumField , 0, 0, 0, 0 );
			MessageResources.formatElement( groupFieldElement, null, groupField );
		}

		ReportDataHandler reportDataHandler = dataView.getDataProvider();
		RowSource rowSource = reportDataHandler.getRowSource();
		int rows = rowSource.getRowCount();
		if (rows == 0) {
			return null;
		}
		List<@Nonnull String> rowNames = new ArrayList<>();
		Map<@Nonnull String, Integer> columnNameTable = mapColumnIndices(reportDataHandler);
		int[] indexMapping = resolveColumnIndices(columnNameTable, dataFields);
		// This unboxes the column index of the group field. If its column key is missing from the
		// database columns, this throws NullPointerException.
		int groupColumn = groupField != null ? columnNameTable.get( groupField.getColumnKey()) : -1;

		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable Double>[] allValues = createLists( length, Double.class );

		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable String>[] valueLabels = createLists( length, String.class );

		List<@Nullable SummaryOperation> operations = new ArrayList<>();
		SummaryOperation sumOp = new SummaryOperation( 20, 0, null );
		SummaryOperation countOp = new SummaryOperation( 6, 0, null );

		rowSource.setRowPosition( 0 );
		for (int row = 0; row < rows; row++) {
			rowSource.setRowPosition( row );
			for (int i = 0; i < dataFields.length; i++) {
				Object value = null;
				// Value types 6 and 7 are read straight from the row source column. Any other type
				// contributes 1 per record and is paired with the count operation, 6.
				int valueType = summaryFields[i].getField().getValueType();
				// numeric value types use the value itself, all others are counted
				if (valueType == 6 || valueType == 7) {
					value = rowSource.getObject( indexMapping[i] );
					// One operation is appended for each field in each row, so the list length is
					// rows × fields, not one entry per series.
					operations.add( sumOp );
				} else {
					value = 1d;
					operations.add( countOp );
				}
				addRowValue( value, dataFieldElements[i], allValues[i], valueLabels[i]);
			}
			if (groupColumn >= 0) {
				Object group = rowSource.getObject(groupColumn);
				// A null group value becomes an empty label, which keeps rowNames aligned with the
				// value lists. Without a group field the label is the row index, starting at "0".
				rowNames.add(group == null ? "" : DatabaseUtils.getFormattedValue( groupFieldElement, group ) );
			} else {
				rowNames.add( String.valueOf( row ));
			}
		}

		if (allNull( allValues)) {
			return null;
		}

		return new ChartData( null, rowNames, length, allValues, valueLabels, operations );
	}

	/**
	 * The same type rule as buildForEachRecord: value types 6 and 7 get operation 20, all other
	 * types get the count operation 6.
	 */
	public static SummaryOperation createOperation(@Nonnull Field field ) {
		int valueType = field.getValueType();
		boolean countOp = valueType != 6 && valueType != 7;
		return countOp ? new SummaryOperation( 6, 0, null ) : new SummaryOperation( 20, 0, null);
	}

	/**
	 * Creates a map from field names to their column indices.
	 */
	private static Map<@Nonnull String, Integer> mapColumnIndices(@Nonnull ReportDataHandler reportDataHandler ) {
		Map<@Nonnull String, Integer> columnNameTable = new HashMap<>();
		List<@Nonnull Field> dbColumns = reportDataHandler.getDatabaseColumns();
		for (int i = 0; i < dbColumns.size(); i++) {
			Field dbField = dbColumns.get(i);
			// If two columns share a name, the later column index wins.
			columnNameTable.put( dbField.getName(), i );
		}
		return columnNameTable;
	}

	/**
	 * Maps data fields to their column indices using the provided column name table.
	 */
	private static int[] resolveColumnIndices(Map<@Nonnull String, Integer> columnNameTable, DataField[] dataFields ) {
		int[] indexMapping = new int[dataFields.length];
		for (int i = 0; i < indexMapping.length; i++) {
			String key = dataFields[i].getColumnKey();
			// This unboxes the column index. A data field whose column key is not among the
			// database columns throws NullPointerException.
			indexMapping[i] = columnNameTable.get( key);
		}
		return indexMapping;
	}

	/**
	 * Builds chart data for "for all records" mode: one series per value field, the categories
	 * remain empty.
	 *
	 * @param dataView     the data view providing group information
	 * @param dataFields   the fields for values or null (for grouped data)
	 * @return the chart data, or null if there is no data
	 * @throws ReportException      if the group data cannot be read
	 */
	public static @Nullable ChartData buildForAllRecords( @Nonnull DataView dataView, @Nonnull DataField[] dataFields ) throws ReportException {
		Engine engine = dataView.getEngine();
		Fields existingFields = engine.getFields();
		Section detailSection = engine.getArea( 1 ).getSection( 0 );

		int length = dataFields.length;
		SummaryField[] summaryFields = new SummaryField[length];
		FieldElement[] dataFieldElements = new FieldElement[length];
		HashSet<String> addedFields = new HashSet<>();
		for (int i = 0; i < dataFields.length; i++) {
			DataField dataField = dataFields[i];
			Field dfField = MessageResources.getField( existingFields, dataField, ChartRendererFactory.CHART_DATA_FIELDS);
			SummaryField field = MessageResources.createSummaryField( existingFields, dfField, dataField.getSummaryOperation(), null, addedFields, ChartRendererFactory.CHART_DATA_FIELDS );
			summaryFields[i] = field;
			FieldElement fieldElement = detailSection.addFieldElement( field , 0, 0, 0, 0 );
			dataFieldElements[i] = fieldElement;
			MessageResources.formatElement(fieldElement, null, dataField );
		}

		ReportDataHandler reportDataHandler = dataView.getDataProvider();
		RowSource rowSource = reportDataHandler.getRowSource();
		int rows = rowSource.getRowCount();
		if (rows == 0) {
			return null;
		}

		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable Double>[] allValues = createLists( length, Double.class );

		@SuppressWarnings( "unchecked" )
		final @Nonnull List<@Nullable String>[] valueLabels = createLists( length, String.class );

		// Only the first row is read. Grand totals are taken from the summaries at that position,
		// giving one value per series and no categories.
		rowSource.setRowPosition( 0 );
		collectRowValues( reportDataHandler, summaryFields, dataFieldElements, allValues, valueLabels );

		if (allNull( allValues )) {
			return null;
		}

		List<@Nonnull String> rowNames = new ArrayList<>();
		return new ChartData( null, rowNames, length, allValues, valueLabels );
	}

	/**
	 * Reads the current row's display and numeric values for every data field and appends
	 * them to the target lists.
	 *
	 * @param reportDataHandler the data handling object
	 * @param summaryFields     the summary fields to read from
	 * @param fieldElements     the corresponding field elements for formatting
	 * @param values            the lists for numeric values [seriesIndex]
	 * @param valueLabels       the lists for text values [seriesIndex]
	 * @throws ReportException if the field value cannot be retrieved
	 */
	private static void collectRowValues(@Nonnull ReportDataHandler reportDataHandler,
	                              @Nonnull SummaryField[] summaryFields,
	                              @Nonnull FieldElement[] fieldElements,
	                              @Nonnull List<@Nullable Double>[] values,
	                              @Nonnull List<@Nullable String>[] valueLabels ) throws ReportException {
		for (int j = 0; j < summaryFields.length; j++) {
			Object value = reportDataHandler.getFieldValueByField( true, summaryFields[j] );
			addRowValue( value, fieldElements[j], values[j], valueLabels[j]);
		}
	}

	/**
	 * Converts a value and appends it to the respective lists.
	 *
	 * @param value             the object value
	 * @param fieldElement      the field to format the value
	 * @param values            the lists for numeric values [seriesIndex]
	 * @param valueLabels       the lists for text values [seriesIndex]
	 */
	private static void addRowValue( @Nullable Object value, @Nonnull FieldElement fieldElement, @Nonnull List<@Nullable Double> values, @Nonnull List<@Nullable String> valueLabels) throws ReportException {
		ChartDataBuilder.parseValue( value, fieldElement, (v, l) -> {
			values.add( v );
			valueLabels.add( l );
		} );
	}

	/**
	 * Parses a value and passes the numeric and the formatted value to the consumer.
	 *
	 * @param value             the object value
	 * @param fieldElement      the field to format the value
	 * @param consumer       the receiver for the numeric and text value
	 */
	private static void parseValue( @Nullable Object value, @Nonnull FieldElement fieldElement,
	                                @Nonnull BiConsumer<@Nullable Double, @Nullable String> consumer ) throws ReportException {
		Double d = null;
		String s = null;
		if (value != null) {
			// The number is parsed from toString. A non-numeric value throws
			// NumberFormatException, and a null value gives null for both the number and the
			// label.
			d = Double.valueOf( value.toString() );
			s = DatabaseUtils.getFormattedValue( fieldElement, value );
		}
		consumer.accept( d, s );
	}

	private static boolean allNull( @Nonnull List<@Nullable Double>[] values ) {
		// True when every series holds only null entries, including when there are zero series.
		return Arrays.stream(values).allMatch( x -> x.stream().noneMatch(Objects::nonNull) );
	}

	/**
	 * Creates an array of {@link List}s for the given type and size.
	 *
	 * @param count     number of lists
	 * @param elementClass the element type
	 * @param <T>          the element type
	 * @return the array of empty {@link List}s
	 */
	private static @Nonnull <T> List<@Nonnull T>[] createLists( int count, Class<T> elementClass ) {
		// The element class only fixes T for the compiler; the lists are plain, untyped
		// ArrayLists.
		return Stream.generate( ArrayList<@Nonnull T>::new ).limit(count).toArray( ArrayList[]::new );
	}
}
