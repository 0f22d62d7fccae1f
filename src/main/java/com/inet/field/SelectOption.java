package com.inet.field;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * One choice for a {@link SelectValueField}. On the client side, show the label and return the value of
 * the user select.
 */
@JsonData
public class SelectOption
{

    private String value;

    private String label;

    private String iconKey;

    /**
     * Defaults to 0, a top-level entry, for constructors that take no level.
     */
    private int level;

    /**
     * The path of an option in a hierarchy, e.g. "Parent \ Child", null for an option that has none.
     */
    private String path;

    /**
     * True for the header of a group of options, which names the group and is no choice itself.
     */
    private boolean header;

    /**
     * False for an option that is shown but can not be chosen.
     */
    private boolean selectable = true;

    /**
     * For compatibility
     */
    protected SelectOption()
    {
    }

    /**
     * Create a new SelectOption.
     * 
     * @param value the value of the option displayed and returned to the server as result of a choice
     * @param label the label of the option displayed as choice
     * @param iconKey the optional icon key as Stylable.Key
     */
    public SelectOption( String value, String label, String iconKey )
    {
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
    }

    /**
     * Create a new SelectOption.
     *
     * @param value the value of the option displayed and returned to the server as result of a choice
     * @param label the label of the option displayed as choice
     * @param iconKey the optional icon key as Stylable.Key
     * @param level a level for a hierarchy for a nice display
     */
    public SelectOption( String value, String label, String iconKey, int level )
    {
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
        this.level = level;
    }

    /**
     * Create a new SelectOption.
     *
     * @param value the value of the option displayed and returned to the server as result of a choice
     * @param label the label of the option displayed as choice
     * @param iconKey the optional icon key as Stylable.Key
     * @param level a level for a hierarchy for a nice display
     * @param header true for the header of a group of options
     * @param selectable false if the option can not be chosen
     */
    public SelectOption( String value, String label, String iconKey, int level, boolean header, boolean selectable )
    {
        this( value, label, iconKey, level );
        this.header = header;
        this.selectable = selectable;
    }

    /**
     * Create a new SelectOption without an icon key.
     */
    public SelectOption( String value, String label )
    {
        // The icon key stays null and the level stays 0.
        this.value = value;
        this.label = label;
    }

    /**
     * The label of the option displayed as choice
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * The value of the option displayed and returned to the server as result of a choice
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * The icon key as Stylable.Key
     * @return the key or null
     */
    public String getIcon()
    {
        return iconKey;
    }

    /**
     * Set the icon key as Stylable.Key.
     * @param iconKey the key
     */
    public void setIconKey( String iconKey )
    {
        this.iconKey = iconKey;
    }

    /**
     * Get the level for a hierarchy for a nice display
     * @return the level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * The path of the option in a hierarchy of options, e.g. "Parent \ Child".
     * @return the path, null if the option has none; then the label names it
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Whether this is the header of a group of options, which names the group and is no choice itself.
     * @return true for a group header
     */
    public boolean isHeader()
    {
        return header;
    }

    /**
     * Converts the SelectOption to a LocalizedKey
     * @return a new LocalizedKey
     */
    public LocalizedKey asLocalizedKey()
    {
        // Only value and label are carried over; icon and level are dropped.
        return new LocalizedKey( value, label );
    }

}
