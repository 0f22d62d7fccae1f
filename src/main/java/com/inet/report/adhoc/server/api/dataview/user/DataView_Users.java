/*
 * Builds an ad hoc data view whose rows are the users of the configured "Users" data source, taken
 * from its UserAdhoc table. Column discovery registers that table's columns on the engine's first
 * datasource. createDataView passes the filter as a JSON UserSearchPhrase input parameter and as a
 * selection formula. Defaults show username and the visible first name, last name and email
 * columns, filtered to active users, and only accounts with the users-and-groups manager
 * permission get access. The static suggestion helper is shared with the group-membership view.
 */
package com.inet.report.adhoc.server.api.dataview.user;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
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
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DataView with the properties for User Source
 */
@InternalApi
public class DataView_Users extends OverridableDataView
{

  /**
   * Key for DataViews for user source datasource.
   */
  public static final String KEY = "users";

  /**
   * Creates a new instance
   */
  public DataView_Users()
  {
    // Every instance restricts hasAccess to the users-and-groups manager permission; with no
    // access-list supplier, getAccessList returns two empty sets.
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
    return AdHocServerPlugin.SERVER_MSG.getMsg( "Dataview_users_description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName()
  {
    return AdHocServerPlugin.SERVER_MSG.getMsg( "Dataview_users" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull List<Column> getAvailableColumns()
  {
    // Fails fast with IllegalStateException when no "Users" configuration exists, before an engine
    // is built.
    if( DataSourceConfigurationManager.getDataSource( "Users" ) == null )
    {
      throw new IllegalStateException( "Datasource Users is missing" );
    }
    try
    {
      // The empty engine exists only for column discovery and is dropped afterwards.
      Engine engine = RDC.createEmptyEngine( "java" );
      return getUserColumns( engine );
    }
    catch( ReportException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> @Nullable T get_default( @Nonnull RendererPropertyKey<T> key )
  {
    // Keys match by identity; any key other than TABLE_COLUMNS or FILTER_DEFINITION yields null.
    if( key == TABLE_COLUMNS )
    {
      List<TableColumnData> result = new ArrayList<>();
      // default columns
      result.add( new TableColumnData( "UserAdhoc.username" ) );
      // Each optional column is added only when its user field is visible. With every field
      // visible, the result has four entries: username, first name, last name and email.
      if( DataSourceUtils.userFieldIsVisible( UsersAndGroups.FIELD_FIRSTNAME ) )
      {
        result.add( new TableColumnData( "UserAdhoc." + UsersAndGroups.FIELD_FIRSTNAME.getKey() ) );
      }
      if( DataSourceUtils.userFieldIsVisible( UsersAndGroups.FIELD_LASTNAME ) )
      {
        result.add( new TableColumnData( "UserAdhoc." + UsersAndGroups.FIELD_LASTNAME.getKey() ) );
      }
      if( DataSourceUtils.userFieldIsVisible( UsersAndGroups.FIELD_EMAIL ) )
      {
        result.add( new TableColumnData( "UserAdhoc." + UsersAndGroups.FIELD_EMAIL.getKey() ) );
      }
      // The unchecked cast relies on TABLE_COLUMNS carrying a TableColumnData array type.
      return (T)result.toArray( new TableColumnData[result.size()] );
    }

    if( key == FILTER_DEFINITION )
    {
      // only show active users by default
      DataFilter.DataFilterEntry filter = new DataFilter.DataFilterEntry( "UserAdhoc.userActive",
                                                    DataFilter.Operation.equals, new LocalizedKey( "true", null ), null );
      // A single filter list holding one entry, so the default condition is simply userActive
      // equals "true".
      return (T)new DataFilter( List.of( List.of( filter ) ) );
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
      // Must run before the lookup below, since it creates the UserAdhoc table source on
      // datasource 0 that is then fetched by alias.
      List<Column> columns = getUserColumns( engine );

      TableSource userTable = engine.getDatabaseTables().getTablesource( "UserAdhoc" );
      // A null filter is replaced by an empty DataFilter, so conditions and their JSON always
      // exist.
      DataViewConditions dataViewConditions = new DataViewConditions( filter == null ? new DataFilter( List.of() )
                                                                                     : filter,
                                                                      List.of() );
      String serializedSearchPhrase = new Json().toJson( dataViewConditions );

      UserDataSourceConfiguration.buildSearchExpressionFromFilter( dataViewConditions );

      // The JSON form of the conditions reaches the data source as the UserSearchPhrase input
      // parameter of the user table.
      DataSourceUtils.setInputParameter( userTable, "UserSearchPhrase",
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
   * Returns the list with the columns
   * 
   * @param engine engine for this user source
   * @return the list with the columns
   * @throws ReportException thrown when an error occurred
   */
  private @Nonnull List<Column> getUserColumns( @Nonnull Engine engine ) throws ReportException
  {
    // Repeated here because createDataView reaches this method without going through
    // getAvailableColumns' check.
    DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSource( "Users" );
    if( dataSourceConfiguration == null )
    {
      throw new IllegalStateException( "Datasource Users is missing" );
    }
    Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
    // The "Users" configuration is bound to datasource 0 before the data factory and table source
    // are obtained from it.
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
      // Every reported column is registered on the table source, but only those with column type 3
      // become view columns. Those are cast to ColumnInfoWithLabel to supply their display label.
      userTable.addColumn( columnName, dataType );
      if( tableColumn.getColumnType() == 3 )
      {
        DataSourceUtils.ColumnInfoWithLabel tcolumn = (DataSourceUtils.ColumnInfoWithLabel)tableColumn;
        columns.add( new Column( prefix + columnName, tcolumn.getLabel(), dataType ) );
      }
    }

    return columns;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn,
                                                            @Nonnull String filterText )
  {
    // Only UserAdhoc columns get suggestions; every other column yields null.
    if( filterColumn.startsWith( "UserAdhoc" ) )
    {
      return getSuggestedValuesForUserColumn( filterColumn, filterText );
    }
    return null;
  }

  /**
   * Gets a list of {@link LocalizedKey}
   * with suggestions of values for specified "UserAdhoc" colum.
   * 
   * @param filterColumn the column used in filter e.g. "UserAdhoc.state"
   * @param filterText the filter text e.g. "View"
   * @return a list of {@link LocalizedKey} with suggestions of values for specified "UserAdhoc" colum
   */
  public static List<LocalizedKey> getSuggestedValuesForUserColumn( String filterColumn, String filterText )
  {
    // filterColumn="UserAdhoc.state"
    String fieldKey = filterColumn.substring( "UserAdhoc".length() + 1 );
    // The field key is the text after "UserAdhoc.", e.g. "UserAdhoc.state" gives "state". An
    // unknown key yields null.
    UserFieldDefinition userFieldDefinition = UsersAndGroups.getUserFieldDefinitionByKey( fieldKey );
    if( userFieldDefinition != null )
    {
      if( userFieldDefinition instanceof SelectUserFieldDefinition )
      {
        // Empty text is passed as null, so the select options are requested without a text filter,
        // at most 50 from offset 0.
        if( filterText.isEmpty() )
        {
          filterText = null;
        }
        //return select values.
        var selectOptions = ((SelectUserFieldDefinition)userFieldDefinition).getOptions( null,
                                                                                        filterText, 0,
                                                                                        50 );
        return DataSourceUtils.selectOptionsToLocalizedKeys( selectOptions.getOptions(), fieldKey );
      }
      else
      {
        // The search query has the form "<field label>:<text>", e.g. "State:Vi"; trim affects only
        // the ends of the whole string.
        String key = (userFieldDefinition.getLabel() + ":" + filterText).trim();

        // Fields whose search tag is a suggested tag ask the search engine directly; all others
        // scan the tag's stored values.
        if( UsersAndGroups.getFieldByKey( fieldKey ).getSearchTag().isSuggestedTag() )
        {
          return UserManager.getInstance().getSearchEngine().getSuggestedValues( key, null ).stream().map( value -> {
            String keyName = value.getKey();
            if( keyName.startsWith( "value:" ) )
            {
              // Search keys may carry a "value:" prefix, which is removed, e.g. "value:admin"
              // becomes "admin".
              keyName = keyName.substring( "value:".length() );
            }
            return new LocalizedKey( keyName, value.getDisplayName() );
          } ).toList();

        }
        else
        {
          Iterator<String> values = UserManager.getInstance()
                                               .getSearchEngine()
                                               .createValuesIterator( UsersAndGroups.getFieldByKey( fieldKey ).getSearchTag(),
                                                                      true );
          List<LocalizedKey> suggestedValues = new ArrayList<>();
          // Matches are collected until there are 50 or the values run out; skipped values do not
          // count toward the cap.
          while( suggestedValues.size() < 50 && values.hasNext() )
          {
            String val = values.next();
            String value = val == null ? "" : val.toString();

            //only values whose lower case form starts with the lower case filter text
            if( !value.toLowerCase().startsWith( filterText.toLowerCase() ) )
            {
              // Matching is case-insensitive by prefix: "vi" accepts "View" but rejects "Preview".
              // Null values are treated as empty text, so they match only an empty filter text.
              continue;
            }
            // Key and label are the same raw value.
            suggestedValues.add( new LocalizedKey( value, value ) );

          }
          return suggestedValues;
        }

      }
    }
    return null;
  }

}
