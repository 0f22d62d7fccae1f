/*
 * Converts the template data-source selection between two forms: the separate JSON strings the
 * browser control keeps, and one serialized DataViewDefinition in the server model.
 * convertUiModeltoServerModel parses the selected source option and splits its value into a source
 * type and a name. For the "datasource" type it rebuilds the tables, joins and columns in server
 * shapes, then stores the whole definition under TEMPLATESOURCE_KEY. convertServerModeltoUiModel
 * takes the opposite path and turns that definition back into separate UI entries. Both directions
 * use JoinDescription and the same join mapping, and each builds its own Json instance with no
 * shared state.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.webgui.configuration.templates.TableAliasDescription;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.report.adhoc.webgui.handler.data.SourceSelectOption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Structure description of the template data set control component
 */
@JsonData
public class TemplateDataSelectControl extends BaseControl
{
  /**
   * UI-side shape of one join, read from and written to the joins entry as JSON; both converters
   * access its fields directly.
   */
  @JsonData
  private static final class JoinDescription
  {
    /**
     * Its alias becomes the server join's from-table alias; when null, both the from-alias and the
     * from-column stay null.
     */
    private TableAliasDescription firstTable;

    private TableAliasDescription secondTable;

    // join operation: 'inner', 'left', 'right', 'full'
    private String joinOperation;

    /**
     * Its label is used as the from-column name, but only when firstTable is also set.
     */
    private ColumnSelectOption firstColumn;

    private ColumnSelectOption secondColumn;

  }

  /**
   * Create new instance
   */
  public TemplateDataSelectControl()
  {
    // Passes the template source key name as both BaseControl arguments; this is the same name
    // both converters use for the source entry in the UI model.
    super( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName(), PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName() );
  }

  /**
   * @param uiModel
   *          the model from the UI control to store on the server
   * @param serverModel
   *          the resulting server model that will be stored on the server
   */
  public static void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel, @Nonnull Map<RendererPropertyKey<?>, String> serverModel )
  {
    // When this entry is missing or empty, the method adds nothing and serverModel is left
    // untouched.
    String selectedSourceSerialized = uiModel.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName() );
    if( !StringFunctions.isEmpty( selectedSourceSerialized ) )
    {
      //we have a selected source - extract the server key name and the source name
      Json gson = new Json();
      Map<DataViewPropertyKey<?>, String> selectedSourceProperties = new HashMap<>();
      SourceSelectOption selectedSourceOption = gson.fromJson( selectedSourceSerialized, SourceSelectOption.class );
      String selectedSourceKey = selectedSourceOption.getValue();
      // The option value has the form "type:name", so "datasource:Sales" gives type "datasource"
      // and name "Sales"; the split is at the first colon, so the name may contain further colons.
      int invalidPos = selectedSourceKey.indexOf( ':' );
      String sourceType = selectedSourceKey.substring( 0, invalidPos );
      String sourceName = selectedSourceKey.substring( invalidPos + 1 );

      // Only "datasource" gets extra properties; any other type produces a definition with an
      // empty property map.
      switch( sourceType )
      {
        case "datasource":
          selectedSourceProperties.put( DataSourceDataView.dataSourceNameKey, sourceName );
          String selectedTablesSerialized = uiModel.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY.getName() );
          if( !StringFunctions.isEmpty( selectedTablesSerialized ) )
          {
            // Joins and columns are read only inside this block, so without a tables entry neither
            // of them reaches the server model.
            List<TableAliasDescription> tablesList = gson.fromJson( selectedTablesSerialized, ArrayList.class, new Type[] { TableAliasDescription.class } );

            // create the list from plain alias name - display name entries
            List<LocalizedKey> serverTables = tablesList.stream()
                .map( ( TableAliasDescription alias ) -> {
                  // Each table is kept only as alias plus display name, which the reverse
                  // conversion turns back into a TableAliasDescription.
                  return new LocalizedKey( alias.getAlias(), alias.getDisplayName() );
                } )
                .collect( Collectors.toList() );

            selectedSourceProperties.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY, gson.toJson( serverTables ) );

            // Joins are considered only with two or more tables; with a single table any joins
            // entry in the UI model is ignored.
            if( tablesList.size() >= 2 )
            {
              // we have also a join so add it to the server properties. But the syntax must be converted
              String joinsSerialized = uiModel.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY.getName() );
              if( !StringFunctions.isEmpty( joinsSerialized ) )
              {
                List<JoinDescription> joinList = gson.fromJson( joinsSerialized, ArrayList.class, new Type[] { JoinDescription.class } );
                // Each UI join becomes a server Join; a missing table or column becomes a null
                // field instead of failing.
                List<PersistenceTemplateDataViewDefaults.Join> serverJoins = joinList.stream().map( ( JoinDescription join ) -> {
                  String fromTableAlias = null;
                  String fromColumn = null;
                  if( join.firstTable != null )
                  {
                    fromTableAlias = join.firstTable.getAlias();
                    if( join.firstColumn != null )
                    {
                      fromColumn = join.firstColumn.getLabel();
                    }
                  }
                  String toTableAlias = null;
                  String toColumn = null;
                  if( join.secondTable != null )
                  {
                    toTableAlias = join.secondTable.getAlias();
                    if( join.secondColumn != null )
                    {
                      toColumn = join.secondColumn.getLabel();
                    }
                  }
                  int joinOperation;
                  // Maps the join string to an integer code; "inner" and any unrecognised string
                  // both get 21, and the switch in convertServerModeltoUiModel maps the codes back
                  // to the same strings.
                  switch( join.joinOperation )
                  {
                    case "left":
                      joinOperation = 23;
                      break;
                    case "right":
                      joinOperation = 22;
                      break;
                    case "full":
                      joinOperation = 24;
                      break;
                    case "inner":
                    default:
                      joinOperation = 21;
                  }
                  return new PersistenceTemplateDataViewDefaults.Join( fromTableAlias, fromColumn, toTableAlias, toColumn, joinOperation, 1 );
                } ).collect( Collectors.toList() );
                selectedSourceProperties.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY, gson.toJson( serverJoins ) );
              }
            }
            String selectedColumnsSerialized = uiModel.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName() );
            if( !StringFunctions.isEmpty( selectedColumnsSerialized ) )
            {
              List<ColumnSelectOption> columnsList = gson.fromJson( selectedColumnsSerialized, ArrayList.class, new Type[] { ColumnSelectOption.class } );
              // now first create a list from the columns
              List<LocalizedKey> columnsDescriptions = columnsList.stream().map( ( ColumnSelectOption column ) -> {
                // Falls back to the label when the display alias is empty, so displayAlias "" with
                // label "Revenue" gives LocalizedKey(value, "Revenue").
                String displayName = column.getDisplayAlias();
                if( StringFunctions.isEmpty( displayName ) )
                {
                  displayName = column.getLabel();
                }
                return new LocalizedKey( column.getValue(), displayName );
              } ).collect( Collectors.toList() );
              selectedSourceProperties.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY, gson.toJson( columnsDescriptions ) );
            }
          }
          break;
        default:
          break;
      }
      // The definition is built and stored for every source type, using whatever properties the
      // switch collected.
      DataViewDefinition definition = new DataViewDefinition( sourceType, selectedSourceProperties );
      serverModel.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY, gson.toJson( definition ) );
    }
  }

  /**
   * @param serverModel
   *          the model stored on the server
   * @param uiModel
   *          the model from the server that will be used by the UI, will be empty
   */
  public static void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel, @Nonnull Map<String, String> uiModel )
  {
    // Only a missing entry returns early here; unlike the other direction, an empty string is
    // still parsed.
    String selectedSourceSerialized = serverModel.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY );
    if( selectedSourceSerialized == null )
    {
      return;
    }

    // the source is serialized as json
    Json gson = new Json();
    SelectOption selectedSource;
    DataViewDefinition selectedSourceDefinition = gson.fromJson( selectedSourceSerialized, DataViewDefinition.class, Json.NULL_MAP );
    String selectedSourceType = selectedSourceDefinition.getExtensionName();
    // Every property read below comes from this map, which convertUiModeltoServerModel filled for
    // the "datasource" type.
    Map<DataViewPropertyKey<?>, String> selectedDataSourceProperties = selectedSourceDefinition.getProperties();
    switch( selectedSourceType )
    {
      case "datasource":
        // get data source information
        String dataSourceName = selectedDataSourceProperties.get( DataSourceDataView.dataSourceNameKey );
        // Rebuilds the "type:name" option value so that convertUiModeltoServerModel splits it back
        // into the same type and name, with the name as the visible label.
        selectedSource = new SelectOption( selectedSourceType + ':' + dataSourceName, dataSourceName );
        String tablesSerialized = selectedDataSourceProperties.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY );
        if( !StringFunctions.isEmpty( tablesSerialized ) )
        {
          // The stored keys are table aliases, and they become the alias of each
          // TableAliasDescription sent to the UI.
          ArrayList<LocalizedKey> selectedTables = gson.fromJson( tablesSerialized, new JsonParameterizedType( ArrayList.class, LocalizedKey.class ) );
          String conversionResult = gson.toJson(
              selectedTables.stream()
              .map( ( LocalizedKey localizedKey ) -> {
                return new TableAliasDescription( localizedKey.getKey(), localizedKey.getDisplayName() );
              } )
              .collect( Collectors.toList() ) );
          uiModel.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY.getName(), conversionResult );

          // Uses the same threshold of two or more tables as the save direction before restoring
          // joins.
          if( selectedTables.size() >= 2 )
          {
            String joinsSerialized = selectedDataSourceProperties.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY );
            // joins can be null
            if( !StringFunctions.isEmpty( joinsSerialized ) )
            {
              List<PersistenceTemplateDataViewDefaults.Join> serverJoins =
                  gson.fromJson( joinsSerialized, new JsonParameterizedType( ArrayList.class, PersistenceTemplateDataViewDefaults.Join.class ), Json.NULL_MAP );
              // convert the server save version to the GUI representation.
              List<JoinDescription> resultingJoins = serverJoins.stream().map( ( PersistenceTemplateDataViewDefaults.Join join ) -> {
                JoinDescription joinDescription = new JoinDescription();

                if( !StringFunctions.isEmpty( join.getFromTableAlias() ) )
                {
                  // the display name is necessary here for the UI. It must be found through the tables list
                  String tableDisplayName = selectedTables.stream()
                      .filter( e -> {
                        String alias = e.getKey();
                        alias = alias.substring( alias.indexOf( ':' ) + 1 );
                        return alias.equals( join.getFromTableAlias() );
                      } )
                      .findAny().orElseGet( () -> new LocalizedKey( join.getFromTableAlias(), join.getFromTableAlias() ) ).getDisplayName();

                  joinDescription.firstTable = new TableAliasDescription( join.getFromTableAlias(), tableDisplayName );
                  if( !StringFunctions.isEmpty( join.getFromColumn() ) )
                  {
                    // The column option value is "alias.column", for example "orders.id", with the
                    // bare column name as its label; its label is what convertUiModeltoServerModel
                    // saves back as the column name.
                    joinDescription.firstColumn = new ColumnSelectOption( join.getFromTableAlias() + '.' + join.getFromColumn(), join.getFromColumn(), -1,
                        AbstractFormatableColumn.ValueFormat.UNFORMATTED );
                  }
                }
                if( !StringFunctions.isEmpty( join.getToTableAlias() ) )
                {
                  // Same lookup as for the from-table, applied to the to-table alias.
                  String tableDisplayName = selectedTables.stream()
                      .filter( e -> {
                        String alias = e.getKey();
                        alias = alias.substring( alias.indexOf( ':' ) + 1 );
                        return alias.equals( join.getToTableAlias() );
                      } )
                      .findAny().orElseGet( () -> new LocalizedKey( join.getToTableAlias(), join.getToTableAlias() ) ).getDisplayName();
                  joinDescription.secondTable = new TableAliasDescription( join.getToTableAlias(), tableDisplayName );
                  if( !StringFunctions.isEmpty( join.getToColumn() ) )
                  {
                    joinDescription.secondColumn = new ColumnSelectOption( join.getToTableAlias() + '.' + join.getToColumn(), join.getToColumn(), -1,
                        AbstractFormatableColumn.ValueFormat.UNFORMATTED );
                  }
                }

                // Reverse of the string-to-code switch in convertUiModeltoServerModel; any code
                // other than 22, 23 or 24 is shown as "inner".
                switch( join.getJoinType() )
                {
                  case 23:
                    joinDescription.joinOperation = "left";
                    break;
                  case 22:
                    joinDescription.joinOperation = "right";
                    break;
                  case 24:
                    joinDescription.joinOperation = "full";
                    break;
                  default:
                    joinDescription.joinOperation = "inner";
                    break;
                }
                return joinDescription;
              } ).collect( Collectors.toList() );

              uiModel.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY.getName(), gson.toJson( resultingJoins ) );
            }

          }
          // lastly get the list of valid columns
          String selectedColumnsSerialized = selectedDataSourceProperties.get( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY );
          if( !StringFunctions.isEmpty( selectedColumnsSerialized ) )
          {
            // we have the columns, now use these columns to create the list of options for the multi - selector
            ArrayList<LocalizedKey> columnDescriptions =
                gson.fromJson( selectedColumnsSerialized, new JsonParameterizedType( ArrayList.class, LocalizedKey.class ) );
            List<ColumnSelectOption> selectOptions = columnDescriptions.stream().map( localizedKey -> {
              // Uses the display name as both the label and the display alias, so saving again
              // keeps that name instead of falling back to the label.
              return new ColumnSelectOption( localizedKey.getKey(), localizedKey.getDisplayName(), localizedKey.getDisplayName(), -1,
                  AbstractFormatableColumn.ValueFormat.UNFORMATTED, null );
            } ).collect( Collectors.toList() );

            uiModel.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), gson.toJson( selectOptions ) );
          }

        }
        break;
      default:
        // Unknown types get a placeholder option whose label names the type; no tables, joins or
        // columns are written for them.
        selectedSource = new SelectOption( "unknown:Unknown", "Unknown " + selectedSourceType );
        break;
    }
    // this is now the UI representation of the serialized model - this replaces the actual value from the server in the UI.
    selectedSourceSerialized = gson.toJson( selectedSource );
    uiModel.put( PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName(), selectedSourceSerialized );

  }
}
