/*
 * Carries a document URL and a boolean named first, and passes a null GUID to AbstractData; its
 * sole constructor is private and assigns neither field.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

@JsonData

public class SetDocumentData extends AbstractData {

    private String url;

    private boolean first;


    private SetDocumentData() {
        super( null );
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }
}
