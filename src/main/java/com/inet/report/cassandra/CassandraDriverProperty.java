package com.inet.report.cassandra;

import com.inet.report.config.datasource.widget.DriverProperty;

import javax.annotation.Nonnull;

/**
 * Implementation of a {@link DriverProperty} just to have translatable strings.
 *
 */
public class CassandraDriverProperty extends DriverProperty {

    /**
     * Create a new instance
     *
     * @param name the name
     * @param type the type
     * @param value the value
     */
    public CassandraDriverProperty(String name, int type, String value) {
        // All properties go into the "driver.group.basic" group.
        super(name, "driver.group.basic", type, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getGroupDisplayName() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDisplayName() {
        // Labels and help text come from the bundle keys "<name>.name" and "<name>.help", so every
        // registered property name needs both entries.
        return CassandraServerPlugin.MESSAGES.getMsg(this.getName() + ".name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getHelp() {
        return CassandraServerPlugin.MESSAGES.getMsg(this.getName() + ".help");
    }

}
