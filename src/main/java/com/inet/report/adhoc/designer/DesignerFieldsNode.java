package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents one node of the Fields And Functions tree in the FreeDesign designer.
 */
@JsonData
public class DesignerFieldsNode
{

    /**
     * Unique id of the node.
     */
    private String id;

    /**
     * Display name.
     */
    private String label;

    /**
     * Node type controlling icon and behavior in the tree, e.g. {@code "field"} for field nodes.
     */
    private String type;

    /**
     * Field kind controlling drop behavior at insertion for field nodes; may be {@code null} for other nodes.
     */
    @Nullable
    private String fieldKind;

    /**
     * Field reference for field nodes; {@code null} for other nodes.
     */
    @Nullable
    private String fieldRef;

    /**
     * Report field value type from {@link com.inet.report.Field} ({@code getValueType()}); negative for nodes without a concrete value type.
     */
    private int valueType;

    /**
     * The children of this node (empty for leaf nodes).
     */
    private List<DesignerFieldsNode> children;

    /**
     * Only JSON deserialization uses this; it leaves all fields null.
     */
    @SuppressWarnings( "unused" )
    private DesignerFieldsNode()
    {
        // needed for JSON deserialization
    }

    /**
     * All arguments are stored as given; the children list is not copied.
     */
    DesignerFieldsNode( @Nonnull String id, @Nonnull String label, @Nonnull String type, @Nullable String fieldKind, @Nullable String fieldRef, int valueType, @Nonnull List<DesignerFieldsNode> children )
    {
        this.id = id;
        this.label = label;
        this.type = type;
        this.fieldKind = fieldKind;
        this.fieldRef = fieldRef;
        this.valueType = valueType;
        this.children = children;
    }

    /**
     * Create a category/group node.
     *
     * @param id id of the node
     * @param label display name
     * @param type the node type
     * @param fieldKind see {@link #fieldKind}
     * @param children the children (empty for none)
     * @return the node
     */
    @Nonnull
    static DesignerFieldsNode category( @Nonnull String id, @Nonnull String label, @Nonnull String type, @Nullable String fieldKind, @Nonnull List<DesignerFieldsNode> children )
    {
        // A category never has a field reference, and -1 marks it as having no concrete value
        // type.
        return new DesignerFieldsNode( id, label, type, fieldKind, null, -1, children );
    }

    /**
     * Create a leaf node for a field.
     *
     * @param id id of the node
     * @param label display name
     * @param fieldKind see {@link #fieldKind}
     * @param fieldRef see {@link #fieldRef}
     * @param valueType see {@link #valueType}
     * @return the node
     */
    @Nonnull
    static DesignerFieldsNode field( @Nonnull String id, @Nonnull String label, @Nonnull String fieldKind, @Nonnull String fieldRef, int valueType )
    {
        // Field nodes always have type "field" and an immutable empty child list.
        return new DesignerFieldsNode( id, label, "field", fieldKind, fieldRef, valueType, Collections.emptyList() );
    }
}
