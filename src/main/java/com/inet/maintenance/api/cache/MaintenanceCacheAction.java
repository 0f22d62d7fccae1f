package com.inet.maintenance.api.cache;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;

/**
 * An action of the maintenance center that works on a cache, e.g. clears it. The action is sent to the client with its
 * key, title and enabled state; the client executes it by its key.
 */
@JsonData
public abstract class MaintenanceCacheAction {

    private String  key;

    private String  title;

    private boolean enabled;

    /**
     * Creates the action.
     *
     * @param key the key under which the client executes this action
     */
    protected MaintenanceCacheAction( String key ) {
        this.key = key;
    }

    /**
     * Returns the key under which the client executes this action.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the title of the button of this action.
     *
     * @param title the title
     */
    protected void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Sets whether this action can be executed now.
     *
     * @param enabled true, if the action can be executed
     */
    protected void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * Updates the title and the enabled state from the current state of the cache. It is called before the action is
     * sent to the client.
     */
    public abstract void updateAction();

    /**
     * Executes the action.
     *
     * @return the message that is shown to the user
     * @throws ClientMessageException if the action fails with a message for the user
     */
    public abstract String executeAction() throws ClientMessageException;
}
