package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An XmlNode for storing integers
 */
class IntegerNode extends XmlNode {

    /**
     * Starts at 0 and changes only through increment. Past Integer.MAX_VALUE it wraps to a
     * negative value.
     */
    private int value;

    /**
     * @param parent the parent of the node.
     * @param name the name
     * @param locale the locale.
     */
    IntegerNode( @Nullable XmlNode parent, @Nonnull String name, Locale locale ) {
        super( parent, name, locale );
    }

    /**
     * Increment the integers value.
     */
    void increment() {
        value++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue() {
        return value;
    }

    /**
     * @return the value type 6 of the node
     */
    @Override
    int getType() {
        // The type is 6 regardless of the value.
        return 6;
    }
}
