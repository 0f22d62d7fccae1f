package com.inet.drive.webgui.pluginapi;

import javax.annotation.Nonnull;

/**
 * The base of context menu actions: holds the id, the label key, the position and the needed permission types.
 */
public abstract class AbstractContextMenuExtension implements ContextMenuExtension
{
    private final String id;

    private final String labelKey;

    private final int priority;

    private final String[] permissionTypes;

    /**
     * Create an action.
     * @param id the id of the action
     * @param labelKey the key of the label in the language resources of the client
     * @param priority the position in the menu, lower first
     * @param permissionTypes the permission types that a user needs on an entry, e.g. "VIEWER"
     */
    protected AbstractContextMenuExtension( @Nonnull String id, @Nonnull String labelKey, int priority, String... permissionTypes )
    {
        this.id = id;
        this.labelKey = labelKey;
        this.priority = priority;
        this.permissionTypes = permissionTypes == null ? new String[0] : permissionTypes.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabelKey()
    {
        return labelKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getPermissionTypes()
    {
        return permissionTypes.clone();
    }
}
