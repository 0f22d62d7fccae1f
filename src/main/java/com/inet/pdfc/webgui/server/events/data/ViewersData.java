/*
 * Wraps a list of UserSession viewers. The public constructor keeps the list by reference, so
 * getViewers returns the caller's own list, and the private constructor leaves it null.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.UserSession;

import java.util.List;

@JsonData

public class ViewersData {

    private List<UserSession> viewers;


    private ViewersData() {
        // empty for json
    }

    /**
     * @param viewers
     */
    public ViewersData( List<UserSession> viewers ) {
        this.viewers = viewers;
    }

    /**
     * @return the viewers
     */
    public List<UserSession> getViewers() {
        return viewers;
    }

    
}
