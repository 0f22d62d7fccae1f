/*
 * Builds an ad hoc data view whose rows pair users with the groups they belong to, all read from
 * the configured "Users" data source. Column discovery registers the columns of the UserAdhoc and
 * UserGroups tables on the engine's first datasource. createDataView then joins both tables
 * through a UserGroupMemberships table and passes the filter on as a JSON search phrase and as a
 * selection formula. By default the view shows username plus the visible first and last name
 * columns, grouped ascending by group name, and only accounts with the users-and-groups manager
 * permission get access. Filter suggestions for user columns are delegated to DataView_Users,
 * while group columns are answered from group field definitions or the group search engine.
 */
package com.inet.report.adhoc.server.api.dataview.user;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.datasource.DataSourceUtils;
import com.inet.report.adhoc.server.api.datasource.DataViewConditions;
import com.inet.report.adhoc.server.api.datasource.UserDataSourceConfiguration;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults.Column;
import com.inet.report.adhoc.server.api.dataview.OverridableDataView;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DataView with the properties for group members of User Source
 */
@InternalApi
public class DataView_GroupMembers extends OverridableDataView
{

  /**
   * Key for DataViews for group members.
   */
  public static final String KEY = "group_members";

  /**
   * Creates a new instance
   */
  public DataView_GroupMembers()
  {
    // The predicate is installed for every instance, so hasAccess is decided only by the
    // users-and-groups manager permission. No access-list supplier is set, so getAccessList yields
    // a list with two empty sets.
    setOverriddenHasAccessFunction( guid -> SystemPermissionChecker.hasAnyPermission( guid,
                                                                                     UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getExtensionName()
  {
    return KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDescription()
  {
    // Display texts are resolved through the plugin's server message bundle on each call.
    return AdHocServerPlugin.SERVER_MSG.getMsg( "Dataview_group_members_description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName()
  {
    return AdHocServerPlugin.SERVER_MSG.getMsg( "Dataview_group_members" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<Column> getAvailableColumns()
  {
    // Checked before an engine is created, so a missing "Users" configuration fails at once with
    // IllegalStateException; getMemberColumns repeats the same check for the createDataView path.
    if( DataSourceConfigurationManager.getDataSource( "Users" ) == null )
    {
      throw new IllegalStateException( "Datasource Users is missing" );
    }
    try
    {
      // A fresh empty engine serves only to discover columns and is not kept after this call.
      Engine engine = RDC.createEmptyEngine( "java" );
      return getMemberColumns( engine );
    }
    catch( ReportException e )
    {
      // Rethrown through ErrorCode so the method does not have to declare the checked
      // ReportException.
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> @Nullable T get_default( @Nonnull RendererPropertyKey<T> key )
  {
    // Keys are compared by identity, so only the exact TABLE_COLUMNS and TABLE_GROUPS constants
    // match; every other key yields null.
    if( key == TABLE_COLUMNS )
    {
      List<TableColumnData> result = new ArrayList<>();
      // default columns
      result.add( new TableColumnData( "UserAdhoc.username" ) );
      // Name columns are added only when those user fields are visible; if only the last name is
      // visible, the defaults are username and the last-name column.
      if( DataSourceUtils.userFieldIsVisible( UsersAndGroups.FIELD_FIRSTNAME ) )
      {
        result.add( new TableColumnData( "UserAdhoc." + UsersAndGroups.FIELD_FIRSTNAME.getKey() ) );
      }
      if( DataSourceUtils.userFieldIsVisible( UsersAndGroups.FIELD_LASTNAME ) )
      {
        result.add( new TableColumnData( "UserAdhoc." + UsersAndGroups.FIELD_LASTNAME.getKey() ) );
      }

      // The unchecked cast relies on the TABLE_COLUMNS key carrying a TableColumnData array type.
      return (T)result.toArray( new TableColumnData[result.size()] );
    }
    if( key == TABLE_GROUPS )
    {
      // A single default grouping: by group name, in ascending order.
      return (T)new GroupData[]{ new GroupData( "UserGroups.usergroupname",
                                                SortOrder.ASCENDING ) };
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
  {
    try
    {
      // This must run first, because it binds the "Users" configuration to datasource 0 and
      // creates the UserAdhoc and UserGroups table sources that are looked up by alias just below.
      List<Column> columns = getMemberColumns( engine );

      DatabaseTables databaseTables = engine.getDatabaseTables();
      // The membership table is the link between the two: it shares userGUID with the user table
      // and usergroupid with the group table.
      TableSource groupTable = databaseTables.getDatasource( 0 ).createTableSource( "UserGroupMemberships" );

      TableSource userAdhocTable = databaseTables.getTablesource( "UserAdhoc" );
      TableSource groupsTable = databaseTables.getTablesource( "UserGroups" );
      DataSourceUtils.join( databaseTables, userAdhocTable, "userGUID", groupTable,
                            "userGUID", 11 );
      // The last argument depends on the filter: 21 when any filter entry targets a UserAdhoc
      // column, 23 when none does or when there is no filter.
      DataSourceUtils.join( databaseTables, groupsTable, "usergroupid", groupTable,
                            "usergroupid", 11,
                            usesUserAdhocColumns( filter ) ? 21
                                                           : 23 );

      // A null filter becomes an empty DataFilter, so the conditions and their JSON form always
      // exist.
      DataViewConditions dataViewConditions = new DataViewConditions( filter == null ? new DataFilter( List.of() )
                                                                                     : filter,
                                                                      List.of() );
      String serializedSearchPhrase = new Json().toJson( dataViewConditions );

      UserDataSourceConfiguration.buildSearchExpressionFromFilter( dataViewConditions );

      // The user table receives the JSON of the conditions as its UserSearchPhrase input
      // parameter.
      DataSourceUtils.setInputParameter( userAdhocTable, "UserSearchPhrase",
                                         serializedSearchPhrase );
      // The same filter is also applied to the engine as a selection formula.
      setSelectionFormula( engine, filter );

      return new SimpleDataView( columns, engine );
    }
    catch( ReportException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Checks if the filter uses any colum of the "UserAdhoc" table
   * @param filter the filter
   * @return true when any colum of the "UserAdhoc" table is used
   */
  private boolean usesUserAdhocColumns( @Nullable DataFilter filter )
  {
    // With no filter, no user columns are referenced, so the group join takes the 23 branch.
    if( filter == null )
    {
      return false;
    }
    for( List<DataFilter.DataFilterEntry> filterList : filter.getFilterLists() )
    {
      for( DataFilter.DataFilterEntry dataFilter : filterList )
      {
        // This is a prefix test on the column key: "UserAdhoc.username" matches, while
        // "UserGroups.usergroupname" does not. The method returns on the first match found.
        if( dataFilter.getColumnKey().startsWith( "UserAdhoc" ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the list with the columns
   * 
   * @param engine engine for this groupSource
   * @return the list with the columns
   * @throws ReportException thrown when an error occurred
   */
  private @Nonnull List<Column> getMemberColumns( @Nonnull Engine engine ) throws ReportException
  {
    DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSource( "Users" );
    if( dataSourceConfiguration == null )
    {
      throw new IllegalStateException( "Datasource Users is missing" );
    }
    Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
    // The configuration is attached to datasource 0 before its data factory is requested and the
    // table sources are created from it.
    datasource.setDataSourceConfiguration( dataSourceConfiguration );
    List<Column> columns = new ArrayList<>();

    DataFactory dataFactory = datasource.getDataFactory();
    TableSource userTable = datasource.createTableSource( "UserAdhoc" );
    List<ColumnInfo> tableColumns = dataFactory.getColumns( userTable );

    String prefix = userTable.getAlias() + ".";
    for( ColumnInfo tableColumn : tableColumns )
    {
      String columnName = tableColumn.getName();
      int dataType = tableColumn.getDataType();
      // Every reported column is registered on the table source, but only columns with column type
      // 3 are exposed as view columns. Those columns are cast to ColumnInfoWithLabel to read their
      // label.
      userTable.addColumn( columnName, dataType );
      if( tableColumn.getColumnType() == 3 )
      {
        DataSourceUtils.ColumnInfoWithLabel tcolumn = (DataSourceUtils.ColumnInfoWithLabel)tableColumn;
        columns.add( new Column( prefix + columnName, tcolumn.getLabel(), dataType ) );
      }
    }

    dataFactory = datasource.getDataFactory();
    TableSource groupTable = datasource.createTableSource( "UserGroups" );
    tableColumns = dataFactory.getColumns( groupTable );
    // The column keys use the table alias plus a dot, matching the "UserGroups." prefix that the
    // suggestion and default code expect.
    prefix = groupTable.getAlias() + ".";
    for( ColumnInfo tableColumn : tableColumns )
    {
      String columnName = tableColumn.getName();
      int dataType = tableColumn.getDataType();
      groupTable.addColumn( columnName, dataType );
      if( tableColumn.getColumnType() == 3 )
      {
        DataSourceUtils.ColumnInfoWithLabel tcolumn = (DataSourceUtils.ColumnInfoWithLabel)tableColumn;
        // Group labels are checked against all labels collected so far, both the user columns and
        // the earlier group columns, so that the picker shows no two identical names.
        String label = uniqueGroupColumnLabel( tcolumn.getLabel(), columns );
        columns.add( new Column( prefix + columnName, label, dataType ) );
      }
    }
    return columns;
  }

  /**
   * Get unique label which differs from all other labels in columns.
   * 
   * @param label the label to ensure uniqueness for.
   * @param columns a {@link List} of {@link Column}'s that has to be checked for uniqueness.
   * @return a label which differs from all other labels in columns.
   */
  private String uniqueGroupColumnLabel( String label, List<Column> columns )
  {
    // If a group label already exists among the columns, the localized suffix is appended once.
    // For example, if "Name" is taken, the result is "Name " followed by the suffix, and this new
    // label is not checked again.
    if( columns.stream().anyMatch( col -> col.getDisplayName().equals( label ) ) )
    {
      return label + " " + AdHocServerPlugin.SERVER_MSG.getMsg( "suffix_duplicated_column_usergroup" );
    }
    return label;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn,
                                                            @Nonnull String filterText )
  {
    // Columns are routed by their table prefix; user columns share the suggestion logic of the
    // users view.
    if( filterColumn.startsWith( "UserAdhoc" ) )
    {
      return DataView_Users.getSuggestedValuesForUserColumn( filterColumn, filterText );

    }
    else if( filterColumn.startsWith( "UserGroups" ) )
    {
      // filterColumn="UserGroups.grouptype"
      String fieldKey = filterColumn.substring( "UserGroups".length() + 1 );
      // The field key is the part after the table prefix and the dot, e.g. "UserGroups.grouptype"
      // gives "grouptype".
      GroupFieldDefinition userFieldDefinition = UsersAndGroups.getUserGroupFieldDefinitionByKey( fieldKey );
      if( userFieldDefinition != null && userFieldDefinition instanceof SelectGroupFieldDefinition )
      {
        if( filterText.isEmpty() )
        {
          filterText = null;
        }
        // All options are requested (offset 0, up to Integer.MAX_VALUE) with null arguments, so
        // this list is not narrowed by the typed text.
        List<SelectOption> selectOptions = ((SelectGroupFieldDefinition<?>)userFieldDefinition).getOptions( null, null, 0, Integer.MAX_VALUE ).getOptions();
        return selectOptions.stream().map( selectOption -> {
          return new LocalizedKey( selectOption.getValue(), selectOption.getLabel() );
        } ).collect( Collectors.toList() );
      }
      else
      {
        // Without a select definition, the field key is looked up as a tag of the group search
        // engine. An unknown tag falls through to the null return.
        SearchTag searchTag = UserGroupManager.getInstance().getSearchEngine().getTag( fieldKey );
        if( searchTag != null )
        {
          if( !searchTag.isSuggestedTag() )
          {
            Iterator<String> values = UserGroupManager.getInstance()
                                                      .getSearchEngine()
                                                      .createValuesIterator( searchTag, true );
            List<LocalizedKey> suggestedValues = new ArrayList<>();

            // Values are consumed until 50 matches are collected or the iterator is exhausted, so
            // non-matching values do not count toward the cap.
            while( suggestedValues.size() < 50 && values.hasNext() )
            {
              String val = values.next();
              String value = val == null ? "" : val.toString();
              //check if we have a prefered displayname
              String displayValue = value;
              // For group types, the value is swapped for the display name of the first
              // GroupTypeDef whose type name equals it. Unmatched values keep the raw text.
              if( fieldKey.equals( "grouptype" ) )
              {
                Optional<GroupTypeDef> typeDef = ServerPluginManager.getInstance()
                                                                                            .get( GroupTypeDef.class )
                                                                                            .stream()
                                                                                            .filter( l -> l.getGroupType()
                                                                                                           .getName()
                                                                                                           .equals( value ) )
                                                                                            .findFirst();
                if( typeDef.isPresent() )
                {
                  displayValue = typeDef.get().getDisplayName();
                }
              }
              //only values whose lower case form starts with the lower case filter text
              if( !value.toLowerCase().startsWith( filterText.toLowerCase() ) )
              {
                // The match is made on the raw value, not on the display name, so typing part of a
                // group type's display name may find nothing.
                continue;
              }
              // Both key and label hold the display value, so for group types the suggestion
              // carries the display name rather than the raw type name.
              suggestedValues.add( new LocalizedKey( displayValue, displayValue ) );

            }
            return suggestedValues;
          }
          else
          {
            // Suggested tags are queried as "<tag display name>:<text>", e.g. "Type:adm"; trim
            // only strips whitespace at the ends of the whole string.
            String key = (searchTag.getDisplayName() + ":" + filterText).trim();
            return UserGroupManager.getInstance()
                                   .getSearchEngine()
                                   .getSuggestedValues( key, null )
                                   .stream()
                                   .map( value -> new LocalizedKey( String.valueOf( value.getKey() ),
                                                                    value.getDisplayName() ) )
                                   .toList();
          }
        }
      }
    }
    // Reached for columns of any other table, for unknown search tags, and for group fields with
    // neither a select definition nor a search tag.
    return null;
  }
}
