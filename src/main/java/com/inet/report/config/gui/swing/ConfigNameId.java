package com.inet.report.config.gui.swing;

import java.util.HashMap;

/**
 * This class stores names und IDs of configuration types, also holds static
 * translation table id->name.
 * <br/>
 * Because it is directly used as a combo box item, it also overrides
 * method toString().
 * <p>
 */
public class ConfigNameId {

    /**
     * Wrap in a JPanel and return that panel from getComponent.
     */
    private String                 name;

    private int                    id;

    /**
     * The registries are static and shared by all instances. Creating a second instance with the
     * same id replaces both entries, and no entry is ever removed.
     */
    private static HashMap         namesById     = new HashMap();
    private static HashMap         instancesById = new HashMap();


    /**
     * Constructor for this class. Automatically sets both static helper fields.
     * @param name
     * @param id
     */
    public ConfigNameId(String name, int id) {
        this.name = name;
        this.id = id;
        // The int id is autoboxed to Integer, which is the key type that getNameById and getById
        // look up.
        namesById.put(id, name);
        instancesById.put(id, this);
    }


    /**
     * int id.
     * @return int id.
     */
    public int getId() {
        return id;
    }


    /**
     * Returns the name, intended to be displayed in dropdown; therefore internal ID is hidden;
     * @return String <name>".
     */
    @Override
    public String toString() {
        return name;
    }


    /**
     * Returns {@link String} name for given <code>{@link Integer} id</code> (static
     * method acts as name<-->id translation table)
     * @param id
     * @return {@link String} name
     */
    public static String getNameById(Integer id) {
        // Returns null when no instance with this id has been created.
        return (String) namesById.get(id);
    }


    /**
     * Returns instance of this class for given <code>{@link Integer} id</code> (to access methods).
     * @param id
     * @return instance of ConfigNameId
     */
    public static ConfigNameId getById(Integer id) {
        return (ConfigNameId) instancesById.get(id);
    }
}
