package com.inet.remote.gui.modules.datasource;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;

/**
 * Content pane with a name and an icon.
 *
 */
public class CategoryPanel extends ContentPane {

    private final String name;

    private final ImageReference icon;

    /**
     * @param name the category name
     * @param icon the category icon
     */
    public CategoryPanel( String name, ImageReference icon ) {
        // Name and icon are fixed once constructed; the panel always uses the "tabpane" style with
        // 5 pixel insets.
        this.name = name;
        this.icon = icon;
        setInsets( new Insets( 5 ) );
        setStyleName( "tabpane" );
    }

    /**
     * @return the name of the category
     */
    public String getName() {
        return name;
    }

    /**
     * @return icon of the category
     */
    public ImageReference getIcon() {
        return icon;
    }
}
