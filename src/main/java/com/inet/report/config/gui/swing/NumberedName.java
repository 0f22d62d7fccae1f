package com.inet.report.config.gui.swing;

import java.util.HashMap;

/**
 * The NumberedName assigns a readable name to a number and keeps a static lookup from the number to the name and to
 * the instance.
 * 
 */
public class NumberedName {

    private String name;

    private int number;

    /**
     * These lookups are static and shared by all instances. Creating a second instance with the
     * same number replaces the earlier name and instance for that number.
     */
    private static HashMap<Integer, String> nameByNumber = new HashMap<Integer, String>();

    private static HashMap<Integer, NumberedName> instanceByNumber = new HashMap<Integer, NumberedName>();

    /**
     * Creates a new NumberedName object.
     * 
     * @param name the readable name.
     * @param number the number used for internal mapping.
     */
    public NumberedName(String name, int number) {
        this.name = name;
        this.number = number;
        // Registration happens in the constructor, so every instance is reachable by its number as
        // soon as it is created.
        nameByNumber.put(number, name);
        instanceByNumber.put(number, this);
    }

    /**
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @return the readable name
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Retrieves the name for the given number.
     * 
     * @param number a number.
     * @return the name.
     */
    public static String getNameByNumber(Integer number) {
        // Returns null for a number that was never registered, including a null argument.
        return nameByNumber.get(number);
    }

    /**
     * Retrieves the NumberedName for the given number.
     * 
     * @param number a number.
     * @return the NumberedName.
     */
    public static NumberedName getByNumber(Integer number) {
        return instanceByNumber.get(number);
    }
}
