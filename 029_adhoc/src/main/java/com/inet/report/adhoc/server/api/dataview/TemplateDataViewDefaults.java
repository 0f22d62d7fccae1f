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
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataViewFactory;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceFormulas;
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
 * Returns property defaults.
 *
 */
@PublicApi
public interface TemplateDataViewDefaults extends NamedExtension
{

    /**
     * Key for the data view definition
     */
    @Nonnull
    RendererPropertyKey<DataViewDefinition> TEMPLATESOURCE_KEY = new RendererPropertyKey<>( "templatesource", DataViewDefinition.class );

    /**
     * Key for the data view data source
     */
    @Nonnull
    DataViewPropertyKey<String> TEMPLATESOURCE_DATASOURCE = DataSourceDataViewFactory.DATASOURCE;

    /**
     * Key for the data view tables
     */
    @Nonnull
    DataViewPropertyKey<List<LocalizedKey>> TEMPLATESOURCE_TABLES_KEY = new DataViewPropertyKey<>( TEMPLATESOURCE_KEY + ".tables", List.class );//$NON-NLS-1$

    /**
     * Key for the data view joins
     */
    @Nonnull
    DataViewPropertyKey<List<PersistenceTemplateDataViewDefaults.Join>> TEMPLATESOURCE_JOINS_KEY = new DataViewPropertyKey<>( TEMPLATESOURCE_KEY + ".joins", List.class );//$NON-NLS-1$

    /**
     * Key for the data view columns
     */
    @Nonnull
    DataViewPropertyKey<List<LocalizedKey>> TEMPLATESOURCE_COLUMNS_KEY =  new DataViewPropertyKey<>(  TEMPLATESOURCE_KEY + ".columns", List.class );//$NON-NLS-1$

    /**
     * Key for the users or group access list
     */
    @Nonnull
    RendererPropertyKey<List<UsersOrGroupsSelection.SelectedMember>> ACCESS_LIST_KEY = new RendererPropertyKey<>(  "accesslist", List.class );

    /**
     * Key for the global filter
     */
    RendererPropertyKey<DataFilter> FILTER_DEFINITION = AdHocRendererFactory.FILTER_DEFINITION;

    /**
     * Key for the table columns of a table renderer
     */
    @Nonnull
    RendererPropertyKey<TableColumnData[]> TABLE_COLUMNS = TableRendererFactory.TABLE_COLUMNS;
    /**
     * Key for the table groups of a table renderer
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> TABLE_GROUPS = TableRendererFactory.TABLE_GROUPS;
    /**
     * Key for the table sorting of a table renderer
     */
    @Nonnull
    RendererPropertyKey<TableSortingData[]> TABLE_SORTING = TableRendererFactory.TABLE_SORTING;

    /**
     * Key for the crosstab columns of a crosstab renderer
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_COLUMNS = CrosstabRendererFactory.CROSSTAB_COLUMNS;
    /**
     * Key for the crosstab rows of a crosstab renderer
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_ROWS = CrosstabRendererFactory.CROSSTAB_ROWS;
    /**
     * Key for the data fields of a crosstab renderer
     */
    @Nonnull
    RendererPropertyKey<DataField[]> CROSSTAB_DATA = CrosstabRendererFactory.CROSSTAB_DATA;
    /**
     * Key for the crosstab groups of a crosstab renderer
     */
    @Nonnull
    RendererPropertyKey<GroupData[]> CROSSTAB_GROUPS = CrosstabRendererFactory.CROSSTAB_GROUPS;

    /**
     * Key for the chart category of a chart renderer
     */
    @Nonnull
    RendererPropertyKey<GroupData> CHART_CATEGORY = ChartRendererFactory.CHART_CATEGORY;
    /**
     * Key for the chart data fields of a chart renderer
     */
    @Nonnull
    RendererPropertyKey<DataField[]> CHART_DATA_FIELDS = ChartRendererFactory.CHART_DATA_FIELDS;

    /**
     * Returns a unique id to identify the view
     *
     * @return id to be used for persistence
     */
    @Nonnull
    GUID getID();

    /**
     * Returns the name of the view
     *
     * @return the name (default the extension name)
     */
    @Nonnull
    default String getDisplayName()
    {
        return getExtensionName();
    }

    /**
     * Returns the description of the view
     *
     * @return description
     */
    @Nullable
    default String getDescription()
    {
        return null;
    }

    /**
     * Returns a single property, based on the key
     *
     * @param key get the value for the key
     * @return a single property, based on the key, parsed from the JSON string of getString; null if there is none
     *         or it can't be parsed
     */
    @Nullable
    default <T> T get( @Nonnull RendererPropertyKey<T> key )
    {
        // get and getString are defined in terms of each other, so an implementation must override
        // at least one of them; otherwise each call recurses until a StackOverflowError, which the
        // catch below swallows and logs, returning null.
        try
        {
            String string = getString( key );
            if( string==null )
                return null;
            // String-typed keys return the stored text as is, so a plain value like a data source
            // name is not run through the JSON parser.
            if( key.getType() == String.class )
                return (T)string;
            return new Json().fromJson( string, key.getType() );
        }
        catch( Throwable e )
        {
            AdHocServerPlugin.LOGGER.warn( e );
            return null;
        }
    }

    /**
     * Returns the string of a JSON object, based on the given key
     *
     * @param key to be used for getting the value
     * @return the JSON string of the value returned by get, or null if there is no value
     */
    @Nullable
    default <T> String getString( @Nonnull RendererPropertyKey<T> key )
    {
        // Default counterpart of get: serialises whatever get returns; see the note in get about
        // overriding one of the pair.
        T data = get( key );
        return data != null ? new Json().toJson( data ) : null;
    }

    /**
     * @return a list of available user IDs and group IDs that can access the view
     */
    @Nonnull
    DataViewAccessList getAccessList();

    /**
     * Returns true if the account has access to this data view
     *
     * @param accountID account to be checked
     * @return true if the account has access
     */
    default boolean hasAccess( @Nonnull GUID accountID )
    {
        // Order of checks: explicit user IDs first, then an empty group set denies, then the
        // all-users group grants, and only then are the user's actual groups looked up.
        DataViewAccessList accessList = getAccessList();
        if( accessList.getUserIDs().contains( accountID ) )
        {
            return true;
        }
        Set<GUID> groupIDs = accessList.getGroupIDs();
        // An empty group set ends the check here, so no group lookup is made for accounts that are
        // not listed explicitly.
        if( groupIDs.isEmpty() )
        {
            return false;
        }
        // The all-users group grants access to every account without asking the group manager.
        if( groupIDs.contains( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
            return true;
        }
        // The user's groups come from the recovery-enabled group manager; access is granted as
        // soon as one of them is in the access list.
        for( UserGroupInfo group : UserGroupManager.getRecoveryEnabledInstance().getGroupsForUser( accountID ) )
        {
            if( groupIDs.contains( group.getID() ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @return the columns for tables, crosstabs and charts
     */
    @Nonnull
    List<@Nonnull Column> getAvailableColumns();

    /**
     * @param engine the engine that should be used for this data view
     * @param filter if set the filter that is set
     * @return a data view for the engine
     */
    @Nonnull
    DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter );

    /**
     * Sets the selection formula of the engine, based on the given filter.
     *
     * @param engine the engine to set the formula
     * @param definition the filter
     * @throws ReportException on error
     */
    default void setSelectionFormula( @Nonnull Engine engine, @Nullable DataFilter definition ) throws ReportException
    {
        DataSourceFormulas.setSelectionFormula( engine, definition );
    }

    /**
     * this method allows to provide suggestions during the user typed the text for filtering.
     *
     * @param engine the engine
     * @param filterColumn unique column name
     * @param filterText current text the user has typed
     * @return null, if this feature is not provided
     */
    @Nullable
    default List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn, @Nonnull String filterText )
    {
        return null;
    }

    /**
     * Applies special formatting
     *
     * @param newField field element
     * @throws ReportException on error
     */
    default void applySpecialFormat( @Nonnull FieldElement newField ) throws ReportException
    {
    }

    /**
     * Returns the sort field for a simple field name. This method may return the datasourcename for a specific field
     *
     * @param sortField the sortfield (simple name)
     * @return the datasourcename or null
     */
    @Nullable
    default String getSortField( @Nonnull String sortField )
    {
        return null;
    }



    /**
     * Column description for tables
     */
    @JsonData
    @PublicApi
    class Column extends LocalizedKey {

        /**
         * Holds the raw type number as passed to the constructor; this class does not interpret
         * it.
         */
        private int dataType;

        /**
         * default constructor for JSON
         */
        private Column()
        {
        }

        /**
         * Constructor.
         *
         * @param key internal key
         * @param label the localized label for the user, dropped if equal to the key
         * @param datatype of column
         */
        public Column( @Nonnull String key, @Nullable String label, int datatype )
        {
            // A null key fails at once. A label equal to the key is stored as null, so
            // getDisplayName falls back to the key, e.g. key "name", label "name" keeps only the
            // key.
            super( Objects.requireNonNull( key ), Objects.equals( key, label ) ? null : label );
            this.dataType = datatype;
        }

        /**
         * @return the data type for the column
         */
        public int getDataType()
        {
            return dataType;
        }

        /**
         * Return the label or the key if no label is found.
         *
         * @return name or the key, if name is null.
         */
        @Override
        @Nonnull
        public String getDisplayName()
        {
            // A null label from the superclass means no separate label was given, so the key is
            // shown instead, keeping the result non-null.
            String name = super.getDisplayName();
            if( name==null )
            {
                return getKey();
            }
            return name;
        }
    }

}
