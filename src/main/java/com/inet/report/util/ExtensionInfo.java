package com.inet.report.util;

/** 
 * A description of an extension with additional information for the UI.
 */
public class ExtensionInfo {
    /**
     * The name/UID of the feature
     */
    public String name;
    /**
     * A displayable label of this feature
     */
    public String label;
    /**
     * A key to search in resources for a label
     */
    public String key;

    /**
     * the implementation class
     */
    public Class targetClass;
    /** 
     * aliases
     */
    public String[] aliases;
    /**
     * required dependencies
     */
    public String[] dependencies;
    /**
     * the MessageBundle which provides a label for the alias
     */
    public MessageBundle resources;

    /**
     * These assignments match the field defaults; targetClass is not assigned and also starts as
     * null.
     */
    public ExtensionInfo() {
        name = null;
        label = null;
        key = null;
        aliases = null;
        dependencies = null;
        resources = null;
    }
}
