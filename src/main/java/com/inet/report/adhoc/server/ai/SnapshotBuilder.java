/*
 * Renders a report as a Markdown text snapshot for an AI assistant. The snapshot has a YAML block
 * with theme, layout, orientation, pages and each component's datasource, details and filters.
 * JSON lists of the available datasources, tables and columns follow it, and an error section is
 * put at the top when there are errors. Each object passed to appendReference gets a short id
 * "eN", recorded in caller-supplied maps with its owner and, for some, its renderer property key,
 * so later tool calls can resolve the id back to the live object. buildSnapshot drives everything:
 * it resets state, collects datasources before walking pages and definitions, then tries to build
 * the report engine, leaving the error text and missing-source flag in fields for the getters.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.report.SummaryField;
import com.inet.report.adhoc.server.AdHocEngines;
import com.inet.report.adhoc.server.api.ApiValidators;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.renderer.chart.ChartRenderer;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.report.adhoc.webgui.handler.SourceOptionsHandler;
import com.inet.report.adhoc.webgui.handler.PropertySourceTablesMethod;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.report.adhoc.webgui.handler.data.SourceSelectOption;

import jakarta.servlet.http.HttpSession;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects all {@link AdHocDefinition} and related options in a report to provide context for AI tool.
 *
 */
class SnapshotBuilder
{

  /**
   * Supplies the field options for each definition and the time zone used to turn stored date
   * filter values into readable text.
   */
  @Nonnull
  private AdHocAiAssistant context;

  @Nonnull
  private final AdHocReport report;

  @Nonnull
  private final HttpSession session;

  /**
   * Shared with the caller; maps each referenced object to the object that holds it: the report
   * for a page, the page for a component, a list for its elements. Identity keys keep two equal
   * but distinct entries, such as identical filter rows, apart.
   */
  private final IdentityHashMap<Object, Object> referenceOwners;

  /**
   * Shared with the caller; maps ids "e1", "e2", ... to the referenced objects. Its size decides
   * the next id, so it is cleared at the start of every snapshot.
   */
  private final HashMap<String, Object> references;

  /**
   * Shared with the caller and keyed by identity; holds the definition property key for objects
   * stored directly in a definition property, such as a table's column list or a chart category.
   */
  private final IdentityHashMap<Object, RendererPropertyKey<?>> referenceKeys;

  /**
   * Shared with the caller; collectDatasources fills it with datasource label to option value, and
   * appendDefinition searches its values to swap a stored id for the label.
   */
  @Nonnull
  private final HashMap<String, String> datasourceIds;

  /**
   * Column lists keyed by datasource name or "name-table". The TreeMap makes the output sections
   * appear in sorted key order, and a later component with the same key replaces the earlier list.
   */
  private final Map<@Nonnull String, @Nonnull List<Map>> columnsByDatasource = new TreeMap<>();

  /**
   * Table labels per datasource name, sorted by key; a later component using the same datasource
   * replaces the list.
   */
  private final Map<@Nonnull String, @Nonnull List<String>> tablesByDatasource = new TreeMap<>();

  /**
   * Set when a component has no datasource name or fails validation with the key "source"; reset
   * by each buildSnapshot call.
   */
  private boolean missingDatasource;

  /**
   * Error text of the last snapshot, or null when validation and the engine build both passed.
   */
  private String errorMessage;

  /**
   * @param context the AI assistant context
   * @param report the report with the snapshot data
   * @param session the http session
   * @param referenceOwners receives the owner of each referenced object
   * @param references receives the referenced objects by their reference id
   * @param referenceKeys receives the renderer property key of referenced objects
   * @param datasourceIds datasource ids used to identify the datasource from the datasource name
   */
  SnapshotBuilder( @Nonnull AdHocAiAssistant context,
                   @Nonnull AdHocReport report,
                   @Nonnull HttpSession session,
                   @Nonnull IdentityHashMap<Object, Object> referenceOwners,
                   @Nonnull HashMap<String, Object> references,
                   @Nonnull IdentityHashMap<Object, RendererPropertyKey<?>> referenceKeys,
                   @Nonnull HashMap<String, String> datasourceIds )
  {
    // The maps are stored as given, so the caller sees every id, owner and key the builder
    // records.
    this.context = context;
    this.report = report;
    this.session = session;
    this.referenceOwners = referenceOwners;
    this.references = references;
    this.referenceKeys = referenceKeys;
    this.datasourceIds = datasourceIds;
  }

  /**
   * @return the report snapshot
   */
  @Nonnull
  String buildSnapshot()
  {
    // Clearing references restarts numbering at "e1", because appendReference derives each id from
    // the map size.
    this.references.clear();
    this.referenceOwners.clear();
    this.columnsByDatasource.clear();
    this.tablesByDatasource.clear();
    this.missingDatasource = false;

    // Errors are gathered apart from the snapshot so they can be placed before it once everything
    // has been checked.
    StringBuilder out = new StringBuilder();
    StringBuilder error = new StringBuilder();

    out.append("\n\n# Snapshot of the report"); //$NON-NLS-1$

    // Describe block
    out.append("\n```yaml"); //$NON-NLS-1$

    // appendLine writes "- theme: value" at top level; a null value becomes an empty string after
    // the colon.
    appendLine( out, "", "theme", report.getTheme() ); //$NON-NLS-1$ //$NON-NLS-2$
    String layout = report.getLayout();
    // The stored layout key is translated through ChangeLayoutTool.LAYOUTS before output.
    appendLine( out, "", "layout", ChangeLayoutTool.LAYOUTS.get( layout ) ); //$NON-NLS-1$ //$NON-NLS-2$
    appendLine( out, "", "landscape", Boolean.toString( report.isLandscape() ) ); //$NON-NLS-1$ //$NON-NLS-2$

    // Datasources must be collected before any component is written, because appendDefinition
    // reads datasourceIds to replace stored ids with labels.
    var datasourceOptions = collectDatasources( session );

    List<AdHocReportPage> pages = report.getPages();
    for( AdHocReportPage page : pages )
    {
      // Each page gets a reference owned by the report, giving lines like "- page [ref=e1]" with
      // its components indented two spaces beneath.
      appendReference( out, "", "page", report, page, null ); //$NON-NLS-1$//$NON-NLS-2$
      for( AdHocDefinition definition : page.getDefinitions() )
      {
        appendDefinition( out, error, page, definition );
      }
    }

    out.append("\n```");

    // The table and column sections come after the YAML block because their maps are only complete
    // once every component has been walked.
    Json json = new Json();
    out.append( "\n\n# List of datasources" ); //$NON-NLS-1$
    out.append( "\n```json\n" ); //$NON-NLS-1$
    out.append( json.toJson( datasourceOptions ) );
    out.append( "\n```" ); //$NON-NLS-1$

    for( var entry : tablesByDatasource.entrySet() )
    {
      out.append( "\n\n# List of tables for datasource `" ).append( entry.getKey() ).append("`"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      out.append( "\n```json\n" ); //$NON-NLS-1$
      out.append( json.toJson( entry.getValue() ) );
      out.append( "\n```" ); //$NON-NLS-1$
    }
    for( var entry : columnsByDatasource.entrySet() )
    {
      out.append( "\n\n# List of columns for `" ).append( entry.getKey() ).append("`"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      out.append( "\n```json\n" ); //$NON-NLS-1$
      out.append( json.toJson( entry.getValue() ) );
      out.append( "\n```" ); //$NON-NLS-1$
    }


    // Check if the report can be build
    if( error.isEmpty() )
    {
      // Force English locale, so the exception error message is in english
      try( Scope ls = ClientLocale.scope( Locale.ENGLISH ) )
      {
        // The engine is built for "pdf" only when no component failed validation, and its result
        // is thrown away. Only the outcome matters: the message of any Throwable becomes one more
        // error line.
        AdHocEngines.buildEngine( report, "pdf" ); //$NON-NLS-1$
      }
      catch( Throwable e )
      {
        error.append( "\n- " ).append( e.getMessage() );//$NON-NLS-1$
      }
    }

    // An empty error buffer resets errorMessage, so a report that now builds clears the text from
    // the previous snapshot.
    if( error.isEmpty() )
    {
      this.errorMessage = null;
    }
    else
    {
      this.errorMessage = error.toString();
      // The error section goes to position 0 so the model reads the current errors first, for
      // example "# Current Error in report" followed by "- message [ref=e2]" lines and then the
      // snapshot.
      out.insert( 0, "\n\n# Current Error in report" + error ); //$NON-NLS-1$
    }
    return out.toString();
  }

  @Nullable
  String getErrorMessage()
  {
    // Error text of the last buildSnapshot call; null before the first call or when the report
    // built without errors.
    return errorMessage;
  }

  /**
   * @return true if last call to {@link #buildSnapshot()} found a report where at least one source is missing
   */
  boolean getMissingDatasource()
  {
    // Reset at the start of each buildSnapshot call, so it only reflects the latest snapshot.
    return missingDatasource;
  }

  /**
   * Turns the session's selectable sources into JSON-ready maps and records label to value in
   * datasourceIds. Header options are skipped, and for duplicate labels only the first is kept.
   * "needTable" is added only when the value starts with "datasource" or "uploadedfilewithtables",
   * and "description" only when it is not empty. For example, an option labelled "Sales" whose
   * value starts with "datasource" yields {"datasource":"Sales","needTable":true}.
   */
  private @Nonnull List<Map> collectDatasources( @Nonnull HttpSession session )
  {
    // get all datasource options
    List<SelectOption> datasourceOptions = SourceOptionsHandler.collectSourceOptions( null, false, session );
    // A local map detects duplicate labels within this call; it is merged into datasourceIds only
    // at the end.
    HashMap<String, String> ids = new HashMap<>();
    ArrayList<Map> sources = new ArrayList<>();
    for( SelectOption datasourceOption : datasourceOptions )
    {
      if( datasourceOption.isHeader() )
        continue;
      String value = datasourceOption.getValue();
      String label = datasourceOption.getLabel();
      if( ids.containsKey( label ) )
        continue; // there are two datasources with same name -> skip the second one
      boolean tableIsNeeded = value.startsWith( "datasource" ) || value.startsWith( "uploadedfilewithtables" ); //$NON-NLS-1$ //$NON-NLS-2$
      String description = datasourceOption instanceof SourceSelectOption ? ( (SourceSelectOption)datasourceOption ).getDescription() : null;
      HashMap<String, Object> entry = new HashMap<>();
      entry.put( "datasource", label );
      if( tableIsNeeded )
        entry.put( "needTable", true ); // no entry here means "not needed"
      if( !StringFunctions.isEmpty( description ) )
        entry.put( "description", description );

      ids.put( label, value );
      sources.add( entry );
    }
    // putAll adds or overwrites labels but keeps entries from earlier calls that are no longer
    // offered.
    datasourceIds.putAll( ids );
    return sources;
  }

  /**
   * Writes one component: a reference owned by the page, its type, datasource and table,
   * type-specific details, and the filter tree. It then validates the component, adding any error
   * with the component's ref, and records the tables and columns of its source for the later JSON
   * sections.
   */
  private void appendDefinition( @Nonnull StringBuilder out, @Nonnull StringBuilder error, @Nonnull AdHocReportPage page, @Nonnull AdHocDefinition definition )
  {
    String ref = appendReference( out, "  ", "component", page, definition, null ); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
    // Component lines sit at two spaces and their detail lines at four, so the YAML nesting shows
    // which component owns what.
    String indentDetail = "    ";

    Json json = new Json();
    String type = definition.getExtensionName();
    appendLine( out, indentDetail, "type", type ); //$NON-NLS-1$
    Map<RendererPropertyKey<?>, String> properties = definition.getProperties();

    // Datasource
    String rawdata = properties.get( AdHocRendererFactory.DATA_DEFINITION );
    String lookupDatasourcePattern = null;
    String datasourceName = null;
    String table = null;
    boolean needTable = false;
    if( rawdata != null )
    {
      // The data definition is stored as JSON, and its extension name decides where the source
      // name lives. "datasource" stores a name plus table, "template" a template name, and the
      // uploaded-file kinds a file id plus table. Any other extension leaves the name null.
      DataViewDefinition dataViewDefinition = json.fromJson( rawdata, DataViewDefinition.class, Json.NULL_MAP );
      Map<DataViewPropertyKey<?>, String> dvProps = dataViewDefinition.getProperties();
      switch( dataViewDefinition.getExtensionName() )
      {
        case "datasource": //$NON-NLS-1$
          datasourceName = dvProps.get( DataSourceDataView.dataSourceNameKey );
          table = dvProps.get( DataSourceDataView.dataSourceTableKey );
          needTable = true;
          break;

        case "template": //$NON-NLS-1$
          datasourceName = dvProps.get( TemplateDataView.NAME_KEY );
          break;
        case "uploadedfilewithtables": //$NON-NLS-1$
          // Only the tables variant needs a table; it falls through to share the uploaded-file
          // keys.
          needTable = true;
          //$FALL-THROUGH$
        case "uploadedfile": //$NON-NLS-1$
          datasourceName = dvProps.get( UploadedFileDataView.uploadedFileIdKey );
          table = dvProps.get( UploadedFileDataView.uploadedTableNameKey );
          break;

        default:
          break;
      }
      // The lookup pattern is the extension name plus ":" plus the stored name, for example
      // "template:Orders". It is compared against datasourceIds values and passed to listTables.
      lookupDatasourcePattern = dataViewDefinition.getExtensionName() + ":" + datasourceName;
    }
    if( datasourceName != null )
    {
      // Reverse lookup over the values: the first label whose value equals the pattern replaces
      // the stored id. If none matches, the stored id is shown as it is.
      for( var entry : datasourceIds.entrySet() )
      {
        if( entry.getValue().equals( lookupDatasourcePattern ) )
        {
          datasourceName = entry.getKey(); // replace id with name
          break;
        }
      }
    }
    // Produces for example "- datasource: Sales  [needTable=true]". With no name the value is
    // empty and the component counts as missing its source.
    appendLine( out, indentDetail, "datasource", (datasourceName != null) ? (datasourceName + "  [needTable=" + needTable + "]") : null ); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
    if( datasourceName == null )
      missingDatasource = true;
    // The table line is written only for table-based sources; its value is empty when no table is
    // stored.
    if( needTable )
      appendLine( out, indentDetail, "table", table ); //$NON-NLS-1$ //$NON-NLS-2$

    // Details
    switch( type )
    {
      // Detail sections exist only for table, crosstab and chart components; other types get none.
      case "table": //$NON-NLS-1$//
        appendTableDetails( out, definition );
        break;
      case "crosstab": //$NON-NLS-1$//
        appendCrosstabDetails( out, definition );
        break;
      case "chart": //$NON-NLS-1$//
        appendChartDetails( out, definition );
        break;
      default:
        break;
    }

    //
    // Options (Field Tree)
    //

    List<SelectOption> fieldOptions = context.getFieldOptions( definition );

    // Filter
    String rawFilterData = properties.get( AdHocRendererFactory.FILTER_DEFINITION );
    // A missing filter property becomes an empty DataFilter, so the "filter" and "or conditions"
    // lines and their refs still appear and can be edited.
    DataFilter dataFilter = rawFilterData == null ? new DataFilter( new ArrayList<>() ) : json.fromJson( rawFilterData, DataFilter.class, Json.NULL_MAP );
    // The filter is owned by the definition under FILTER_DEFINITION. Beneath it is the list
    // labelled "or conditions", holding the lists labelled "and conditions", each holding single
    // filter entries at six more spaces.
    appendReference( out, indentDetail, "filter", definition, dataFilter, AdHocRendererFactory.FILTER_DEFINITION ); //$NON-NLS-1$
    String indentFilter = indentDetail + "      "; //$NON-NLS-1$

    List<List<DataFilter.DataFilterEntry>> filterLists = dataFilter.getFilterLists();
    appendReference( out, indentDetail + "  ", "or conditions", dataFilter, filterLists, null ); //$NON-NLS-1$//$NON-NLS-2$
    for( List<DataFilter.DataFilterEntry> filterList : filterLists )
    {
      appendReference( out, indentDetail + "    ", "and conditions", filterLists, filterList, null ); //$NON-NLS-1$//$NON-NLS-2$
      for( DataFilter.DataFilterEntry dataFilterEntry : filterList )
      {
        String columnKey = dataFilterEntry.getColumnKey();
        String value = dataFilterEntry.getValue();
        String secondValue = dataFilterEntry.getSecondValue();

        // convert date values to readable text
        for( SelectOption option : fieldOptions )
        {
          // Every field option is checked against the entry's column key; the loop does not stop
          // at the first match.
          if( !columnKey.equals( option.getValue() ) )
            continue;
          if( option instanceof ColumnSelectOption )
          {
            int dataType = ( (ColumnSelectOption)option ).getDataType();
            switch( dataType )
            {
              // For columns typed date or datetime, the stored values are read as epoch
              // milliseconds and written as ISO local date-time in the assistant's time zone; "0"
              // in UTC becomes "1970-01-01T00:00:00". A value that does not parse, including a
              // null second value, is left unchanged because the exception is swallowed.
              case 9: // date
              case 15: // datetime
                ZoneId timeZone = context.timeZone.toZoneId();
                try
                {
                  value = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( Instant.ofEpochMilli( Long.parseLong( value ) ).atZone( timeZone ) );
                }
                catch( Throwable e )
                {
                  // ignore errors here
                }
                try
                {
                  secondValue = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( Instant.ofEpochMilli( Long.parseLong( secondValue ) ).atZone( timeZone ) );
                }
                catch( Throwable e )
                {
                  // ignore errors here
                }
                break;

              default:
                break;
            }
          }
        }

        // The line is "column operation value", plus " and secondValue" when there is one. Column
        // "Amount" with values 10 and 20 gives "Amount <operation> 10 and 20".
        String filterText = columnKey + " " + dataFilterEntry.getOperation() + " " + value; //$NON-NLS-1$//$NON-NLS-2$
        if( secondValue != null )
          filterText += " and " + secondValue; //$NON-NLS-1$
        appendReference( out, indentFilter, filterText, filterList, dataFilterEntry, null );
      }
    }

    // When set, this flag stops the column list from being built for a source that validation
    // reports as unavailable.
    boolean datasourceNotAvailable = false;
    // check the definition for errors
    try( Scope ls = ClientLocale.scope( Locale.ENGLISH ) )
    {
      // Validation runs under the English locale so the messages are in English. Only
      // ValidationException is caught here, and its message is tagged with the component's ref so
      // the model can see which component failed.
      ApiValidators.DEFINITION_VALIDATOR.validate( definition );
    }
    catch( ValidationException e )
    {
      error.append( "\n- " ).append( e.getMessage() ).append( " [ref=" ).append( ref ).append( "]" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      String key = e.getKey();
      if( key != null )
      {
        switch( key )
        {
          case "source":
            datasourceNotAvailable = true;
            missingDatasource = true;
            break;
          default:
            break;
        }
      }
    }

    // tables
    if( needTable && lookupDatasourcePattern != null && datasourceName != null )
    {
      // collected tables
      ArrayList<String> tables = new ArrayList<>();
      // Tables are listed only for table-based sources with a known name. Header options are
      // skipped, and the labels are stored under the display name rather than the id.
      List<SelectOption> options = PropertySourceTablesMethod.listTables( lookupDatasourcePattern, null );
      for( SelectOption option : options )
      {
        if( option.isHeader() )
          continue;
        tables.add( option.getLabel() );
      }
      tablesByDatasource.put( datasourceName, tables );
    }

    // columns per datasource/table, only if datasource is available
    if( !datasourceNotAvailable && lookupDatasourcePattern != null )
    {
      // Only ColumnSelectOption entries become columns. Their numeric data type is mapped to a
      // name, and any code not listed falls to "string" through the default shared with case 11.
      List<Map> validColumn = new ArrayList<>();
      for( SelectOption fieldOption : fieldOptions )
      {
        if( !( fieldOption instanceof ColumnSelectOption ) )
          continue;
        String dataTypeName;
        int dataType = ( (ColumnSelectOption)fieldOption ).getDataType();
        switch( dataType )
        {
          case 6:
            dataTypeName = "number"; //$NON-NLS-1$
            break;
          case 7:
            dataTypeName = "currency"; //$NON-NLS-1$
            break;
          case 8:
            dataTypeName = "boolean"; //$NON-NLS-1$
            break;
          case 9:
            dataTypeName = "date"; //$NON-NLS-1$
            break;
          case 15:
            dataTypeName = "datetime"; //$NON-NLS-1$
            break;
          case 10:
            dataTypeName = "time"; //$NON-NLS-1$
            break;
          case 14:
            dataTypeName = "image"; //$NON-NLS-1$
            break;
          default:
          case 11:
            dataTypeName = "string"; //$NON-NLS-1$
            break;
        }
        // Map.of rejects null values, so every column option needs a non-null value and label
        // here.
        Map columnEntry = Map.of(
            "id", fieldOption.getValue(),
            "label", fieldOption.getLabel(),
            "type", dataTypeName );
        validColumn.add( columnEntry );
      }

      if( !validColumn.isEmpty() )
      {
        // provide the list of columns per datasource
        String columnKey = table == null ? datasourceName : datasourceName + "-" + table; //$NON-NLS-1$
        if( columnKey != null )
          columnsByDatasource.put( columnKey, validColumn );
      }
    }

  }

  /**
   * Writes a table component's grouping, columns and sortings. Each list is read from its JSON
   * property, with a missing property giving an empty list, and referenced as owned by the
   * definition under its property key. Each element is then referenced as owned by its list, at
   * six spaces.
   */
  private void appendTableDetails( @Nonnull StringBuilder out, @Nonnull AdHocDefinition definition )
  {
    Map<RendererPropertyKey<?>, String> p = definition.getProperties();
    String indent2 = "    "; //$NON-NLS-1$
    String indent3 = "      "; //$NON-NLS-1$
    Json json = new Json();

    // Groups
    String rawGroups = p.get( TableRendererFactory.groups );
    List<GroupData> groups = rawGroups == null ? new ArrayList<>() : json.fromJson( rawGroups, Json.NULL_MAP, List.class, GroupData.class );
    appendReference( out, indent2, "grouping", definition, groups, TableRendererFactory.groups ); //$NON-NLS-1$
    for( GroupData group : groups )
    {
      appendReference( out, indent3, describeGroup( "group", group ), groups, group, null ); //$NON-NLS-1$
    }

    // Columns
    String rawColumns = p.get( TableRendererFactory.columns );
    List<TableColumnData> columns = rawColumns == null ? new ArrayList<>() : json.fromJson( rawColumns, Json.NULL_MAP, List.class, TableColumnData.class );
    appendReference( out, indent2, "columns", definition, columns, TableRendererFactory.columns ); //$NON-NLS-1$
    for( TableColumnData column : columns )
    {
      // Column and sorting lines show only the column key, and the ref gives access to the full
      // object.
      appendReference( out, indent3, column.getColumnKey(), columns, column, null );
    }

    // Sorting
    String rawSorting = p.get( TableRendererFactory.sorting );
    List<TableSortingData> sortings = rawSorting == null ? new ArrayList<>() : json.fromJson( rawSorting, Json.NULL_MAP, List.class, TableSortingData.class );
    appendReference( out, indent2, "sortings", definition, sortings, TableRendererFactory.sorting ); //$NON-NLS-1$
    for( TableSortingData sorting : sortings )
    {
      appendReference( out, indent3, sorting.getColumnKey(), sortings, sorting, null );
    }
  }

  /**
   * Writes a crosstab's grouping, column groups, row groups and cells in the same
   * list-then-elements pattern as tables, then the grand-total placement for columns and rows.
   */
  private void appendCrosstabDetails( @Nonnull StringBuilder out, @Nonnull AdHocDefinition definition )
  {
    Map<RendererPropertyKey<?>, String> p = definition.getProperties();
    String indent2 = "    "; //$NON-NLS-1$
    String indent3 = "      "; //$NON-NLS-1$
    Json json = new Json();

    // Groups
    String rawGroups = p.get( CrosstabRendererFactory.groups );
    List<GroupData> groups = rawGroups == null ? new ArrayList<>() : json.fromJson( rawGroups, Json.NULL_MAP, List.class, GroupData.class );
    appendReference( out, indent2, "grouping", definition, groups, CrosstabRendererFactory.groups ); //$NON-NLS-1$
    for( GroupData group : groups )
    {
      appendReference( out, indent3, describeGroup( "group", group ), groups, group, null ); //$NON-NLS-1$
    }

    // Column groups
    String rawColumnGroups = p.get( CrosstabRendererFactory.columnGroups );
    List<GroupData> columnGroups = rawColumnGroups == null ? new ArrayList<>() : json.fromJson( rawColumnGroups, Json.NULL_MAP, List.class, GroupData.class );
    appendReference( out, indent2, "columns", definition, columnGroups, CrosstabRendererFactory.columnGroups ); //$NON-NLS-1$
    for( GroupData group : columnGroups )
    {
      appendReference( out, indent3, describeGroup( "column", group ), columnGroups, group, null ); //$NON-NLS-1$
    }

    // row groups
    String rawRowGroups = p.get( CrosstabRendererFactory.rowGroups );
    List<GroupData> rowGroups = rawRowGroups == null ? new ArrayList<>() : json.fromJson( rawRowGroups, Json.NULL_MAP, List.class, GroupData.class );
    appendReference( out, indent2, "rows", definition, rowGroups, CrosstabRendererFactory.rowGroups ); //$NON-NLS-1$
    for( GroupData group : rowGroups )
    {
      appendReference( out, indent3, describeGroup( "row", group ), rowGroups, group, null ); //$NON-NLS-1$
    }

    // cells
    String rawFieldData = p.get( CrosstabRendererFactory.dataFields );
    List<DataField> fieldData = rawFieldData == null ? new ArrayList<>() : json.fromJson( rawFieldData, Json.NULL_MAP, List.class, DataField.class );
    appendReference( out, indent2, "cells", definition, fieldData, CrosstabRendererFactory.dataFields ); //$NON-NLS-1$
    for( DataField data : fieldData )
    {
      appendReference( out, indent3, describeField( "cell", data ), fieldData, data, null ); //$NON-NLS-1$
    }

    // column grand totals
    boolean suppressGrantTotals = Boolean.parseBoolean( p.get( CrosstabRendererFactory.columnsSuppressGrandTotal ) );
    boolean columnsShowTotalOnTop = Boolean.parseBoolean( p.get( CrosstabRendererFactory.columnsShowTotalsOnTop ) );
    // "suppress" wins over placement. Missing properties parse as false, since
    // Boolean.parseBoolean(null) is false, which gives "bottom".
    String columnTotalAlignment = suppressGrantTotals ? "suppress" : columnsShowTotalOnTop ? "top" : "bottom"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    appendLine( out, indent2, "column_grand_totals", columnTotalAlignment ); //$NON-NLS-1$

    // row grand totals
    suppressGrantTotals = Boolean.parseBoolean( p.get( CrosstabRendererFactory.rowsSuppressGrandTotal ) );
    boolean rowsShowTotalsLeft = Boolean.parseBoolean( p.get( CrosstabRendererFactory.rowsShowTotalsOnTop ) );
    // The same rule for rows, where the on-top flag means "left" and the default is "right".
    String rowsTotalsAlignment = suppressGrantTotals ? "suppress" : rowsShowTotalsLeft ? "left" : "right"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    appendLine( out, indent2, "row_grand_totals", rowsTotalsAlignment ); //$NON-NLS-1$
  }

  /**
   * Writes a chart's type, grouping, categories, series, x/y/r data fields and three plain
   * settings. Single-object properties are referenced directly under the definition with their own
   * key, and only when present. Plain settings always get a line, which is empty when the property
   * is absent.
   */
  private void appendChartDetails( @Nonnull StringBuilder out, @Nonnull AdHocDefinition definition )
  {
    Map<RendererPropertyKey<?>, String> p = definition.getProperties();
    String indent2 = "    "; //$NON-NLS-1$
    String indent3 = "      "; //$NON-NLS-1$
    Json json = new Json();

    // type
    appendLine( out, indent2, "chart_type", p.get( ChartRendererFactory.chartTypeKey ) );

    // category grouping
    appendLine( out, indent2, "chart_grouping", ChartRenderer.getGroupType( p ) ); //$NON-NLS-1$

    // category
    String rawCategory = p.get( ChartRendererFactory.categoryKey );
    if( rawCategory != null )
    {
      GroupData category = json.fromJson( rawCategory, Json.NULL_MAP, GroupData.class );
      appendReference( out, indent3, describeGroup( "chart_category", category ), definition, category, ChartRendererFactory.categoryKey ); //$NON-NLS-1$
    }

    // secondCategory
    String rawSecondCategory = p.get( ChartRendererFactory.secondCategoryKey );
    if( rawSecondCategory != null )
    {
      GroupData secondCategory = json.fromJson( rawSecondCategory, Json.NULL_MAP, GroupData.class );
      appendReference( out, indent3, describeGroup( "chart_category2", secondCategory ), definition, secondCategory, ChartRendererFactory.secondCategoryKey ); //$NON-NLS-1$
    }

    // data fields
    String rawFieldData = p.get( ChartRendererFactory.dataFieldsKey );
    List<DataField> fieldData = rawFieldData == null ? new ArrayList<>() : json.fromJson( rawFieldData, Json.NULL_MAP, List.class, DataField.class );
    appendReference( out, indent2, "chart_series", definition, fieldData, ChartRendererFactory.dataFieldsKey ); //$NON-NLS-1$
    for( DataField data : fieldData )
    {
      // Each series is owned by the definition and tagged with dataFieldsKey, unlike table and
      // crosstab elements, which are owned by their list with no key.
      appendReference( out, indent3, describeField( "serie", data ), definition, data, ChartRendererFactory.dataFieldsKey ); //$NON-NLS-1$
    }

    // data x
    String rawDataX = p.get( ChartRendererFactory.dataXKey );
    if( rawDataX != null )
    {
      DataField dataField = json.fromJson( rawDataX, Json.NULL_MAP, DataField.class );
      appendReference( out, indent3, describeField( "chart_data_x", dataField ), definition, dataField, ChartRendererFactory.dataXKey ); //$NON-NLS-1$
    }

    // data y
    String rawDataY = p.get( ChartRendererFactory.dataYKey );
    if( rawDataY != null )
    {
      DataField dataField = json.fromJson( rawDataY, Json.NULL_MAP, DataField.class );
      appendReference( out, indent3, describeField( "chart_data_y", dataField ), definition, dataField, ChartRendererFactory.dataYKey ); //$NON-NLS-1$
    }

    // data r
    String rawDataR = p.get( ChartRendererFactory.dataRKey );
    if( rawDataR != null )
    {
      DataField dataField = json.fromJson( rawDataR, Json.NULL_MAP, DataField.class );
      appendReference( out, indent3, describeField( "chart_data_r", dataField ), definition, dataField, ChartRendererFactory.dataRKey ); //$NON-NLS-1$
    }

    // title
    appendLine( out, indent2, "chart_title", p.get( ChartRendererFactory.titleKey ) ); //$NON-NLS-1$ //$NON-NLS-2$

    // radar fill axis
    appendLine( out, indent2, "chart_radar_fill", p.get( ChartRendererFactory.radarFillKey ) ); //$NON-NLS-1$ //$NON-NLS-2$

    // bubble size
    appendLine( out, indent2, "chart_bubble_size", p.get( ChartRendererFactory.bubbleSizeModifierKey ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Writes a "- text" line. For a non-null object it also assigns the next id "e" + (size + 1),
   * stores it, appends " [ref=eN]", records the owner and key when given, and returns the id. With
   * two references already stored the next id is "e3". A null object gets a plain line, records
   * nothing and returns null.
   */
  private @Nullable String appendReference( @Nonnull StringBuilder out, @Nonnull String indent, @Nonnull String text, @Nullable Object parent, @Nullable Object definition, @Nullable RendererPropertyKey<?> key )
  {
    out.append( '\n' ).append( indent ).append( "- " ).append( text ); //$NON-NLS-1$

    if( definition != null )
    {
      String ref = "e" + ( this.references.size() + 1 ); //$NON-NLS-1$
      this.references.put( ref, definition );
      out.append( " [ref=" ).append( ref ).append( "]" ); //$NON-NLS-1$ //$NON-NLS-2$
      if( parent != null )
      {
        this.referenceOwners.put( definition, parent );
      }
      if( key != null )
      {
        this.referenceKeys.put( definition, key );
      }
      return ref;
    }
    return null;
  }

  /**
   * Writes "- prop: value" at the given indent, with null written as an empty value so the key is
   * still visible.
   */
  private void appendLine( @Nonnull StringBuilder out, @Nonnull String indent, @Nonnull String prop, @Nullable String value )
  {
    if( value == null )
      value = ""; //$NON-NLS-1$
    out.append( '\n' ).append( indent ).append( "- " ).append( prop ).append( ": " ).append( value ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Builds a one-line group summary, for example "group [id=Country] [timePeriod=…] [asc=true]".
   * asc is false for any order other than ASCENDING, and the format tag is added only when the
   * group is formatted.
   */
  private static @Nonnull String describeGroup( @Nonnull String name, @Nonnull GroupData group )
  {
    StringBuilder out = new StringBuilder();
    out.append( name );
    out.append( " [id=" ).append( group.getColumnKey() ).append( ']' ); //$NON-NLS-1$
    out.append( " [timePeriod=" ).append( group.getTimePeriod() ).append( ']' ); //$NON-NLS-1$
    out.append( " [asc=" ).append( group.getSortOrder() == SortOrder.ASCENDING ).append( ']' ); //$NON-NLS-1$
    AbstractFormatableColumn.ValueFormat format = group.getValueFormat();
    if( format != AbstractFormatableColumn.ValueFormat.UNFORMATTED )
      out.append( " [format=" ).append( format ).append( ']' ); //$NON-NLS-1$
    return out.toString();
  }

  /**
   * Builds a one-line data-field summary. sumOp is used as an index into
   * SummaryOperations.values(), so it must lie within that enum's range, and the line shows the
   * constant's name.
   */
  private static @Nonnull String describeField( @Nonnull String name, @Nonnull DataField field )
  {
    StringBuilder out = new StringBuilder();
    out.append( name );
    out.append( " [id=" ).append( field.getColumnKey() ).append( ']' ); //$NON-NLS-1$

    SummaryOperation summaryOperation = field.getSummaryOperation();
    out.append( " [summary_sumOp=" ).append( SummaryField.SummaryOperations.values()[ summaryOperation.getSumOp() ] ).append( ']' ); //$NON-NLS-1$

    // summary operations that use an n-th value
    switch( summaryOperation.getSumOp() )
    {
      case 14:
      case 15:
      case 16:
      case 18:
        out.append( " [summary_sumNth=" ).append( summaryOperation.getSumNth() ).append( ']' ); //$NON-NLS-1$
        break;
    }
    // The second field and format tags appear only when they are set, which keeps lines short for
    // plain fields.
    if( summaryOperation.getField2nd() != null )
      out.append( " [summary_sum2nd=" ).append( summaryOperation.getField2nd() ).append( ']' ); //$NON-NLS-1$

    AbstractFormatableColumn.ValueFormat format = field.getValueFormat();
    if( format != AbstractFormatableColumn.ValueFormat.UNFORMATTED )
      out.append( " [format=" ).append( format ).append( ']' ); //$NON-NLS-1$
    return out.toString();
  }
}
