package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A group of other ConfigProperty which represents different Arrays or List.
 * Also supports a actions for each row of the table
 */
@JsonData
public class ItemListConfigProperty extends ConfigProperty
{

    private ConfigRowAction[] rowActions;

    private String configActionsLabel;

    private ConfigCondition deleteDisabledCondition;

    /**
     * Deletion does not trigger a reload unless enabled by the setter.
     */
    private boolean reloadAfterRowDeletion =  false;
    
    private boolean manuallySortable = false;

    /**
     * @param sortid   see ConfigProperty
     * @param key    see ConfigProperty
     * @param type    see ConfigProperty
     * @param label        see ConfigProperty
     * @param tooltip      see ConfigProperty
     * @param value        see ConfigProperty
     * @param rowActions   actons on the end of a row
     * @param configActionsLabel the label of the final column which shows the conifgActions
     */
    public ItemListConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, String tooltip,
                              Object value, String configActionsLabel, ConfigRowAction... rowActions )
    {
        // No placeholder is passed for this property type.
        super( sortid, key, type, label, value, tooltip, null );
        this.configActionsLabel = configActionsLabel;
        // The varargs array is kept as is; with no actions it is an empty array, not null.
        this.rowActions = rowActions;
    }

    /**
     * @param sortid    see ConfigProperty
     * @param key      see ConfigProperty
     * @param type      see ConfigProperty
     * @param value       see ConfigProperty
     * @param rowActions  actons on the end of a row
     * @param configActionsLabel the label of the final column which shows the conifgActions
     */
    public ItemListConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, Object value, String configActionsLabel,
                              ConfigRowAction... rowActions )
    {
        // Label and tooltip are both null in this form.
        this( sortid, key, type, null, null, value, configActionsLabel, rowActions );
    }

    public ConfigRowAction[] getRowActions()
    {
        return rowActions;
    }

    /**
     * the column label of the column with the RowActions see {@link #getRowActions()}
     * @return the label
     */
    public String getConfigActionsLabel()
    {
        return configActionsLabel;
    }

    /**
     * No getter exists for the condition, reload flag or sort flag; they are only read through
     * serialization.
     */
    public void setDeleteDisabledCondition( ConfigCondition deleteDisabledCondition){
        this.deleteDisabledCondition = deleteDisabledCondition;
    }

    public void setReloadAfterRowDeletion( boolean reloadAfterRowDeletion )
    {
        this.reloadAfterRowDeletion = reloadAfterRowDeletion;
    }

    /**
     * Protected so subclasses can replace the actions after construction.
     */
    protected void setRowActions( ConfigRowAction[] actions ){
        this.rowActions = actions;
    }

    public void setManuallySortable( boolean manuallySortable )
    {
        this.manuallySortable = manuallySortable;
    }
}
