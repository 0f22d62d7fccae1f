package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Represents a tree selection in the WebConfig and stores hierarchies of simple or complex properties
 * see {@link TreeConfigPropertyNode}
 * <br>Value: {@link TreeConfigPropertyNode}
 */
@JsonData
public class TreeConfigProperty extends ConfigProperty
{

    /**
     * Creates a hierarchical selection Property with a header name
     *
     * @param sortid  see ConfigProperty
     * @param key    see ConfigProperty
     * @param type    see ConfigProperty
     * @param label      see ConfigProperty
     * @param tooltip    see ConfigProperty,
     * @param root      nodes
     */
    public TreeConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label,
                               String tooltip, @Nonnull TreeConfigPropertyNode root )
    {
        // The root node is the value and the type name gets the "Tree" prefix, so "Select" becomes
        // "TreeSelect".
        super( sortid, key, "Tree" + type, label, root, tooltip, null  );
    }

}
