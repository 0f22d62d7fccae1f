package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry type, localized value with possible value position
 * 
 */
@JsonData
public class ConfigValidationMsg
{

    /**
     * The different types of a config validation message
     */
    public enum Type
    {
        /**
         * Ask for confirmation for an action
         */
        Confirmation,

        /**
         * Trigger a restart
         */
        Restart,

        /**
         * Ask if server should be restarted
         */
        AskRestart,

        /**
         * Creates a green message popup
         */
        Valid,

        /**
         * Creates a red message popup
         */
        Invalid,

        /**
         * Creates a yellow message popup
         */
        Warning,

        /**
         * Create a simple popup
         */
        Popup,

        /**
         * Trigger a reload of the configpage
         */
        Reload
    }


    @Nonnull
    private final Type type;

    @Nonnull
    private final String msg;

    /**
     * A null key means the message is not tied to a field.
     */
    private final String key;

    /**
     * @param type the message typ
     * @param msg the message to display
     * @param key the position
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nonnull ConfigKey key )
    {
        // The key is converted to its string form, so a ConfigKey and its string give equal
        // messages.
        this( type, msg, key.getKey() );
    }

    /**
     * @param type the message typ
     * @param msg the message to display
     * @param key the position
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nullable String key )
    {
        this.type = type;
        this.msg = msg;
        this.key = key;
    }

    /**
     * @return the msg
     */
    @Nonnull
    public String getMsg()
    {
        return msg;
    }

    /**
     * @return the type
     */
    @Nonnull
    public Type getType()
    {
        return type;
    }

    /**
     * @return the key
     */
    @Nullable
    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        // The format is type|msg|key, and a missing key appears as "null".
        return type + "|" + msg + "|" + key;
    }
}
