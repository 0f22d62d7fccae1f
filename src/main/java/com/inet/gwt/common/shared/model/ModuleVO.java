package com.inet.gwt.common.shared.model;

import java.io.Serializable;

/**
 * Describes a loaded module for the client: its display name, description, icon and the path at which it is reached.
 * Sent by the module service over GWT RPC.
 */
public class ModuleVO implements Serializable {

    /**
     * Fixed so that stored or sent instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private String icon;

    private String path;

    /**
     * Creates an empty module description; the fields are set with the setters.
     */
    public ModuleVO() {
        // for rpc
    }

    /**
     * @return the display name of the module
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the display name of the module
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the description of the module
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description of the module
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the icon of the module, can be null
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon the icon of the module, can be null
     */
    public void setIcon( String icon ) {
        this.icon = icon;
    }

    /**
     * @return the context path of the module, for example "/abc"
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the context path of the module, for example "/abc"
     */
    public void setPath( String path ) {
        this.path = path;
    }
}
