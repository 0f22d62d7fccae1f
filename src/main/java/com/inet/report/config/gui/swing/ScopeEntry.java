package com.inet.report.config.gui.swing;

import java.util.HashMap;

/**
 * ScopeEntry is a helper class used by the export dialogs to import and export.
 * <p>
 * It simply merges a scope constant with a user text for the representation.
 */
public class ScopeEntry {

    private String name;
    private int number;

    private static HashMap<Integer, String> scopeMapping = new HashMap<Integer, String>();
    private static HashMap<Integer, ScopeEntry> scopeEntryMapping = new HashMap<Integer, ScopeEntry>();

    /**
     * Entry constructor.
     * @param name the name of the entry.
     * @param number the value of the entry.
     */
    public ScopeEntry(String name, int number) {
        this.name = name;
        this.number = number;
        // Each new entry with the same number replaces the earlier one in both static maps, so
        // lookups return the latest.
        scopeMapping.put(number, name);
        scopeEntryMapping.put(number, this);
    }

    /**
     * @return the scope of this entry.
     */
    public int getNumber() {
        return number;
    }

    /**
     * @return the name of this scope entry.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Map scope to its name.
     * @param scope the scope to map.
     * @return the name to the scope.
     */
    public static String getNameForNumber(Integer scope) {
        // Returns null for a number for which no entry has been created yet.
        return scopeMapping.get(scope);
    }

    /**
     * Map scope to its entry representation.
     * @param scope the scope to map.
     * @return the scope entry.
     */
    public static ScopeEntry getScopeEntryForNumber(Integer scope) {
        // Returns the most recently created entry for the number, so the same object can be
        // selected in a combo built from it.
        return scopeEntryMapping.get(scope);
    }
    
}
