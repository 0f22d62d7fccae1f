/*
 * Carries a new title for the GUID passed to AbstractData; the private constructor passes a null
 * GUID and leaves the title null.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class TitleChangedData extends AbstractData {

    private String title;

    private TitleChangedData() {
        super(null);
    }

    /**
     * @param guid
     * @param title
     */
    public TitleChangedData( GUID guid, String title ) {
        super(guid);
        this.title = title;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }
}
