/*
 * Serves the users, user groups and group memberships of the user management as report tables.
 * getTableSourceInfos lists the four tables, and getColumns together with createColumnEntries
 * describes their columns. getTableSourceData first collects the GUIDs of the users or groups to
 * report, then wraps them in a SimpleResultSet whose overridden next() turns those GUIDs into
 * rows. The User table builds all its rows in a single next() call, while UserAdhoc, UserGroups
 * and UserGroupMemberships append one row per call. Search phrases arrive as JSON and are turned
 * into user search expressions by buildSearchExpressionFromFilter.
 */
package com.inet.report.adhoc.server.api.datasource;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.Field;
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
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * CR/R data adapter for static master users.
 */
@InternalApi
public class UserDataSourceConfiguration extends BaseDataFactory {

    /**
     * Internal name of this data source in data source selection file.
     *
     */
    public static final String DATASOURCE_USERS = "Users"; //$NON-NLS-1$

    /**
     * Internal name of prompt field with search conditions.
     *
     */
    public static final String PROMPT_USER_SEARCH_CONDITIONS = "UserSearchPhrase"; //$NON-NLS-1$

    /**
     * Internal name of fixed static master users table
     */
    public static final String TABLE_NAME_USER_ADHOC = "UserAdhoc"; //$NON-NLS-1$

    /**
     * Internal name of the user group table; its rows come from a group search with the all-users
     * group removed.
     */
    public static final String TABLE_NAME_USER_GROUPS = "UserGroups"; //$NON-NLS-1$

    /**
     * Internal name of the table pairing user GUIDs with group GUIDs; getTableSourceData returns
     * no rows for it unless the caller has the users-and-groups manager permission.
     */
    public static final String TABLE_NAME_USER_GROUP_MEMBERSHIPS = "UserGroupMemberships"; //$NON-NLS-1$

    /**
     * Fixed static master user column key with the user name
     */
    public static final String COLUMN_USER_NAME = "username"; //$NON-NLS-1$

    /**
     * Fixed static master user column key with guid
     */
    public static final String COLUMN_USER_GUID = "userGUID"; //$NON-NLS-1$

    /**
     * Fixed static master user column key whether user is active
     */
    public static final String COLUMN_USER_ACTIVE = "userActive"; //$NON-NLS-1$

    /**
     * Fixed static master user column key whether user is locked
     */
    public static final String COLUMN_USER_LOCKED = "userLocked"; //$NON-NLS-1$

    /**
     * Fixed static master group column key with guid
     */
    public static final String COLUMN_USERGROUP_ID = "usergroupid"; //$NON-NLS-1$

    /**
     * Fixed static master group column key with name
     */
    public static final String COLUMN_USERGROUP_NAME = "usergroupname"; //$NON-NLS-1$

    /**
     * Fixed static master group column key with type
     */
    public static final String COLUMN_USERGROUP_TYPE = "grouptype"; //$NON-NLS-1$

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * Works in two phases. The switch collects the GUIDs to report, and the table identifier then
     * picks which anonymous SimpleResultSet turns those GUIDs into rows. Each result set keeps its
     * own iterator over the collected set, so rows are built only as next() is called.
     */
    @Override
    public @Nonnull TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException {
        final List<PromptField> parameters = ts.getInputParameters();
        // get all users available for this report
        Set<GUID> userGUIDs;
        switch (ts.getDatabaseIdentifier()) {
            case "User":
                // Only the first input parameter is read for the User table, and its value may be
                // either a GUID string or a GUID; the singleton set then yields that one user.
                if (!parameters.isEmpty()) {
                    // the prompt field holds the guid of the user
                    final Object promptValue = parameters.get(0).getValue();
                    userGUIDs = Collections.singleton(promptValue instanceof String ? GUID.valueOf((String)promptValue)
                        : (GUID)promptValue);
                    break;
                }
                // without a user guid all users are searched
            case UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC:
                // Reached by UserAdhoc and, through fall-through from the case above, by the User
                // table when it has no input parameters. The search phrase is looked up by name,
                // so the order of input parameters does not matter here.
                final Optional<PromptField> conditionsOpt =
                    ts.getInputParameters().stream() //
                    .filter(pf -> pf.getName().equals(UserDataSourceConfiguration.PROMPT_USER_SEARCH_CONDITIONS)) //
                    .findFirst();
                final UserManager userManager = UserManager.getInstance();
                // A missing or empty phrase runs a SearchCommand with no expression; otherwise the
                // phrase is parsed as JSON into DataViewConditions and turned into an AND
                // expression.
                if (!conditionsOpt.isPresent() || StringFunctions.isEmpty((String)conditionsOpt.get().getValue())) {
                    userGUIDs =
                        userManager.searchAsUser(new SearchCommand()).getEntries().stream().map(e -> e.getId())
                        .collect(Collectors.toSet());
                } else {
                    final AndSearchExpression searchExpression =
                        buildSearchExpressionFromFilter(new Json().fromJson((String)conditionsOpt.get().getValue(),
                                                                            DataViewConditions.class));
                    userGUIDs = userManager.searchAsUser(new SearchCommand(searchExpression)).getEntries().stream()
                        .map(e -> e.getId()).collect(Collectors.toSet());
                }
                break;
            // When the permission check fails, the break leaves an empty set, so the result set
            // returns no rows. With permission, execution falls through to the group search, and
            // memberships are then built group by group.
            case UserDataSourceConfiguration.TABLE_NAME_USER_GROUP_MEMBERSHIPS:
                // ensure the user have admin permissions for this datasource
                if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
                    userGUIDs = Set.of();
                    break;
                }
            case UserDataSourceConfiguration.TABLE_NAME_USER_GROUPS:
                // The group search runs a StartsWith condition on groupname with an empty prefix,
                // and its result set of group GUIDs is then shrunk in place.
                final SearchCommand searchCommand =
                    new SearchCommand(new SearchCondition("groupname", SearchCondition.SearchTermOperator.StartsWith,
                        ""));
                final UserGroupManager ugManager = UserGroupManager.getInstance();
                userGUIDs = ugManager.getSearchEngine().simpleSearch(searchCommand);
                // remove the all users group from the list
                userGUIDs.remove(UsersAndGroups.GROUPID_ALLUSERS);
                break;
            // Any identifier other than the four table names ends here with the identifier as the
            // exception message.
            default:
                throw new UnsupportedOperationException(ts.getDatabaseIdentifier());
        }
        // create result set

        if (ts.getDatabaseIdentifier().equals("User")) {
            final UserManager userManager = UserManager.getInstance();
            // Keeps only the names of columns whose column type equals 3; these names become the
            // column names of the result set.
            final List<String> columnKeys =
                getColumns(ts).stream().filter(c -> c.getColumnType() == 3).map(ci -> ci.getName())
                .collect(Collectors.toList());
            // the master data field definitions of users, sorted by priority
            final List<UserFieldDefinition> userFieldDefinitionList = DynamicExtensionManager.getInstance()
                .get(FieldDefinition.class).stream() //
                .filter(def -> def instanceof UserFieldDefinition
                    && "user.masterdata".equals(def.getGroupKey())
                    && (def.getFieldKey()) != null) //
                .map(f -> (UserFieldDefinition)f)
                .sorted((f1, f2) -> Integer.compare(f1.getPriority(), f2.getPriority())) //
                .collect(Collectors.toList());
            // The rows of this result set are all built at once; the field definitions list above
            // is shared by every user.
            return new TableData(new SimpleResultSet(columnKeys.toArray(new String[columnKeys.size()])) {
                /**
                 * Id iterator to get next guid.
                 */
                private final Iterator<GUID> guidIterator = userGUIDs.iterator();

                @Override
                public boolean next() throws SQLException {
                    // the AbstractSqlResultSet calls next() at least once to retrieve the meta data
                    // e.g. column count and column info, ...
                    if (getRowCount() > 0) {
                        // After rows exist, later calls only advance the cursor over rows built
                        // earlier.
                        return super.next();
                    }
                    // When no rows exist yet, every remaining GUID is consumed in this single
                    // call, so the whole table is built before the first row is returned.
                    while (guidIterator.hasNext()) {
                        GUID guid = guidIterator.next();
                        UserAccount userAccount = userManager.getUserAccount(guid);
                        if (userAccount != null) {
                            if (ts.getDatabaseIdentifier().equals("User")) {
                                for (UserFieldDefinition field : userFieldDefinitionList) {
                                    // Fields not available for this account are skipped before any
                                    // rendering is done.
                                    if (!field.isAvailable(userAccount)) {
                                        continue;
                                    }
                                    FieldValue value = field.getFieldValue(userAccount);
                                    String sValue = renderFieldValue(field.getDisplayType(), value);

                                    // A row has five slots to match the five columns of getColumns
                                    // for the User table: GUID string, label, field key and
                                    // rendered value, with the fifth slot left null. A user with
                                    // three available, non-empty fields therefore adds three rows.
                                    Object[] row = new Object[5];
                                    row[0] = guid.toString();
                                    row[1] = field.getLabel();
                                    row[2] = field.getFieldKey();
                                    row[3] = sValue;

                                    // Empty or null values produce no row; this also drops fields
                                    // whose renderer could not be found, since renderFieldValue
                                    // then returns an empty string.
                                    if (sValue == null || sValue.isEmpty()) {
                                        continue;
                                    }
                                    getAllRows().add(row);
                                }
                            }
                        }
                    }
                    return super.next();
                }
            });
        }
        if (ts.getDatabaseIdentifier().equals(UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC)) {
            final UserManager userManager = UserManager.getInstance();
            // The columns come straight from createColumnEntries, so unlike getColumns they do not
            // include the search phrase column, and row width equals this list's size.
            List<Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel>> columns =
                createColumnEntries(ts.getDatabaseIdentifier());

            return new TableData(new SimpleResultSet(columns //
                .stream().map(e -> e.getValue().getName()).collect(Collectors.toList()) //
                .toArray(new String[columns.size()])) {
                /**
                 * Id iterator to get next guid.
                 */
                private final Iterator<GUID> guidIterator = userGUIDs.iterator();

                @Override
                public boolean next() throws SQLException {
                    // Each call consumes GUIDs only until one valid account is found, so at most
                    // one row is added per call. GUIDs with no account are skipped silently.
                    while (guidIterator.hasNext()) {
                        GUID guid = guidIterator.next();
                        UserAccount userAccount = userManager.getUserAccount(guid);
                        if (userAccount == null) {
                            continue;
                        }
                        Object[] row = new Object[columns.size()];
                        for (int i = 0; i < columns.size(); i++) {
                            Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel> column = columns.get(i);
                            // is userGuid
                            if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USER_GUID)) {
                                row[i] = userAccount.getID();
                            } else if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USER_NAME)) {
                                row[i] = userAccount.getDisplayName();
                            } else if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USER_ACTIVE)) {
                                row[i] = userAccount.isActive();
                            } else if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USER_LOCKED)) {
                                // An account counts as locked when it has any value for the
                                // "blockingnotice" field, whatever that value is.
                                row[i] = userAccount.getValue(
                                    userManager.getField("blockingnotice")) != null;
                            } else if (column.getValue().getColumnType() == 3) {
                                UserField field = UsersAndGroups.getFieldByKey(column.getKey());
                                // Fields flagged for display get their formatted display value,
                                // while the others are converted to the reporting value by
                                // DataSourceUtils. Only columns of type 3 reach this branch.
                                if (DataSourceUtils.showDisplayValueForField(field)) {
                                    row[i] = field.getFieldType().getDisplayValue(userAccount.getValue(field));
                                } else {
                                    // use the reporting value
                                    Object value = userAccount.getValue(field);
                                    row[i] = DataSourceUtils.convertFieldValueToReportingValue(value, field);
                                }
                            }
                        }
                        // The row is appended before super.next() so that the cursor moves onto
                        // the row just built.
                        getAllRows().add(row);
                        return super.next();
                    }
                    // Returns false once the GUID iterator is exhausted, ending the table.
                    return false;
                }
            });
        } else if (ts.getDatabaseIdentifier().equals(UserDataSourceConfiguration.TABLE_NAME_USER_GROUPS)) {
            final UserGroupManager userGroupManager = UserGroupManager.getInstance();
            // Same row-per-call scheme as the user table, but the GUIDs are group IDs resolved
            // through the group manager.
            List<Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel>> columns =
                createColumnEntries(ts.getDatabaseIdentifier());

            return new TableData(new SimpleResultSet( //
                columns.stream().map(e -> e.getValue().getName()).collect(Collectors.toList()) //
                .toArray(new String[columns.size()])) {

                /**
                 * Id iterator to get next guid.
                 */
                private final Iterator<GUID> guidIterator = userGUIDs.iterator();

                @Override
                public boolean next() throws SQLException {
                    while (guidIterator.hasNext()) {
                        GUID guid = guidIterator.next();
                        UserGroupInfo groupInfo = userGroupManager.getGroup(guid);
                        if (groupInfo == null) {
                            continue;
                        }
                        Object[] row = new Object[columns.size()];
                        for (int i = 0; i < columns.size(); i++) {
                            Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel> column = columns.get(i);
                            if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USERGROUP_ID)) {
                                row[i] = guid;
                            } else if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USERGROUP_NAME)) {
                                // get the user group name with the parent folder
                                row[i] = groupInfo.getDisplayName();
                                // Only the direct parent is prepended. For example, a group
                                // "Sales" whose parent is "Org" shows as "Org/Sales", and a
                                // missing parent leaves the plain name.
                                if (groupInfo.getParentID() != null) {
                                    UserGroupInfo parentInfo = userGroupManager.getGroup(groupInfo.getParentID());
                                    if (parentInfo != null) {
                                        row[i] = parentInfo.getDisplayName() + "/" + row[i];
                                    }
                                }
                            } else if (column.getKey().equals(UserDataSourceConfiguration.COLUMN_USERGROUP_TYPE)) {
                                // Uses the display name of the first registered GroupTypeDef whose
                                // group type equals the group's type; if none matches, the cell
                                // stays null.
                                for (GroupTypeDef groupTypeDef : ServerPluginManager.getInstance()
                                    .get(GroupTypeDef.class)) {
                                    GroupType groupType = groupTypeDef.getGroupType();
                                    if (groupInfo.getType().equals(groupType)) {
                                        row[i] = groupTypeDef.getDisplayName();
                                        break;
                                    }
                                }
                            } else if (column.getValue().getColumnType() == 3) {
                                UserGroupField field = UsersAndGroups.getGroupFieldByKey(column.getKey());
                                // Fields flagged for display get their display value; otherwise
                                // the group's stored value is used unchanged.
                                if (DataSourceUtils.showDisplayValueForField(field)) {
                                    row[i] = field.getFieldType().getDisplayValue(groupInfo.getValue(field));
                                } else {
                                    // use the raw value
                                    row[i] = groupInfo.getValue(field);
                                }
                            }
                        }
                        getAllRows().add(row);
                        return super.next();
                    }
                    return false;
                }
            });
        } else if (ts.getDatabaseIdentifier().equals(UserDataSourceConfiguration.TABLE_NAME_USER_GROUP_MEMBERSHIPS)) {
            final UserGroupManager userGroupManager = UserGroupManager.getInstance();
            // The column list from getColumns holds userGUID and usergroupid, which are the two
            // names the row loop below fills.
            List<ColumnInfo> columns = getColumns(ts);

            return new TableData(new SimpleResultSet( //
                columns.stream().map(e -> e.getName()).collect(Collectors.toList()) //
                .toArray(new String[columns.size()])) {

                /**
                 * Id iterator to get next guid.
                 */
                private final Iterator<GUID> guidIterator = userGUIDs.iterator();
                // Members of the current group that still need a row; it starts empty so the first
                // call enters the loop below and loads a group.
                private List<GUID> pendingMemberIds = List.of();
                // GUID of the group whose members are being emitted, written into every row until
                // pendingMemberIds runs out.
                private GUID currentGroupGuid;

                @Override
                public boolean next() throws SQLException {
                    // Advances through groups until one yields members. Missing groups and groups
                    // with no members, not even through their parent, are skipped.
                    while (pendingMemberIds.isEmpty()) {
                        if (!guidIterator.hasNext()) {
                            return false;
                        }
                        GUID groupGuid = guidIterator.next();
                        UserGroupInfo groupInfo = userGroupManager.getGroup(groupGuid);
                        if (groupInfo == null) {
                            continue;
                        }
                        Set<GUID> memberIds = groupInfo.getMemberIDs();
                        // groups without own members use the members of their parent group
                        if (memberIds.isEmpty() && groupInfo.getParentID() != null) {
                            UserGroupInfo parentInfo = userGroupManager.getGroup(groupInfo.getParentID());
                            if (parentInfo != null) {
                                memberIds = parentInfo.getMemberIDs();
                            }
                        }
                        if (memberIds.isEmpty()) {
                            continue;
                        }
                        // The members are copied into an ArrayList so that remove(0) can take them
                        // one by one. For example, a group A with members u1 and u2 yields the
                        // rows (u1, A) and (u2, A) over two calls.
                        pendingMemberIds = new ArrayList<>(memberIds);
                        currentGroupGuid = groupGuid;
                        break;
                    }
                    Object[] row = new Object[columns.size()];
                    // The list is non-empty here, because the loop above exits only after setting
                    // a non-empty list or by returning false.
                    GUID memberId = pendingMemberIds.remove(0);
                    for (int i = 0; i < columns.size(); i++) {
                        ColumnInfo column = columns.get(i);
                        // These literals equal COLUMN_USER_GUID and COLUMN_USERGROUP_ID, the names
                        // getColumns gives this table.
                        if (column.getName().equals("userGUID")) {
                            row[i] = memberId;
                        } else if (column.getName().equals("usergroupid")) {
                            row[i] = currentGroupGuid;
                        }
                    }
                    // Exactly one row is appended per call, and super.next() then moves onto it.
                    getAllRows().add(row);
                    return super.next();
                }
            });
        }
        throw new ReportException("Unknown database table: " + ts.getDatabaseIdentifier(),
            ReportErrorCode.invalidDataSourceFile.getErrorCodeNumber());
    }

    /**
     * Convert the value of the field into a string.
     *
     * @param displayType the display type id
     * @param value the field value to be converted
     * @return the converted value
     */
    private static String renderFieldValue(String displayType, FieldValue value) {
        // Looks up the TakeoutDataRenderer registered under the display type name and lets it
        // format the value.
        String sValue = null;
        TakeoutDataRenderer takoutDataRenderer = null;
        try {
            takoutDataRenderer = ServerPluginManager.getInstance()
                .getSingleInstanceByName(TakeoutDataRenderer.class, displayType, true);
        } catch (IllegalStateException e) {
            // When the lookup throws IllegalStateException, the error is logged and an empty
            // string is returned, which getTableSourceData treats like an empty value and skips.
            AdHocServerPlugin.LOGGER.error(e);
            return "";
        }
        sValue = takoutDataRenderer.render(value);
        return sValue;
    }

    @Override
    public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog)
            throws ReportException {
        // Lists the four tables this factory serves: User, UserAdhoc, UserGroups and
        // UserGroupMemberships. getColumns and getTableSourceData branch on these same
        // identifiers.
        return Map.of("User", new TableSourceInfo(null, null, "User", 20),
                      TABLE_NAME_USER_ADHOC,
                      new TableSourceInfo(null, null, TABLE_NAME_USER_ADHOC, 20),
                      TABLE_NAME_USER_GROUPS,
                      new TableSourceInfo(null, null, TABLE_NAME_USER_GROUPS, 20),
                      TABLE_NAME_USER_GROUP_MEMBERSHIPS,
                      new TableSourceInfo(null, null, TABLE_NAME_USER_GROUP_MEMBERSHIPS, 20));
    }

    @Override
    public @Nonnull List<ColumnInfo> getColumns(@Nonnull TableSource ts) throws ReportException {
        List<ColumnInfo> columns = new ArrayList<>();
        if (ts.getDatabaseIdentifier().equals("User")) {
            // The User table has four columns of type 11, namely GUID, label, field key and value,
            // matching the row layout built in getTableSourceData.
            columns.add(new ColumnInfo("UserGUID", 11));
            columns.add(new ColumnInfo("Label", 11));
            columns.add(new ColumnInfo("FieldKey", 11));
            columns.add(new ColumnInfo("Value", 11));
            // The fifth entry reuses the name UserGUID but is built with the longer constructor
            // and java.sql.Types.VARCHAR.
            columns.add(new ColumnInfo("UserGUID", 11, 1, java.sql.Types.VARCHAR, 0));
        } else if (ts.getDatabaseIdentifier().equals(TABLE_NAME_USER_ADHOC)) {
            columns = createColumnEntries(ts.getDatabaseIdentifier()).stream().map(e -> e.getValue())
                .collect(Collectors.toList());
            // Added with the same longer constructor form; getTableSourceData looks up an input
            // parameter under this name to filter users.
            columns.add(new ColumnInfo(PROMPT_USER_SEARCH_CONDITIONS, 11, 1, java.sql.Types.VARCHAR, 0));
        } else if (ts.getDatabaseIdentifier().equals(TABLE_NAME_USER_GROUPS)) {
            columns = createColumnEntries(ts.getDatabaseIdentifier()).stream().map(e -> e.getValue())
                .collect(Collectors.toList());
        } else if (ts.getDatabaseIdentifier().equals(TABLE_NAME_USER_GROUP_MEMBERSHIPS)) {
            // Same names that the membership result set checks when filling its two cells.
            columns.add(new ColumnInfo(COLUMN_USER_GUID, 11));
            columns.add(new ColumnInfo(COLUMN_USERGROUP_ID, 11));
        }
        // An identifier other than the four tables yields an empty list.
        return columns;
    }

    /**
     * Builds the column list for UserAdhoc or UserGroups as entries of field key to column info.
     * The fixed columns come first, then one column per matching field definition in ascending
     * priority. The keys are what the result sets compare against to decide how to fill each cell.
     * For any other identifier no field can be resolved, so the list stays empty.
     */
    private List<Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel>> createColumnEntries(String callerDatabaseId) {
        List<Map.Entry<String, DataSourceUtils.ColumnInfoWithLabel>> columns = new ArrayList<>();
        if (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC)) {
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USER_GUID,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USER_GUID,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_userguid"), 11)));
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USER_NAME,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USER_NAME,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_username"), 11)));
            // The active and locked columns use type 8, while the GUID and name columns use type
            // 11.
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USER_ACTIVE,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USER_ACTIVE,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_user_active"), 8)));
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USER_LOCKED,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USER_LOCKED,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_user_locked"), 8)));
        } else if (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_GROUPS)) {
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USERGROUP_ID,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USERGROUP_ID,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_usergroupid"), 11)));
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USERGROUP_NAME,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USERGROUP_NAME,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_usergroupname"), 11)));
            columns.add(Map.entry(UserDataSourceConfiguration.COLUMN_USERGROUP_TYPE,
                new DataSourceUtils.ColumnInfoWithLabel(UserDataSourceConfiguration.COLUMN_USERGROUP_TYPE,
                    AdHocServerPlugin.SERVER_MSG.getMsg("column_usergrouptype"), 11)));
        }

        // add all available user or group fields
        List<FieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
        // Sorts ascending by priority, so fields with lower priority values appear as earlier
        // columns.
        Collections.sort(fieldDefs, (field1, field2) -> {
            return field1.getPriority() - field2.getPriority();
        });
        // user field definitions
        for (FieldDefinition field : fieldDefs) {
            // A definition is skipped when it has no display type, belongs to the other grouping
            // type, lacks a key or label, or reports itself unavailable when asked with a null
            // account or group.
            if (field.getDisplayType() == null //
                || (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC)
                && field.getGroupingType() != Type.user) //
                || (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_GROUPS)
                && field.getGroupingType() != Type.group) //
                || field.getFieldKey() == null || field.getLabel() == null
                || field instanceof UserFieldDefinition && !((UserFieldDefinition)field).isAvailable(null)
                || field instanceof GroupFieldDefinition && !((GroupFieldDefinition)field).isAvailable(null)) {
                continue; // only available fields of the matching type with a key and a label
            }
            // determine the type of this field: number, string, ...
            com.inet.usersandgroups.api.Field fieldValue = null;
            // The definition's key is resolved against user fields or group fields depending on
            // the table; the resulting Field decides the column type.
            if (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC)) {
                fieldValue = UsersAndGroups.getFieldByKey(field.getFieldKey());
            } else if (callerDatabaseId.equals(UserDataSourceConfiguration.TABLE_NAME_USER_GROUPS)) {
                fieldValue = UsersAndGroups.getGroupFieldByKey(field.getFieldKey());
            }
            // Definitions whose key has no matching field are logged at debug level and left out.
            if (fieldValue == null) {
                AdHocServerPlugin.LOGGER.debug("No field for def " + field.getFieldKey());
                continue;
            }
            // Display-value fields get type 11, like the fixed GUID and name columns. All other
            // fields take the report type mapped from their API field type.
            if (DataSourceUtils.showDisplayValueForField(fieldValue)) {
                columns.add(Map.entry(field.getFieldKey(), new DataSourceUtils.ColumnInfoWithLabel(field.getFieldKey(),
                    field.getLabel(), 11)));
            } else {
                final int columnType = DataSourceUtils.apiFieldTypeToReportFieldType(fieldValue);
                columns.add(Map.entry(field.getFieldKey(),
                    new DataSourceUtils.ColumnInfoWithLabel(field.getFieldKey(), field.getLabel(), columnType)));
            }
        }
        return columns;
    }

    /**
     * Creates a search expression from the given data view conditions
     *
     * @param dataViewFilter to create query expression from
     * @return search expression for query
     */
    public static AndSearchExpression buildSearchExpressionFromFilter(@Nonnull final DataViewConditions dataViewFilter) {
        // Delegates to DataSourceUtils with the UserAdhoc table name, the user field lookup, the
        // user search engine and an empty map. getTableSourceData uses the result to filter users.
        return DataSourceUtils.buildSearchPhraseExpression(dataViewFilter,
                                                           UserDataSourceConfiguration.TABLE_NAME_USER_ADHOC,
                                                           UsersAndGroups::getFieldByKey,
                                                           UserManager.getInstance().getSearchEngine(), Map.of());
    }
}
