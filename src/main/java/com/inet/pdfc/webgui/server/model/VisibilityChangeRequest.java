package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.AbstractData;

/**
 * Request to change the visibility of a difference.
 */
@JsonData
public class VisibilityChangeRequest extends AbstractData {

    /**
     * Together with groupIndex, this picks one modification inside a group.
     */
    private int modificationIndex;

    private int groupIndex;

    private boolean visible;

    /**
     * Create a new instance
     */
    public VisibilityChangeRequest() {
        // No base data is given, so the AbstractData part is null.
        super( null );
    }

    /**
     * Create a new instance.
     * 
     * @param groupIndex index of the modification group
     * @param modificationIndex the index of the modification itself
     * @param visible visibility state
     */
    public VisibilityChangeRequest( int groupIndex, int modificationIndex, boolean visible ) {
        super( null );
        this.groupIndex = groupIndex;
        this.modificationIndex = modificationIndex;
        this.visible = visible;
    }

    /**
     * @return the index of the modification group.
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @return modification index
     */
    public int getModificationIndex() {
        return this.modificationIndex;
    }

    /**
     * @return new visibility state
     */
    public boolean isVisible() {
        return this.visible;
    }

}
