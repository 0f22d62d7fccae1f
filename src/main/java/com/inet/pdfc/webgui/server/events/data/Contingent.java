/*
 * Holds five usage figures for the client: space used and available, count used and available, and
 * a page count. The public constructor sets them once, the private no-arg constructor leaves them
 * all at zero, and no getters exist.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Contingent info for client
 */
@JsonData
public class Contingent {

    private long spaceused = 0;
    private long spaceavailable = 0;
    private long countused = 0;
    private long countavailable = 0;
    private long countpages = 0;

    @SuppressWarnings("unused")
    private Contingent() {

    }

    public Contingent( long spaceused, long spaceavailable, long countused, long countavailable, long countpages ) {
        super();
        this.spaceused = spaceused;
        this.spaceavailable = spaceavailable;
        this.countused = countused;
        this.countavailable = countavailable;
        this.countpages = countpages;
    }
}
