/*
 * Serves four report tables built from user and group management: a list of fields for each user,
 * a table of many users, a table of groups, and a table pairing groups with members.
 * getTableSourceInfos names the tables, while getColumns and getColumnEntries define their
 * columns; getColumnEntries adds one column for each qualifying field definition.
 * getTableSourceData first picks a set of IDs: a prompted user, a user search capped at 10000
 * entries, or all groups except the all-users group. It then returns a SimpleResultSet subclass
 * whose next() builds rows from those IDs. For UserAdhoc and UserGroups, the column list from
 * getColumnEntries decides both the column names and the index where each row value is placed.
 */
package com.inet.report.adhoc.server.api.datasource;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.datasource.DataSourceUtils.ColumnInfoWithLabel;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The configuration class for the data sources. <br/>
 * Contains the configuration for all generated tables.<br/>
 * By default one table is generated that provides the user masterdata fields for a single entry (table "User").<br/>
 * Optionally one table might be requested that provides the fields as rows for multiple entries. (table "UserAdhoc")<br/>
 * Optionally one table might be requested that provides the user groups. (table "UserGroups")<br/>
 * Optionally one table might be requested that provides the memberships of each group. (table "UserGroupMemberships")<br/>
 * <br/>
 * Example user table:
 * <table>
 * <caption>example "User" table</caption>
 * <thead><tr><td>userGUID</td><td>Label</td><td>FieldKey</td><td>Value</td></tr></thead>
 * <tbody><tr><td>4ad41214-0000-b496-53b5-fecc00000011</td><td>Full Name</td><td>user.masterdata.fieldname.Name</td><td>Text</td></tr>
 * <tr><td></td><td>Phone</td><td>user.masterdata.fieldname.phone</td><td>Text</td></tr>
 * <tr><td></td><td>EMail</td><td>user.masterdata.fieldname.Email</td><td>Text</td></tr></tbody>
 * </table>
 *
 *
 * Example custom user table:
 * <table>
 * <caption>example "UserAdhoc" table</caption>
 * <thead><tr><td>userGUID</td><td>username</td><td>fieldname.Name</td><td>fieldname.phone</td><td>fieldname.Email</td></tr></thead>
 * <tbody><tr><td>4ad41214-0000-b496-53b5-fecc00000011</td><td>sample</td><td>Sample Person</td><td>555 0100</td><td>sample@mail.example</td></tr>
 * </tbody></table>
 *
 * Example user group table:
 * <table>
 * <caption>example "UserGroups" table</caption>
 * <thead><tr><td>usergroupid</td><td>usergroupname</td><td>grouptype</td><td>user.masterdata.fieldname.SomeField</td></tr></thead>
 * <tbody><tr><td>b6d76fdd-d05c-42d7-b9cb-d9dde4b541ef</td><td>G1</td><td>Background</td><td>12</td></tr>
 * <tr><td>2cfc911a-3fe0-4bd5-a88d-01794458548c</td><td>G2</td><td>Employee</td><td>somevalue</td></tr></tbody>
 * </table>
 *
 * Example user group membership table:
 * <table>
 * <caption>example "UserGroupMemberships" table</caption>
 * <thead><tr><td>userGUID</td><td>usergroupid</td></tr></thead>
 * <tbody><tr><td>4ad41214-0000-b496-53b5-fecc00000011</td><td>b6d76fdd-d05c-42d7-b9cb-d9dde4b541ef</td></tr>
 * <tr><td>4ad41214-0000-5384-dbf3-02a000000022</td><td>b6d76fdd-d05c-42d7-b9cb-d9dde4b541ef</td></tr>
 * <tr><td>4ad41214-0000-00dc-7d9e-2a1000000027</td><td>b6d76fdd-d05c-42d7-b9cb-d9dde4b541ef</td></tr>
 * <tr><td>4ad41214-0000-5384-dbf3-02a000000022</td><td>2cfc911a-3fe0-4bd5-a88d-01794458548c</td></tr></tbody>
 * </table>
 *
 */
@InternalApi
public class UserDataSourceConfiguration extends BaseDataFactory
{
  public static final String DATASOURCE_USERS = "Users";

  /**
   * Name of the input parameter whose value is a JSON string parsed into DataViewConditions to
   * filter users; getColumns appends a column with this name to the UserAdhoc table.
   */
  public static final String PROMPT_USER_SEARCH_CONDITIONS = "UserSearchPhrase";

  /**
   * Table name for the table that allows to see multiple users.
   */
  public static final String TABLE_NAME_USER_ADHOC = "UserAdhoc";

  /**
   * Table name for the user group entries.
   */
  public static final String TABLE_NAME_USER_GROUPS = "UserGroups";

  /**
   * Table name for the memberships of each group.
   */
  public static final String TABLE_NAME_USER_GROUP_MEMBERSHIPS = "UserGroupMemberships";

  //Columns:
  /**
   * Column name for the user name (for user adhoc tables)
   */
  public static final String COLUMN_USER_NAME = "username";

  /**
   * Column name for the user guid (for user adhoc tables)
   */
  public static final String COLUMN_USER_GUID = "userGUID";

  /**
   * Column name for the user active state (true/false)
   */
  public static final String COLUMN_USER_ACTIVE = "userActive";

  /**
   * Column name for the user locked state (true/false)
   */
  public static final String COLUMN_USER_LOCKED = "userLocked";

  /**
   * Column name for the user group guid (for user group tables)
   */
  public static final String COLUMN_USERGROUP_ID = "usergroupid";

  /**
   * Column name for the user group name (for user group tables)
   */
  public static final String COLUMN_USERGROUP_NAME = "usergroupname";

  /**
   * Column name for the user group type (for user group tables)
   */
  public static final String COLUMN_USERGROUP_TYPE = "grouptype";

  @Override
  public boolean getReportDataPerInstance()
  {
    return true;
  }

  /**
   * The switch resolves the ID set first. For User and UserAdhoc the set holds user GUIDs; for
   * UserGroups and UserGroupMemberships it holds group GUIDs, despite the variable name. Each
   * table branch below then wraps that set in its own result set, and an unknown identifier throws
   * UnsupportedOperationException from the switch.
   */
  @Override
  @Nonnull
  public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
  {
    Set<GUID> usersToShow;
    List<PromptField> inputParams = ts.getInputParameters();
    switch( ts.getDatabaseIdentifier() )
    {
      case "User":
        // Only the first input parameter is used, and its value may be a String or a GUID; either
        // becomes a one-element set. With no parameters the case falls through to the search
        // below, and since no prompt is present the User table then lists all users up to the cap.
        if( !inputParams.isEmpty() )
        {
          Object value = inputParams.get( 0 ).getValue();
          GUID guid = value instanceof String ? GUID.valueOf( (String)value ) : (GUID)value;
          usersToShow = Collections.singleton( guid );
          break;
        }
        // without a user parameter fall through and show the search result
      case TABLE_NAME_USER_ADHOC:{
        // Show search result
        Optional<PromptField> promptField = ts.getInputParameters().stream()
            .filter( field -> field.getName().equals( PROMPT_USER_SEARCH_CONDITIONS ) )
            .findFirst();
        UserManager userManager = UserManager.getInstance();
        // A present but empty prompt value is treated like no filter, so all users are shown.
        if( promptField.isPresent() && !StringFunctions.isEmpty( (String)promptField.get().getValue() ) )
        {
          final DataViewConditions filterExpression = new Json().fromJson( (String)promptField.get().getValue(),
              DataViewConditions.class );
          final AndSearchExpression searchExpression = buildSearchExpressionFromFilter( filterExpression );
          final SearchCommand searchCommand = new SearchCommand( searchExpression );
          // The search result is capped at 10000 entries, and collecting the IDs into a set drops
          // duplicates.
          searchCommand.setResultLimit( 10000 );
          usersToShow = userManager.searchAsUser( searchCommand )
              .getEntries()
              .stream()
              .map( SearchResultEntry::getId )
              .collect( Collectors.toSet() );
        }
        else
        {
          // show all
          final SearchCommand searchCommand = new SearchCommand( new SearchExpression[0] );
          // An empty expression array is used to match every user, with the same cap of 10000 as
          // the filtered branch.
          searchCommand.setResultLimit( 10000 );
          usersToShow = userManager.searchAsUser( searchCommand )
              .getEntries()
              .stream()
              .map( SearchResultEntry::getId )
              .collect( Collectors.toSet() );
        }
      }
        break;
      case TABLE_NAME_USER_GROUP_MEMBERSHIPS:
        // Without the users-and-groups manager admin permission, the membership table gets an
        // empty ID set and yields no rows. With the permission, the case falls through to the
        // group search.
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
          usersToShow = Set.of();
          break;
        }
      case TABLE_NAME_USER_GROUPS:{
        // A StartsWith condition on the empty string matches every group name, so every group is
        // listed.
        SearchCommand searchCommand = new SearchCommand(
            new SearchCondition( "groupname", SearchCondition.SearchTermOperator.StartsWith, "" ) );
        usersToShow = UserGroupManager.getInstance().getSearchEngine().simpleSearch( searchCommand );
        // The all-users group is removed, so it never appears in the group table or in the
        // membership table.
        usersToShow.remove( UsersAndGroups.GROUPID_ALLUSERS );
      }
        break;
      default:
        throw new UnsupportedOperationException( ts.getDatabaseIdentifier() );
    }

    // User table: each user becomes one row for each available masterdata field that has a
    // non-empty rendered value.
    if( ts.getDatabaseIdentifier().equals( "User" ) )
    {
      UserManager userManager = UserManager.getInstance();

      // only the data columns, not the prompt column
      List<String> visibleColumns = getColumns( ts ).stream()
          .filter( c -> c.getColumnType() == 3 )
          .map( c -> c.getName() )
          .collect( Collectors.toList() );

      // filter to all user fields
      final List<UserFieldDefinition> fieldDefinitionList = DynamicExtensionManager.getInstance()
          .get( FieldDefinition.class )
          .stream()
          .filter( fd -> fd instanceof UserFieldDefinition
              && "user.masterdata".equals( fd.getGroupKey() ) ) // masterdata only
          .filter( fd -> fd.getFieldKey() != null )// just in case
          .sorted( ( o1,
                     o2 ) -> {
            // Ascending priority order, so the rows of one user follow the field priority.
            return Integer.compare( o1.getPriority(), o2.getPriority() );
          } )
          .map( fd -> (UserFieldDefinition)fd )
          .collect( Collectors.toList() );

      // Column names come from getColumns, filtered by column type. Rows are built by position:
      // GUID, label, field key, rendered value, then a trailing null.
      SimpleResultSet rs = new SimpleResultSet( visibleColumns.toArray( new String[visibleColumns.size()] ) )
      {
        // Iterator over the chosen user IDs; the first call to next() drains it completely.
        private final Iterator<GUID> userIterator = usersToShow.iterator();

        @Override
        public boolean next() throws SQLException
        {
          // Once the first call has stored rows, later calls only advance through them without
          // touching the iterator.
          if( getRowCount() > 0 )
          {
            // use existing row
            return super.next();
          }
          // All users are processed in one pass, and IDs with no user account are skipped.
          while( userIterator.hasNext() )
          {
            GUID userGUID = userIterator.next();
            UserAccount user = userManager.getUserAccount( userGUID );
            if( user != null && ts.getDatabaseIdentifier().equals( "User" ) )
            {
              for( UserFieldDefinition fieldDef : fieldDefinitionList )
              {
                if( !fieldDef.isAvailable( user ) )
                {
                  // skip as not available
                  continue;
                }

                //Label, FieldKey, Value
                FieldValue fieldValue = fieldDef.getFieldValue( user );
                // The value is rendered by the takeout renderer registered for the field's display
                // type. A failed renderer lookup gives an empty string, so the row is not added.
                String renderedValue = renderFieldValue( fieldDef.getDisplayType(), fieldValue );
                Object[] row = new Object[]{
                    userGUID.toString(), //
                    fieldDef.getLabel(), //
                    fieldDef.getFieldKey(), //
                    renderedValue, //
                    null};
                if( renderedValue != null && !renderedValue.isEmpty() )
                {
                  // only if there is a rendered value
                  getAllRows().add( row );
                }
              }
            }
          }

          // Moves onto the first stored row, or reports the end when no user had any rendered
          // field.
          return super.next();
        }

      };
      return new TableData( rs );
    }

    // UserAdhoc table: one row for each existing user, built on demand, one per call to next().
    if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_ADHOC ) )
    {
      // get selected column
      final UserManager userManager = UserManager.getInstance();
      // The same ordered entry list supplies the column names and the per-index values, so row[i]
      // always belongs to column i.
      final List<Entry<String, ColumnInfoWithLabel>> columns = getColumnEntries( ts.getDatabaseIdentifier() );
      List<String> visibleColumns = columns.stream().map( c -> c.getValue().getName() ).collect( Collectors.toList() );
      SimpleResultSet rs = new SimpleResultSet( visibleColumns.toArray( new String[columns.size()] ) )
      {
        private final Iterator<GUID> guidIterator = usersToShow.iterator();

        @Override
        public boolean next() throws SQLException
        {
          // Each call consumes GUIDs until it finds an existing user, appends exactly one row and
          // advances onto it; it returns false once the iterator is exhausted. For example, with
          // IDs {a, b} where b has no account, the first call yields the row for a and the second
          // returns false.
          while( guidIterator.hasNext() )
          {
            GUID guid = guidIterator.next();
            UserAccount user = userManager.getUserAccount( guid );
            if( user == null )
            {
              continue;
            }
            Object[] row = new Object[columns.size()];
            for( int i = 0; i < columns.size(); i++ )
            {
              Entry<String, ColumnInfoWithLabel> column = columns.get( i );
              if( column.getKey().equals( COLUMN_USER_GUID ) )
              {
                row[i] = user.getID().toString();
              }
              else if( column.getKey().equals( COLUMN_USER_NAME ) )
              {
                String displayName = user.getDisplayName();
                row[i] = displayName;
              }
              else if( column.getKey().equals( COLUMN_USER_ACTIVE ) )
              {
                row[i] = user.isActive();
              }
              else if( column.getKey().equals( COLUMN_USER_LOCKED ) )
              {
                // The locked column is true whenever the user has any value in the blockingnotice
                // field, whatever that value is.
                Object invalidNotice = user.getValue( userManager.getField( "blockingnotice" ) );
                row[i] = invalidNotice != null;
              }
              else
              {
                // Only field columns of type 3 get a value here; any other column that is not one
                // of the four fixed keys stays null.
                if( column.getValue().getColumnType() == 3 )
                {
                  // use embedded field
                  UserField field = UsersAndGroups.getFieldByKey( column.getKey() );
                  // Fields flagged for display get the display text of their field type; all other
                  // fields are converted to a reporting value by DataSourceUtils.
                  if( DataSourceUtils.showDisplayValueForField( field ) )
                  {
                    Object value = user.getValue( field );
                    row[i] = field.getFieldType().getDisplayValue( value );
                  }
                  else
                  {
                    Object value = user.getValue( field );
                    row[i] = DataSourceUtils.convertFieldValueToReportingValue( value, field );
                  }
                }
              }
            }

            getAllRows().add( row );

            return super.next();
          }

          // finished
          return false;
        }
      };

      return new TableData( rs );
    }
    else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUPS ) )
    {
      // get selected column
      final UserGroupManager groupManager = UserGroupManager.getInstance();
      // UserGroups table: one row for each existing group, with values placed by column index as
      // in UserAdhoc.
      final List<Entry<String, ColumnInfoWithLabel>> columns = getColumnEntries( ts.getDatabaseIdentifier() );
      List<String> visibleColumns = columns.stream().map( c -> c.getValue().getName() ).collect( Collectors.toList() );
      SimpleResultSet rs = new SimpleResultSet( visibleColumns.toArray( new String[columns.size()] ) )
      {
        private final Iterator<GUID> groupIterator = usersToShow.iterator();

        @Override
        public boolean next() throws SQLException
        {
          while( groupIterator.hasNext() )
          {
            GUID guid = groupIterator.next();
            // Skips IDs for which the group manager returns no group.
            UserGroupInfo group = groupManager.getGroup( guid );
            if( group == null )
            {
              continue;
            }
            Object[] row = new Object[columns.size()];
            for( int i = 0; i < columns.size(); i++ )
            {
              Entry<String, ColumnInfoWithLabel> column = columns.get( i );
              if( column.getKey().equals( COLUMN_USERGROUP_ID ) )
              {
                row[i] = guid.toString();
              }
              else if( column.getKey().equals( COLUMN_USERGROUP_NAME ) )
              {
                String displayName = group.getDisplayName();
                row[i] = displayName;
                // Only the direct parent is prefixed: a group G2 under a parent Staff shows as
                // Staff/G2, even if Staff itself has a parent.
                if( group.getParentID() != null )
                {
                  UserGroupInfo parent = groupManager.getGroup( group.getParentID() );
                  if( parent != null )
                  {
                    row[i] = parent.getDisplayName() + "/" + row[i];
                  }
                }
              }
              else if( column.getKey().equals( COLUMN_USERGROUP_TYPE ) )
              {
                // The cell holds the display name of the first registered group type definition
                // whose type equals the group's type; if none matches, the cell stays null.
                List<GroupTypeDef> list = ServerPluginManager.getInstance().get( GroupTypeDef.class );
                for( GroupTypeDef gtd : list )
                {
                  GroupType groupType = gtd.getGroupType();
                  if( group.getType().equals( groupType ) )
                  {
                    row[i] = gtd.getDisplayName();
                    break;
                  }
                }

              }
              else
              {
                if( column.getValue().getColumnType() == 3 )
                {
                  // use embedded field
                  UserGroupField field = UsersAndGroups.getGroupFieldByKey( column.getKey() );
                  // Unlike UserAdhoc, fields that are not shown as display text are passed through
                  // as the raw stored value, with no conversion.
                  if( DataSourceUtils.showDisplayValueForField( field ) )
                  {
                    row[i] = field.getFieldType().getDisplayValue( group.getValue( field ) );
                  }
                  else
                  {
                    row[i] = group.getValue( field );
                  }
                }
              }
            }

            getAllRows().add( row );

            return super.next();
          }

          // finished
          return false;
        }
      };
      return new TableData( rs );
    }
    else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUP_MEMBERSHIPS ) )
    {
      // get selected column
      final UserGroupManager groupManager = UserGroupManager.getInstance();

      // Columns come from getColumns, not getColumnEntries, and only the userGUID and usergroupid
      // columns are filled.
      List<ColumnInfo> columns = getColumns( ts );
      List<String> visibleColumns = columns.stream().map( c -> c.getName() ).collect( Collectors.toList() );
      SimpleResultSet rs = new SimpleResultSet( visibleColumns.toArray( new String[columns.size()] ) )
      {
        private final Iterator<GUID> groupGuidIterator = usersToShow.iterator();

        // Remaining members of the current group. It starts as an immutable empty list, but
        // remove(0) is reached only after the list has been replaced by a mutable copy.
        private List<GUID> userIds = List.of();

        // Group GUID written next to each member taken from userIds.
        private GUID groupId;

        @Override
        public boolean next() throws SQLException
        {
          // When the members of the current group are used up, this advances to the next group
          // that has members, skipping IDs with no group.
          if( userIds.isEmpty() )
          {
            while( groupGuidIterator.hasNext() )
            {
              GUID guid = groupGuidIterator.next();
              UserGroupInfo group = groupManager.getGroup( guid );
              if( group == null )
              {
                continue;
              }
              Set<GUID> memberIDs = group.getMemberIDs();
              if( memberIDs.isEmpty() )
              {
                // A group without direct members borrows the member list of its direct parent. For
                // example, an empty group B under a parent A with members u1 and u2 yields the
                // rows (u1, B) and (u2, B).
                if( group.getParentID() != null )
                {
                  UserGroupInfo parent = groupManager.getGroup( group.getParentID() );
                  if( parent != null )
                  {
                    memberIDs = parent.getMemberIDs();
                  }
                }
                if( memberIDs.isEmpty() )
                {
                  // skip
                  continue;
                }
              }
              // A list copy is needed because members are consumed with remove(0), which a Set
              // does not offer.
              userIds = new ArrayList<>( memberIDs );
              groupId = guid;

              // found a group with members -> try to render the first one
              break;
            }
            // Still empty after the loop means no further group has members, so the table ends.
            if( userIds.isEmpty() )
            {
              // no more members to fill -> finished
              return false;
            }
          }
          Object[] row = new Object[columns.size()];
          // Each call emits exactly one member-group pair, so a group with three members produces
          // three consecutive rows.
          GUID userGuid = userIds.remove( 0 );
          for( int i = 0; i < columns.size(); i++ )
          {
            ColumnInfo column = columns.get( i );
            if( column.getName().equals( COLUMN_USER_GUID ) )
            {
              row[i] = userGuid.toString();
            }
            else if( column.getName().equals( COLUMN_USERGROUP_ID ) )
            {
              row[i] = groupId.toString();
            }
          }
          getAllRows().add( row );

          return super.next();
        }
      };
      return new TableData( rs );
    }

    throw new ReportException( "Unknown database table: " + ts.getDatabaseIdentifier(),
                               ReportErrorCode.invalidDataSourceFile.getErrorCodeNumber() );

  }

  /**
   * Looks up the takeout renderer registered under the display type name and lets it render the
   * field value. An IllegalStateException from the lookup is logged and turned into an empty
   * string, which the User table treats as having no value.
   */
  private static String renderFieldValue( String displayType, FieldValue fieldValue )
  {
    Object displayValue = null;
    TakeoutDataRenderer exportHandler;
    try
    {
      exportHandler =
          ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, displayType, true );
    }
    catch( IllegalStateException e )
    {
      // server configuration error
      AdHocServerPlugin.LOGGER.error( e );
      return "";
    }
    String renderedValue = exportHandler.render( fieldValue );
    return renderedValue;
  }

  /**
   * Lists the four tables, each with null for the first two TableSourceInfo arguments and 20 for
   * the last. The result does not depend on the given data source or catalog, and Map.of makes it
   * immutable.
   */
  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds,
                                                           String catalog ) throws ReportException
  {
    return Map.of( "User", new TableSourceInfo( null, null, //
                                                "User",
                                                20 ),
                   TABLE_NAME_USER_ADHOC, new TableSourceInfo( null, null, //
                                                               TABLE_NAME_USER_ADHOC, 20 //
                   ), TABLE_NAME_USER_GROUPS, new TableSourceInfo( null, null, //
                                                                   TABLE_NAME_USER_GROUPS, 20 //
                   ), TABLE_NAME_USER_GROUP_MEMBERSHIPS, new TableSourceInfo( null, null, //
                                                                              TABLE_NAME_USER_GROUP_MEMBERSHIPS,

                                                                              20 //
                   ) );
  }

  /**
   * User gets four data columns plus a UserGUID column built with the five-argument constructor.
   * UserAdhoc gets the entries from getColumnEntries plus the search-phrase column, and UserGroups
   * gets only those entries. UserGroupMemberships has the two GUID columns, and any other
   * identifier yields an empty list.
   */
  @Nonnull
  @Override
  public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
  {
    List<ColumnInfo> ret = new ArrayList<>();
    if( ts.getDatabaseIdentifier().equals( "User" ) )
    {
      ret.add( new ColumnInfo( "UserGUID", 11 ) );
      ret.add( new ColumnInfo( "Label", 11 ) );
      ret.add( new ColumnInfo( "FieldKey", 11 ) );
      ret.add( new ColumnInfo( "Value", 11 ) );
      // prompt column for the user
      ret.add( new ColumnInfo( "UserGUID", 11, 1, 12, 0 ) );
    }
    else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_ADHOC ) )
    {
      // The search-phrase column is appended after all entry columns, so the entry columns keep
      // the indices that getTableSourceData uses.
      ret = getColumnEntries( ts.getDatabaseIdentifier() ).stream().map( k -> k.getValue() ).collect( Collectors.toList() );
      // column for the search user
      ret.add( new ColumnInfo( PROMPT_USER_SEARCH_CONDITIONS, 11, 1, 12, 0 ) );
    }
    else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUPS ) )
    {
      ret = getColumnEntries( ts.getDatabaseIdentifier() ).stream().map( k -> k.getValue() ).collect( Collectors.toList() );
    }
    else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUP_MEMBERSHIPS ) )
    {
      ret.add( new ColumnInfo( COLUMN_USER_GUID, 11 ) );
      ret.add( new ColumnInfo( COLUMN_USERGROUP_ID, 11 ) );
    }

    return ret;
  }

  /**
   * Get the column entries which could be shown.
   *
   * @param tableName
   *          the table name
   * @return the list with column name, ColumnInfo
   */
  private List<Entry<String, ColumnInfoWithLabel>> getColumnEntries( String tableName )
  {
    // get selected column
    List<Entry<String, ColumnInfoWithLabel>> ret = new ArrayList<>();
    // Fixed columns come first in a set order: GUID, name, active and locked for users; ID, name
    // and type for groups. The active and locked columns use type 8, all others type 11.
    if( tableName.equals( TABLE_NAME_USER_ADHOC ) )
    {
      ret.add( Map.entry( COLUMN_USER_GUID, new ColumnInfoWithLabel( COLUMN_USER_GUID, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_userguid" ), 11 ) ) );
      ret.add( Map.entry( COLUMN_USER_NAME, new ColumnInfoWithLabel( COLUMN_USER_NAME, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_username" ), 11 ) ) );
      ret.add( Map.entry( COLUMN_USER_ACTIVE, new ColumnInfoWithLabel( COLUMN_USER_ACTIVE, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_user_active" ), 8 ) ) );
      ret.add( Map.entry( COLUMN_USER_LOCKED, new ColumnInfoWithLabel( COLUMN_USER_LOCKED, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_user_locked" ), 8 ) ) );
    }
    else if( tableName.equals( TABLE_NAME_USER_GROUPS ) )
    {
      ret.add( Map.entry( COLUMN_USERGROUP_ID, new ColumnInfoWithLabel( COLUMN_USERGROUP_ID, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_usergroupid" ), 11 ) ) );
      ret.add( Map.entry( COLUMN_USERGROUP_NAME, new ColumnInfoWithLabel( COLUMN_USERGROUP_NAME,
                                                                          AdHocServerPlugin.SERVER_MSG
                                                                              .getMsg( "column_usergroupname" ),
                                                                          11 ) ) );
      ret.add( Map.entry( COLUMN_USERGROUP_TYPE, new ColumnInfoWithLabel( COLUMN_USERGROUP_TYPE, AdHocServerPlugin.SERVER_MSG
          .getMsg( "column_usergrouptype" ), 11 ) ) );
    }
    // Field definitions are sorted by ascending priority, so the generated columns appear in that
    // order after the fixed ones.
    List<FieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
    Collections.sort( fieldDefs, ( o1, o2 ) -> {
      return o1.getPriority() - o2.getPriority();
    } );
    for( FieldDefinition fieldDef : fieldDefs )
    {
      // A definition qualifies when it has a display type, a field key and a label, and matches
      // the grouping type of the table. User and group field definitions must also report
      // themselves available when asked with null.
      if( fieldDef.getDisplayType() != null //
          && ( !tableName.equals( TABLE_NAME_USER_ADHOC ) || fieldDef.getGroupingType() == Type.user )//
          && ( !tableName.equals( TABLE_NAME_USER_GROUPS ) || fieldDef.getGroupingType() == Type.group )
          && fieldDef.getFieldKey() != null //
          && fieldDef.getLabel() != null//
          && ( !( fieldDef instanceof UserFieldDefinition ) || ( (UserFieldDefinition)fieldDef )
              .isAvailable( null ) )//
          && ( !( fieldDef instanceof GroupFieldDefinition ) || ( (GroupFieldDefinition)fieldDef )
              .isAvailable( null ) ) )
      {
        Field field = null;
        // For table names other than UserAdhoc and UserGroups no field is resolved, so every
        // definition is skipped and the result is empty.
        if( tableName.equals( TABLE_NAME_USER_ADHOC ) )
        {
          field = UsersAndGroups.getFieldByKey( fieldDef.getFieldKey() );
        }
        else if( tableName.equals( TABLE_NAME_USER_GROUPS ) )
        {
          field = UsersAndGroups.getGroupFieldByKey( fieldDef.getFieldKey() );
        }

        // Definitions whose key resolves to no field are skipped, with a debug message.
        if( field == null )
        {
          AdHocServerPlugin.LOGGER.debug( "No field for def " + fieldDef.getFieldKey() );
          continue;
        }

        // Fields shown as display text become type 11 columns holding rendered text; all other
        // fields take the report type mapped from their API field type. In both cases the field
        // key is used as the entry key and as the column name.
        if( DataSourceUtils.showDisplayValueForField( field ) )
        {
          // get rendered value
          ColumnInfoWithLabel col =
              new ColumnInfoWithLabel( fieldDef.getFieldKey(), fieldDef.getLabel(), 11 );
          ret.add( Map.entry( fieldDef.getFieldKey(), col ) );
        }
        else
        {
          // get value
          int columnType = DataSourceUtils.apiFieldTypeToReportFieldType( field );
          ColumnInfoWithLabel columnInfo =
              new ColumnInfoWithLabel( fieldDef.getFieldKey(), fieldDef.getLabel(), columnType );
          ret.add( Map.entry( fieldDef.getFieldKey(), columnInfo ) );
        }
      }
    }
    return ret;
  }

  /**
   * Create search expression from the DataViewConditions.
   *
   * @param filterExpression
   *          the DataViewConditions containing conditions
   * @return the search expression
   */
  public static AndSearchExpression buildSearchExpressionFromFilter( @Nonnull DataViewConditions filterExpression )
  {
    // Delegates to DataSourceUtils with the UserAdhoc table name, a resolver from key to user
    // field, the user search engine and an empty map.
    AndSearchExpression searchPhrase = DataSourceUtils.buildSearchPhraseExpression( filterExpression, TABLE_NAME_USER_ADHOC, //
                                                                                    k -> UsersAndGroups.getFieldByKey( k ),
                                                                                    UserManager.getInstance()
                                                                                        .getSearchEngine(),
                                                                                    Map.of() );
    return searchPhrase;
  }

}
