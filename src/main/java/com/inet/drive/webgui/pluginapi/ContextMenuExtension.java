package com.inet.drive.webgui.pluginapi;

import com.inet.drive.api.DriveEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A plugin extension that adds an action to the context menu of entries in the web interface of the drive.
 * Register it with {@code ServerPluginManager.register( ContextMenuExtension.class, extension )}.
 */
public interface ContextMenuExtension
{
    /**
     * How an action is offered for an entry.
     */
    enum AddType
    {
        /** Not offered. */
        none,
        /** Offered in the menu. */
        normal,
        /** Offered in the menu and run by a double click on the entry. */
        defaultAction
    }

    /**
     * @return the id of the action
     */
    @Nonnull
    String getId();

    /**
     * @return the key of the label of the action in the language resources of the client
     */
    @Nonnull
    String getLabelKey();

    /**
     * @return the position of the action in the menu, lower first
     */
    int getPriority();

    /**
     * @return the permission types that a user needs on an entry for the action
     */
    @Nonnull
    String[] getPermissionTypes();

    /**
     * Check how the action is offered for one selected entry.
     * @param entry the entry
     * @return how the action is offered
     */
    @Nonnull
    AddType addForEntry( @Nonnull DriveEntry entry );

    /**
     * Check if the action is offered for a selection of several entries.
     * @param folder the folder of the selection, can be null
     * @return true if offered
     */
    boolean addForMultiSelection( @Nullable DriveEntry folder );
}
