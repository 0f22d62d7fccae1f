package com.inet.remote.gui.echo2;

import java.util.AbstractMap;

/**
 * A user or a role offered for selection: its id as key and its display name as value.
 */
public class UserGroupsEntry extends AbstractMap.SimpleEntry<Object, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an entry.
     * 
     * @param key the id of the user or role
     * @param value the display name of the user or role
     */
    public UserGroupsEntry( Object key, Object value ) {
        super( key, value );
    }
}
