/*
 * Applies an AI tool call's arguments to one ad hoc component as a crosstab, changing only the
 * sections and keys the call supplies. call forwards to updateCrosstab, which notifies the
 * assistant, sets the component type to crosstab, resolves its definition and then edits that
 * definition's property map in place. Column groups, row groups and data fields are stored there
 * as JSON arrays: each one is decoded, merged entry by entry on a case-insensitive column key and
 * written back. The visual options map each key to one or two individual properties.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An AI tool that allows to update all aspects (structural and visual) of a crosstab.
 */
class CrosstabUpdateTool implements AITool, BaseAITool
{

  /**
   * Assistant shared with the other tools; it records calls, switches the component type, resolves
   * definitions and supplies the field options used to resolve column ids.
   */
  @Nonnull
  private final AdHocAiAssistant editor;

  CrosstabUpdateTool( @Nonnull AdHocAiAssistant editor )
  {
    this.editor = editor;
  }

  @Nonnull
  @Override
  public String getName()
  {
    // Name under which the model invokes this tool.
    return "crosstab_update";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    // The model reads this text; updateCrosstab carries out the stated merge by touching only the
    // keys present in the arguments.
    return "Update any structural or visual property of a crosstab. Merge semantics: only provided fields are changed; omitted fields stay as-is. Note that for crosstabs to be functional, they need at minimum one db column for a row or column, and one for cells.";
  }

  /**
   * Schema for the "columns" array: each entry must carry id and may carry asc, timePeriod and
   * format, which are the keys buildGroupData reads; the allowed values come from the enum
   * constants.
   */
  @Nonnull
  private static final ParameterDescription columnsParameter = new ParameterDescription( "columns",
                                                                                               "Add or modify one or more columns. Merge per-column by id.",
                                                                                               ParameterType.objectarray,
                                                                                               List.of( new ParameterDescription( "id",
                                                                                                                                        "Column id (must exist!)",
                                                                                                                                        ParameterType.string ) ),
                                                                                               List.of( new ParameterDescription( "asc",
                                                                                                                                        "Ascending sort order",
                                                                                                                                        ParameterType.bool ),
                                                                                                        new ParameterDescription( "timePeriod",
                                                                                                                                        "Time period for date/time columns",
                                                                                                                                        ParameterType.string,
                                                                                                                                        GroupData.TimePeriod.values() ),
                                                                                                        new ParameterDescription( "format",
                                                                                                                                        "Format for the values",
                                                                                                                                        ParameterType.string,
                                                                                                                                        AbstractFormatableColumn.ValueFormat.values() ) ) );

  /**
   * Same shape as the columns schema, because row entries go through the same buildGroupData
   * merge.
   */
  @Nonnull
  private static final ParameterDescription rowsParameter = new ParameterDescription( "rows",
                                                                                            "Add or modify one or more rows. Merge per-row by id.",
                                                                                            ParameterType.objectarray,
                                                                                            List.of( new ParameterDescription( "id",
                                                                                                                                     "Column id (must exist!)",
                                                                                                                                     ParameterType.string ) ),
                                                                                            List.of( new ParameterDescription( "asc",
                                                                                                                                     "Ascending sort order",
                                                                                                                                     ParameterType.bool ),
                                                                                                     new ParameterDescription( "timePeriod",
                                                                                                                                     "Time period for date/time columns",
                                                                                                                                     ParameterType.string,
                                                                                                                                     GroupData.TimePeriod.values() ),
                                                                                                     new ParameterDescription( "format",
                                                                                                                                     "Format for the values",
                                                                                                                                     ParameterType.string,
                                                                                                                                     AbstractFormatableColumn.ValueFormat.values() ) ) );

  /**
   * The schema offers cells only the six numeric formats, but buildDataField accepts any
   * ValueFormat constant name; the nested summary object, with required sumOp and optional sumNth
   * and sum2nd, is handed to BaseAITool.parseSummary as is.
   */
  @Nonnull
  private static final ParameterDescription cellsParameter = new ParameterDescription( "cells",
                                                                                             "Add or modify one or more cells. Merge per-cell by id.",
                                                                                             ParameterType.objectarray,
                                                                                             List.of( new ParameterDescription( "id",
                                                                                                                                      "Column id for the cell (must exist!)",
                                                                                                                                      ParameterType.string ) ),
                                                                                             List.of( new ParameterDescription( "format",
                                                                                                                                      "Format for numeric values",
                                                                                                                                      ParameterType.string,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_INTEGER,
                                                                                                                                      AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_FRACTIONAL ),
                                                                                                      new ParameterDescription( "summary",
                                                                                                                                      "Summary operation",
                                                                                                                                      ParameterType.object,
                                                                                                                                      List.of( new ParameterDescription( "sumOp",
                                                                                                                                                                               "Summary operation",
                                                                                                                                                                               ParameterType.string,
                                                                                                                                                                               SummaryField.SummaryOperations.values() ) ),
                                                                                                                                      List.of( new ParameterDescription( "sumNth",
                                                                                                                                                                                  "Nth value relevant for some of the summary operations",
                                                                                                                                                                                  ParameterType.integer ),
                                                                                                                                               new ParameterDescription( "sum2nd",
                                                                                                                                                                                  "Second column name relevant for some of the summary operations",
                                                                                                                                                                                  ParameterType.string ) ) ) ) );

  /**
   * Has no required keys; step 4 of updateCrosstab reads each key separately, so any subset can be
   * sent.
   */
  @Nonnull
  private static final ParameterDescription optionsParameter = new ParameterDescription( "options",
                                                                                               "Visual options. Provide only fields to change.",
                                                                                               ParameterType.object,
                                                                                               List.of(),
                                                                                               List.of( new ParameterDescription( "cells_horizontal_alignment",
                                                                                                                                        "Set horizontal alignment for crosstab cells",
                                                                                                                                        ParameterType.bool ),
                                                                                                        new ParameterDescription( "columns_suppress_if_empty",
                                                                                                                                        "Suppress columns if empty",
                                                                                                                                        ParameterType.bool ),
                                                                                                        new ParameterDescription( "column_grand_totals",
                                                                                                                                        "Defines the placement of the row showing the column grand totals. This is a row",
                                                                                                                                        ParameterType.string,
                                                                                                                                        "top",
                                                                                                                                        "bottom",
                                                                                                                                        "suppress" ),
                                                                                                        new ParameterDescription( "rows_suppress_if_empty",
                                                                                                                                        "Suppress rows if empty",
                                                                                                                                        ParameterType.bool ),
                                                                                                        new ParameterDescription( "row_grand_totals",
                                                                                                                                        "Defines the placement of the column showing the row grand totals. This is a column",
                                                                                                                                        ParameterType.string,
                                                                                                                                        "left",
                                                                                                                                        "right",
                                                                                                                                        "suppress" ) ) );

  @Nonnull
  @Override
  public List<ParameterDescription> getRequiredParameters()
  {
    // Only the shared ref parameter is required; when every optional section is left out, the
    // update changes no crosstab properties, though the type switch and the notification still
    // happen.
    return List.of( refParameter );
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getOptionalParameters()
  {
    // Each of these four maps to one numbered step in updateCrosstab.
    return List.of( columnsParameter, rowsParameter, cellsParameter, optionsParameter );
  }

  @Nullable
  public String updateCrosstab( @Nonnull Map<String, Object> args ) throws AIToolException
  {
    // The assistant is notified before anything changes, so it sees the call even when a later
    // step throws.
    editor.onToolCall( this, args );

    String ref = (String)args.get( "ref" );
    // The type is set before the definition is resolved, so the property keys below apply to the
    // component as a crosstab.
    editor.changeComponentType( ref, "crosstab" );
    AdHocDefinition def = editor.resolveComponent( ref );
    // This map is edited in place: every put and remove below is the tool's effect, and the method
    // returns nothing to show for it.
    Map<RendererPropertyKey<?>, String> props = def.getProperties();

    // One encoder serializes all three merged lists.
    Json json = new Json();

    // 1. Columns (merge per column)
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> columnsArg = (List<Map<String, Object>>)args.get( "columns" );
    // An absent section leaves the stored column groups untouched; an empty list still rewrites
    // the property with the groups as they were parsed.
    if( columnsArg != null )
    {
      // Stored JSON that is missing or cannot be parsed gives an empty list, so the written result
      // then holds only the entries of this call.
      List<GroupData> groups = parseGroupDataList( props, CrosstabRendererFactory.columnGroups );
      for( Map<String, Object> cMap : columnsArg )
      {
        String id = (String)cMap.get( "id" );
        // Entries without an id are skipped without an error.
        if( id == null )
          continue;

        // Resolving first makes the lookup ignore case; for example an id "revenue" matches a
        // stored group keyed "Revenue".
        String colKey = resolveColumnKey( def, id );
        GroupData existing = findGroupData( groups, colKey );
        // buildGroupData returns null only when id is missing, which was ruled out above, so
        // merged is non-null here.
        GroupData merged = buildGroupData( def, existing, cMap );
        if( merged != null )
        {
          // A replaced group keeps its list position; a new column key is appended at the end.
          if( existing != null )
            groups.set( groups.indexOf( existing ), merged );
          else
            groups.add( merged );
        }
      }
      // The whole list is written back, including groups the call did not mention.
      props.put( CrosstabRendererFactory.columnGroups, json.toJson( groups ) );
    }

    // 2. Rows (merge per row)
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rowsArg = (List<Map<String, Object>>)args.get( "rows" );
    // Same merge as for columns, applied to the row groups property.
    if( rowsArg != null )
    {
      List<GroupData> groups = parseGroupDataList( props, CrosstabRendererFactory.rowGroups );
      for( Map<String, Object> cMap : rowsArg )
      {
        String id = (String)cMap.get( "id" );
        if( id == null )
          continue;

        String colKey = resolveColumnKey( def, id );
        GroupData existing = findGroupData( groups, colKey );
        GroupData merged = buildGroupData( def, existing, cMap );
        if( merged != null )
        {
          if( existing != null )
            groups.set( groups.indexOf( existing ), merged );
          else
            groups.add( merged );
        }
      }
      // Writes every row group back, mentioned or not.
      props.put( CrosstabRendererFactory.rowGroups, json.toJson( groups ) );
    }

    // 3. Cells (merge per cell / DataField)
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> cellsArg = (List<Map<String, Object>>)args.get( "cells" );
    if( cellsArg != null )
    {
      // Despite its name this list holds the crosstab's data fields, that is its cells.
      List<DataField> groups = parseDataFieldList( props, CrosstabRendererFactory.dataFields );
      for( Map<String, Object> cMap : cellsArg )
      {
        String id = (String)cMap.get( "id" );
        if( id == null )
          continue;

        String colKey = resolveColumnKey( def, id );
        DataField existing = findDataField( groups, colKey );
        // As with groups, a non-null id guarantees a non-null result; summary and format are
        // merged inside buildDataField.
        DataField merged = buildDataField( def, existing, cMap );
        if( merged != null )
        {
          if( existing != null )
            groups.set( groups.indexOf( existing ), merged );
          else
            groups.add( merged );
        }
      }
      // Writes every cell back, mentioned or not.
      props.put( CrosstabRendererFactory.dataFields, json.toJson( groups ) );
    }

    // 4. Options
    @SuppressWarnings("unchecked")
    Map<String, Object> options = (Map<String, Object>)args.get( "options" );
    // Each option is applied only if its key is present, which gives the per-key merge the options
    // schema promises.
    if( options != null )
    {
      Object cellsHorizontalAlignmentOption = options.get( "cells_horizontal_alignment" );
      if( cellsHorizontalAlignmentOption != null )
      {
        // A value parseBoolean cannot read yields null, and the property is then left as it was.
        Boolean cellsHorizontalAlignment = BaseAITool.parseBoolean( cellsHorizontalAlignmentOption );
        if( cellsHorizontalAlignment != null )
          props.put( CrosstabRendererFactory.cellsHorizontalAlignment, cellsHorizontalAlignment.toString() );
      }

      Object columnsSuppressIfEmptyOption = options.get( "columns_suppress_if_empty" );
      if( columnsSuppressIfEmptyOption != null )
      {
        Boolean columnsSuppressIfEmpty = BaseAITool.parseBoolean( columnsSuppressIfEmptyOption );
        if( columnsSuppressIfEmpty != null )
          props.put( CrosstabRendererFactory.columnsSuppressIfEmpty, columnsSuppressIfEmpty.toString() );
      }

      Object rowsSuppressIfEmptyOption = options.get( "rows_suppress_if_empty" );
      if( rowsSuppressIfEmptyOption != null )
      {
        Boolean rowsSuppressIfEmpty = BaseAITool.parseBoolean( rowsSuppressIfEmptyOption );
        if( rowsSuppressIfEmpty != null )
          props.put( CrosstabRendererFactory.rowsSuppressIfEmpty, rowsSuppressIfEmpty.toString() );
      }

      Object columnGrandTotalsOption = options.get( "column_grand_totals" );
      if( columnGrandTotalsOption != null )
      {
        // toString lets non-string values be compared as text; matching is case-sensitive, and any
        // unlisted value falls to default and changes nothing.
        String columnGrandTotals = columnGrandTotalsOption.toString();
        switch( columnGrandTotals )
        {
          case "suppress":
            // Suppressing only sets the flag and leaves the top or bottom placement as it was.
            props.put( CrosstabRendererFactory.columnsSuppressGrandTotal, "true" );
            break;
          case "top":
            // Choosing a placement clears any suppression first, so the totals row shows again at
            // the chosen edge.
            props.remove( CrosstabRendererFactory.columnsSuppressGrandTotal );
            props.put( CrosstabRendererFactory.columnsShowTotalsOnTop, "true" );
            break;
          case "bottom":
            props.remove( CrosstabRendererFactory.columnsSuppressGrandTotal );
            props.put( CrosstabRendererFactory.columnsShowTotalsOnTop, "false" );
            break;
          default:
            break;
        }
      }

      Object rowGrandTotalsOption = options.get( "row_grand_totals" );
      if( rowGrandTotalsOption != null )
      {
        String rowGrandTotals = rowGrandTotalsOption.toString();
        // Same scheme as for column totals: left and right map to rowsShowTotalsOnTop true and
        // false.
        switch( rowGrandTotals )
        {
          case "suppress":
            props.put( CrosstabRendererFactory.rowsSuppressGrandTotal, "true" );
            break;
          case "left":
            props.remove( CrosstabRendererFactory.rowsSuppressGrandTotal );
            props.put( CrosstabRendererFactory.rowsShowTotalsOnTop, "true" );
            break;
          case "right":
            props.remove( CrosstabRendererFactory.rowsSuppressGrandTotal );
            props.put( CrosstabRendererFactory.rowsShowTotalsOnTop, "false" );
            break;
          default:
            break;
        }
      }
    }

    // A successful update returns no message text.
    return null;
  }

  /**
   * Decodes the JSON array stored under key into GroupData objects; a missing value or any
   * decoding exception gives a new empty ArrayList, so the caller always gets a list it can set
   * into and add to.
   */
  @Nonnull
  private List<GroupData> parseGroupDataList( @Nonnull Map<RendererPropertyKey<?>, String> props,
                                                @Nonnull RendererPropertyKey<GroupData[]> key )
  {
    String json = props.get( key );
    if( json == null )
      return new ArrayList<>();
    try
    {
      // List.class plus the type-argument array tells the decoder what type each element has.
      List<GroupData> list = new Json().fromJson( json, List.class, new Type[]{ GroupData.class } );
      return list != null ? list : new ArrayList<>();
    }
    catch( Exception e )
    {
      return new ArrayList<>();
    }
  }

  /**
   * Same as parseGroupDataList, but the elements are decoded as DataField.
   */
  @Nonnull
  private List<DataField> parseDataFieldList( @Nonnull Map<RendererPropertyKey<?>, String> props,
                                                @Nonnull RendererPropertyKey<DataField[]> key )
  {
    String json = props.get( key );
    if( json == null )
      return new ArrayList<>();
    try
    {
      List<DataField> list = new Json().fromJson( json, List.class, new Type[]{ DataField.class } );
      return list != null ? list : new ArrayList<>();
    }
    catch( Exception e )
    {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the first group whose column key equals columnKey ignoring case, skipping groups with
   * a null key; null when none matches.
   */
  @Nullable
  private GroupData findGroupData( @Nonnull List<GroupData> groups, @Nonnull String columnKey )
  {
    for( GroupData g : groups )
    {
      String gKey = g.getColumnKey();
      if( gKey != null && gKey.equalsIgnoreCase( columnKey ) )
        return g;
    }
    return null;
  }

  /**
   * Case-insensitive first match, as in findGroupData, over data fields.
   */
  @Nullable
  private DataField findDataField( @Nonnull List<DataField> fields, @Nonnull String columnKey )
  {
    for( DataField f : fields )
    {
      String fKey = f.getColumnKey();
      if( fKey != null && fKey.equalsIgnoreCase( columnKey ) )
        return f;
    }
    return null;
  }

  /**
   * Maps an id to the spelling the assistant offers for this definition; for example "ORDERDATE"
   * returns the option value "OrderDate". An id that matches no option is returned as given.
   */
  @Nonnull
  private String resolveColumnKey( @Nonnull AdHocDefinition def, @Nonnull String columnId )
  {
    for( SelectOption option : editor.getFieldOptions( def ) )
    {
      String value = option.getValue();
      if( value != null && value.equalsIgnoreCase( columnId ) )
        return value;
    }
    return columnId;
  }

  /**
   * Builds a replacement group in which each attribute comes from the call if given, else from the
   * existing group, else from a default: ascending, no time period, unformatted.
   */
  @Nullable
  private GroupData buildGroupData( @Nonnull AdHocDefinition def, @Nullable GroupData existing,
                                      @Nonnull Map<String, Object> cMap )
  {
    String columnId = (String)cMap.get( "id" );
    if( columnId == null )
      return null;

    String columnKey = resolveColumnKey( def, columnId );

    // true maps to ascending and false to descending; a missing or unreadable value falls through
    // to the existing order or to ascending.
    Boolean asc = BaseAITool.parseBoolean( cMap.get( "asc" ) );
    SortOrder sortOrder;
    if( asc != null )
    {
      sortOrder = asc ? SortOrder.ASCENDING : SortOrder.DESCENDING;
    }
    else if( existing != null )
    {
      sortOrder = existing.getSortOrder();
    }
    else
    {
      sortOrder = SortOrder.ASCENDING;
    }

    // New groups have no time period unless one is given.
    GroupData.TimePeriod timePeriod = null;
    Object timePeriodObj = cMap.get( "timePeriod" );
    if( timePeriodObj != null )
    {
      try
      {
        // valueOf needs the exact constant name; a wrong name or a non-string value is caught and
        // leaves timePeriod null, even when an existing group had one.
        timePeriod = GroupData.TimePeriod.valueOf( (String)timePeriodObj );
      }
      catch( Exception ignored )
      {
      }
    }
    else if( existing != null )
    {
      timePeriod = existing.getTimePeriod();
    }

    AbstractFormatableColumn.ValueFormat valueFormat;
    Object formatObj = cMap.get( "format" );
    if( formatObj != null )
    {
      try
      {
        // Exact constant names only, for example "NUMBER_FORMAT_CURRENCY"; valueOf ignores no
        // case.
        valueFormat = AbstractFormatableColumn.ValueFormat.valueOf( (String)formatObj );
      }
      catch( Exception e )
      {
        // Unlike timePeriod, an invalid format keeps the existing format, or falls back to
        // UNFORMATTED for a new group.
        valueFormat = existing != null ? existing.getValueFormat() : AbstractFormatableColumn.ValueFormat.UNFORMATTED;
      }
    }
    else if( existing != null )
    {
      valueFormat = existing.getValueFormat();
    }
    else
    {
      valueFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
    }

    // A new object is always returned and existing is never changed; the caller swaps it into the
    // list.
    return new GroupData( columnKey, sortOrder, timePeriod, valueFormat );
  }

  /**
   * Builds a replacement cell with the same precedence for format and summary: call value, else
   * existing value, else default.
   */
  @Nullable
  private DataField buildDataField( @Nonnull AdHocDefinition def, @Nullable DataField existing,
                                      @Nonnull Map<String, Object> cMap )
  {
    String columnId = (String)cMap.get( "id" );
    if( columnId == null )
      return null;

    String columnKey = resolveColumnKey( def, columnId );

    AbstractFormatableColumn.ValueFormat valueFormat;
    Object formatObj = cMap.get( "format" );
    if( formatObj != null )
    {
      try
      {
        valueFormat = AbstractFormatableColumn.ValueFormat.valueOf( (String)formatObj );
      }
      catch( Exception e )
      {
        valueFormat = existing != null ? existing.getValueFormat() : AbstractFormatableColumn.ValueFormat.UNFORMATTED;
      }
    }
    else if( existing != null )
    {
      valueFormat = existing.getValueFormat();
    }
    else
    {
      valueFormat = AbstractFormatableColumn.ValueFormat.UNFORMATTED;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> summaryArg = (Map<String, Object>)cMap.get( "summary" );
    SummaryOperation summaryOp;
    if( summaryArg != null )
    {
      // If parseSummary yields null, the existing cell's operation is kept.
      summaryOp = BaseAITool.parseSummary( summaryArg );
      if( summaryOp == null && existing != null )
        summaryOp = existing.getSummaryOperation();
    }
    else if( existing != null )
    {
      summaryOp = existing.getSummaryOperation();
    }
    else
    {
      summaryOp = null;
    }
    // A new cell without a usable summary, or an existing one holding none, gets the fixed default
    // operation built here.
    if( summaryOp == null )
      summaryOp = new SummaryOperation( 6, 0, null );

    return new DataField( columnKey, summaryOp, valueFormat );
  }

  @Nullable
  @Override
  public Object call( @Nonnull Map parameters ) throws AIToolException
  {
    // The raw parameter map goes straight to updateCrosstab, which casts each value to the type it
    // expects.
    return updateCrosstab( parameters );
  }

}
