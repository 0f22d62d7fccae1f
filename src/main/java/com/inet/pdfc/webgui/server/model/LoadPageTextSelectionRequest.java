package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request holding the GUID of the document from which the text shall be
 * extracted and the requested page index.
 * 
 */
@JsonData
public class LoadPageTextSelectionRequest
{
    /**
     * All fields are set only by the JSON deserializer, because the constructor is private.
     */
    private GUID guid;

    /**
     * Selects the document side; false means the second document.
     */
    private boolean firstDocument;

    /**
     * The page index; no range check is done here.
     */
    private int pageIndex;

    @SuppressWarnings("unused")
    private LoadPageTextSelectionRequest()
    {
        // marker for the JSON deserializer
    }

    /**
     * Gets the id of the requested document.
     * 
     * @return id of the requested document
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * Is this the first?
     * 
     * @return true if it is the first document.
     */
    public boolean firstDocument()
    {
        return firstDocument;
    }

    /**
     * 
     * @return the page index
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

}
