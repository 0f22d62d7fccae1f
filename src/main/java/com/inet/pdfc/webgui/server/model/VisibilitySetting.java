package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

/**
 * Visibility setting of a compared property.
 */
@JsonData
public class VisibilitySetting
{

    /**
     * There are no setters; in code the values can only be set through the eight-argument
     * constructor.
     */
    private String id;

    private String displayName;

    private String description;

    private String color;

    /**
     * Both the current and the default color and state are sent, so the receiver can compare a
     * setting with its default or reset it.
     */
    private String defaultColor;

    private String type;

    private boolean active;

    private boolean defaultActive;

    @SuppressWarnings("unused") // Json Constructor
    private VisibilitySetting()
    {
    }

    /**
     * @param id unique id of property
     * @param type type of configuration property
     * @param displayName name of the property
     * @param description of the property
     * @param color with which the visibility should be marked in the result
     * @param defaultColor the default color
     * @param active if the property is visible in the result
     * @param defaultActive the default visibility
     */
    public VisibilitySetting( String id, String type, String displayName, String description, String color, String defaultColor,
                              boolean active, boolean defaultActive )
    {
        // type comes second, before displayName. Six of the arguments are Strings, so the compiler
        // cannot catch two of them being swapped; callers must follow this order.
        this.id = id;
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.color = color;
        this.defaultColor = defaultColor;
        this.active = active;
        this.defaultActive = defaultActive;
    }

    /**
     * Unique id, identifying an algorithm or parameter.
     *
     * @return the id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Type of the property.
     *
     * @return the type.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Name.
     *
     * @return the name.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Description.
     *
     * @return the description or null if not set.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * The color of the visibility marker in the result.
     *
     * @return the color.
     */
    public String getColor()
    {
        return color;
    }

    /**
     * Visibility status of the compared property.
     *
     * @return true if active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * The default value for the Visibility status.
     *
     * @return true if default active.
     */
    public boolean isDefaultActive()
    {
        return defaultActive;
    }

    /**
     * The default value for the color of the visibility marker.
     *
     * @return the color.
     */
    public String getDefaultColor()
    {
        return defaultColor;
    }
}
