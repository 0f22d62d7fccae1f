package com.inet.report.taskplanner;

/**
 * The value of one report prompt as a report job stores it: the jobs keep an array of these as a JSON string in the
 * job property "prompts".
 */
public class PromptDescription {

    private String key;

    private String displayName;

    private int type;

    private String value;

    /**
     * Constructor for the JSON parser.
     */
    PromptDescription() {
    }

    /**
     * Creates the description of a prompt value.
     *
     * @param key the name of the prompt
     * @param displayName the name shown to the user
     * @param type the value type of the prompt
     * @param value the value, a formula expression of the value, or null if the prompt has no value
     */
    public PromptDescription( String key, String displayName, int type, String value ) {
        this.key = key;
        this.displayName = displayName;
        this.type = type;
        this.value = value;
    }

    /**
     * @return the name of the prompt
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the value type of the prompt
     */
    public int getType() {
        return type;
    }

    /**
     * @return the value or null
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the new value
     */
    public void setValue( String value ) {
        this.value = value;
    }
}
