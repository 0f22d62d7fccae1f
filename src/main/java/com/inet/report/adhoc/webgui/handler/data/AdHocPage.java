package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * Class representing a client-side JSON model of an AdHoc page
 */
@JsonData
public class AdHocPage
{

    private List<GUID> componentIds;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private AdHocPage()
    {
    }

    /**
     * Creates a new instance for the list of guids.
     * 
     * @param data The list of guids for the given page
     */
    public AdHocPage(List<GUID> data)
    {
        componentIds = data;
    }

    /**
     * Getter for the list of guids that was initially set
     * 
     * @return The guids of the components on the given page
     */
    public List<GUID> getComponentIds()
    {
        return componentIds;
    }
}
