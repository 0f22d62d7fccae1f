package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of other ConfigProperty. The different linked properties represents different Arrays.
 * This object represent only the table. The columns and rows are stored in the value of the ConfigProbert
 */
@JsonData
public class TableConfigProperty extends ConfigProperty
{

    private ConfigProperty[] columns;

    private int[] columnSizes;

    private ConfigAction[] actions;

    private String configActionsLabel;

    /**
     * No getter exists; the flag is only read through serialization.
     */
    private boolean sortable = false;

    /**
     * @param sortid   see ConfigProperty
     * @param key    see ConfigProperty
     * @param type    see ConfigProperty
     * @param label        see ConfigProperty
     * @param tooltip      see ConfigProperty
     * @param table        see ConfigProperty
     * @param columns      list of columns
     * @param actions      actons on the end of a row
     * @param configActionsLabel the Label for the last column representing the actions
     */
    public TableConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, String tooltip,
                                List<String[]> table, ConfigProperty[] columns, ConfigAction[] actions, String configActionsLabel )
    {
        // Delegates with null column sizes, so getColumnSizes() returns null for tables built this
        // way.
        this (sortid, key, type, label, tooltip, table, columns, null, actions, configActionsLabel );
    }

    /**
     * @param sortid   see ConfigProperty
     * @param key    see ConfigProperty
     * @param type    see ConfigProperty
     * @param label        see ConfigProperty
     * @param tooltip      see ConfigProperty
     * @param table        see ConfigProperty
     * @param columns      list of columns
     * @param columnSizes widths of columns (same order as columns)
     * @param actions      actions on the end of a row
     * @param configActionsLabel the Label for the last column representing the actions
     */
    public TableConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, String tooltip,
                                List<String[]> table, ConfigProperty[] columns, int[] columnSizes, ConfigAction[] actions, String configActionsLabel )
    {
        // The type name gets the "Table" prefix; the row data is the property value, one string
        // array per row.
        super( sortid, key, "Table" + type, label, table, tooltip, null );
        // Sizes are not checked against the number of columns.
        this.columnSizes = columnSizes;
        this.columns = columns;
        this.actions = actions;
        this.configActionsLabel = configActionsLabel;
    }

    public ConfigProperty[] getColumns()
    {
        return columns;
    }

    public ConfigAction[] getActions()
    {
        return actions;
    }

    /**
     * The Label for the last column representing the actions
     * @return the configActionsLabel
     */
    public String getActionsLabel()
    {
        return configActionsLabel;
    }

    /**
     * Get widths of columns.
     *
     * @return widths of columns or null if no sizes are defined
     */
    public int[] getColumnSizes()
    {
        return columnSizes;
    }

    /**
     * set if the table should be sortable
     *
     * @param sortable the parameter sortable
     */
    public void setSortable( boolean sortable )
    {
        // Off unless set here.
        this.sortable = sortable;
    }

}
