package com.inet.shared.diagnostics.shared.model;

import com.inet.annotations.JsonData;

/**
 * A widget of the diagnostics page as the client gets it: its id and the key of its title.
 */
@JsonData
public class DiagnosticWidget
{
    private String id;

    private String titleKey;

    /**
     * Creates the widget.
     *
     * @param id the id of the widget
     * @param titleKey the key of the widget's title
     */
    public DiagnosticWidget( String id, String titleKey )
    {
        this.id = id;
        this.titleKey = titleKey;
    }

    /**
     * Returns the id of the widget.
     *
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the key of the widget's title.
     *
     * @return the key
     */
    public String getTitleKey()
    {
        return titleKey;
    }
}
