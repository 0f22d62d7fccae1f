package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.NamedExtension;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.datasource.FilterFormulaBuilder;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TemplateDataViewDefault allows a defined base to create a data view for AdHoc.
 * This consists of a database source definition, access restrictions with default
 * values and special default settings for different special fields.
 * <p>
 * If it should be managed like a view using the permission manager and saved in JSON,
 * use {@link PersistenceTemplateDataViewDefaults}
 */
@PublicApi
public interface TemplateDataViewDefaults extends NamedExtension
{
    /**
     * This key is used for selecting the data source which is used to load data.
     * It will contain the DataViewDefinition.
     */
    @Nonnull
    RendererPropertyKey<DataViewDefinition> TEMPLATESOURCE_KEY = new RendererPropertyKey<>( "templatesource", DataViewDefinition.class );

    /**
     * The data source to use.
     */
    @Nonnull
    DataViewPropertyKey<String> TEMPLATESOURCE_DATASOURCE = DataSourceDataView.dataSourceNameKey;

    /**
     * A list of tables that are to be loaded from the data source to get columns from
     */
    @Nonnull
    DataViewPropertyKey<List<LocalizedKey>> TEMPLATESOURCE_TABLES_KEY = new DataViewPropertyKey<>( TEMPLATESOURCE_KEY + ".tables" , List.class );

    /**
     * A list of joins that are used to read data from the source.
     */
    @Nonnull
    DataViewPropertyKey<List<PersistenceTemplateDataViewDefaults.Join>> TEMPLATESOURCE_JOINS_KEY = new DataViewPropertyKey<>( TEMPLATESOURCE_KEY + ".joins", List.class );

    /**
     * A list of columns to provide in the data view.
     */
    @Nonnull
    DataViewPropertyKey<List<LocalizedKey>> TEMPLATESOURCE_COLUMNS_KEY = new DataViewPropertyKey<>( TEMPLATESOURCE_KEY + ".columns", List.class );

    /**
     * Can be set use the {@link PersistenceTemplateDataViewDefaults} to save the access list.
     */
    @Nonnull
    RendererPropertyKey<List<UsersOrGroupsSelection.SelectedMember>> ACCESS_LIST_KEY = new RendererPropertyKey<>( "accesslist", List.class );

    /**
     * The filters that should be shown for the data.
     */
    RendererPropertyKey<DataFilter> FILTER_DEFINITION = AdHocRendererFactory.FILTER_DEFINITION;

    /**
     * Columns to show in table
     */
    @Nonnull
    RendererPropertyKey<TableColumnData[]> TABLE_COLUMNS = TableRendererFactory.columns;

    /**
     * Columns to group in table
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> TABLE_GROUPS = TableRendererFactory.groups;

    /**
     * Columns to sort in table
     */
    @Nonnull
    RendererPropertyKey<TableSortingData[]> TABLE_SORTING = TableRendererFactory.sorting;

    /**
     * Columns to group in crosstab.
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_COLUMNS = CrosstabRendererFactory.columnGroups;

    /**
     * Columns to group in crosstab.
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_ROWS = CrosstabRendererFactory.rowGroups;

    /**
     * Data fields for crosstab.
     */
    @Nonnull
    RendererPropertyKey<DataField[]> CROSSTAB_DATA = CrosstabRendererFactory.dataFields;

    /**
     * Sorting options in crosstab.
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_GROUPS = CrosstabRendererFactory.groups;

    /**
     * Data fields and group field for charts.
     */
    @Nonnull
    RendererPropertyKey<GroupData> CHART_CATEGORY = ChartRendererFactory.categoryKey;

    /**
     * Data fields and group field for charts.
     */
    @Nonnull
    RendererPropertyKey<DataField[]> CHART_DATA_FIELDS = ChartRendererFactory.dataFieldsKey;

    /**
     * @return a unique ID for this template
     */
    @Nonnull
    GUID getID();

    /**
     * The display name, by default the extension name.
     *
     * @return the display name
     */
    default @Nonnull
    String getDisplayName()
    {
        return getExtensionName();
    }

    /**
     * Get the description of the data view. This can be shown to the user.
     *
     * @return the description or null if none is set.
     */
    default @Nullable String getDescription()
    {
        return null;
    }

    /**
     * Gets the value for a key which is defined in a {@code RendererProperty}.
     *
     * @param <T> the type of the required data object
     * @param key the identifier in the data-definition
     * @return the value defined in the data-definition or {@code null}.
     */
    default @Nullable <T> T get( @Nonnull RendererPropertyKey<T> key )
    {
        // Any failure, including a JSON parse error, is logged and turned into null, so callers
        // cannot tell a bad value from a missing one.
        try
        {
            String json = getString( key );
            if( json == null )
            {
                return null;
            }
            // Plain strings are returned as stored, without going through JSON.
            if( key.getType() == String.class )
            {
                return (T)json;
            }
            else
            {
                return new Json().fromJson( json, key.getType() );
            }
        }
        catch( final Throwable e )
        {
            AdHocServerPlugin.LOGGER.warn( e );
            return null;
        }
    }

    /**
     * Gets the value for a key which is defined in a {@code RendererProperty} as a json String.
     * If possible should be reduced to a simple property getter
     *
     * @param <T> the type of the required data object
     * @param key the identifier in the data-definition
     * @return the json string
     */
    default @Nullable <T> String getString( @Nonnull RendererPropertyKey<T> key )
    {
        // get and getString each call the other by default, so an implementation must override at
        // least one of them or calls recurse until the stack overflows.
        T value = get( key );
        return value != null ? new Json().toJson( value ) : null;
    }

    /**
     * Gets the {@link DataViewAccessList access list}. This list is used to
     * determine whether a user has access to a given data-view.
     *
     * @return the access list, must not be {@code null}
     */
    @Nonnull
    DataViewAccessList getAccessList();

    /**
     * Check if the user is allowed to access this view definition.
     *
     * @param accountID the user account id
     * @return true, if the user is allowed to access the data
     */
    default boolean hasAccess( @Nonnull GUID accountID )
    {
        DataViewAccessList dataViewAccessList = getAccessList();
        Set<GUID> userIDs = dataViewAccessList.getUserIDs();
        // A direct user entry grants access before any group is checked.
        if( userIDs.contains( accountID ) )
        {
            return true;
        }
        Set<GUID> groupIDs = dataViewAccessList.getGroupIDs();
        // With no groups, access is granted only through the user list, and the group manager is
        // never asked.
        if( groupIDs.isEmpty() )
        {
            return false;
        }
        // The all-users group grants access without looking up the account's groups.
        if( groupIDs.contains( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
            return true;
        }
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        Set<UserGroupInfo> groupsForUser = manager.getGroupsForUser( accountID );
        for( UserGroupInfo groupInfo : groupsForUser )
        {
            if( groupIDs.contains( groupInfo.getID() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The available fields in the data view
     *
     * @return the available fields
     */
    @Nonnull
    List<@Nonnull Column> getAvailableColumns();

    /**
     * Creates the actual data view.
     *
     * @param engine the engine that can use to create the data view. It does not need to contain a loaded report file.
     * @param filter filter to use, can be null
     * @return the data view instance
     */
    @Nonnull
    DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter );

    /**
     * Sets the selection formula on the report if a filter is set.
     *
     * @param engine the engine to modify by the filter
     * @param filter the filter of the AdHoc template
     * @throws ReportException if setting the selection formula fails
     */
    default void setSelectionFormula( @Nonnull Engine engine, @Nullable DataFilter filter ) throws ReportException
    {
        FilterFormulaBuilder.setSelectionFormula( engine, filter );
    }

    /**
     * Different filters columns can have different types of filters. E.g. on of them can have filter
     * suggestions. To support this method getFilterSuggestions can be implemented. For each
     * filter column created in the filter a filter suggestion can be added with the same key as
     * defined for template source columns. An additional display name can be set for the filter
     * suggestion this is also returned as key.
     *
     * @param engine the engine which is created for this data view
     * @param filterColumnKey the filter column key of the filter definition which want to provide filter suggestions
     * @param term the current string the user has typed
     * @return a list with keys and display names of filter suggestions. Can be {@code null}
     */
    default @Nullable List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumnKey,
                                                     @Nonnull String term )
    {
        return null;
    }

    /**
     * Special formats can be created for fields. The key must contain the table and the column to change.
     *
     * @param column the column to apply the special format. See {@link FieldElement#getColumnName()}
     * @throws ReportException if setting the special format fails
     */
    default void applySpecialFormat( @Nonnull FieldElement column ) throws ReportException
    {
        // re-implement this method for applying special formats
    }

    /**
     * Check and return an additional sort field.
     *
     * @param sortName the name of the sorting
     * @return the field name to sort for (maybe can be the same), "" represents no sort, null use sortName
     */
    default @Nullable String getSortField( @Nonnull String sortName )
    {
        return null;
    }

    /**
     * A column of a data view.
     */
    @JsonData
    @PublicApi
    class Column extends LocalizedKey
    {
        private int dataType;

        private Column()
        {
        }

        /**
         * Constructs a column for the data view.
         * @param key the key of the column
         * @param displayName the displayName, if null or equals to key it is the key
         * @param dataType the data type
         */
        public Column( @Nonnull String key, @Nullable String displayName, int dataType )
        {
            // A display name equal to the key is stored as null, so it is not kept twice and
            // getDisplayName falls back to the key.
            super( Objects.requireNonNull( key ), Objects.equals( key, displayName ) ? null : displayName );
            this.dataType = dataType;
        }

        /**
         * @return the data type
         */
        public int getDataType()
        {
            return dataType;
        }

        /**
         * The display name and if not set it will be the key
         *
         * @return the display name and is never null
         */
        @Override
        public @Nonnull String getDisplayName()
        {
            String displayName = super.getDisplayName();
            if( displayName == null )
            {
                displayName = getKey();
            }
            return displayName;
        }

    }
}
