package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry of a hierarchical selection ConfigProperty with a label and additional details as HashMap
 * <br>Detail: HashMap to store key-value details
 */
@JsonData
public class TreeConfigPropertyNode extends LocalizedKey implements Comparable<TreeConfigPropertyNode>,
                                                            Iterable<TreeConfigPropertyNode>
{

    private HashMap details;

    private List<TreeConfigPropertyNode> nodes;

    /**
     * Default Constructor
     */
    private TreeConfigPropertyNode()
    {
        // Only for deserialization; key stays null, which breaks equals, hashCode and compareTo on
        // this node.
        super( null, null );
    }

    /**
     * @param key the unique key of the HierarchicalSelectionEntry
     * @param label the label
     * @param details details will be displayed in the UI
     */
    public TreeConfigPropertyNode( @Nonnull String key, String label, HashMap details )
    {
        super( key, label );
        this.details = details;
    }

    /**
     * Adds a TreeConfigPropertyNode
     *
     * @param node to add
     */
    public void add( TreeConfigPropertyNode node )
    {
        // Children are created lazily, so leaves keep a null list and getNodes() returns null for
        // them.
        if( nodes == null )
        {
            nodes = new ArrayList<>();
        }
        nodes.add( node );
    }

    /**
     * Returns an iterator over the TreeConfigPropertyNode children of this hierarchical selection node.
     *
     * @return Iterator of type TreeConfigPropertyNode
     */
    @Override
    public Iterator<TreeConfigPropertyNode> iterator()
    {
        if( nodes == null )
        {
            // Lets for-each loops run over a leaf without a null check.
            return Collections.emptyIterator();
        }
        return nodes.iterator();
    }

    /**
     * Returns a HashMap of details for this entry
     *
     * @return details
     */
    public HashMap getDetails()
    {
        return details;
    }

    /**
     * Sort all elements of the hierarchical selection
     */
    public void sort()
    {
        if( nodes != null )
        {
            // Sorts each level, then recurses, so the whole subtree is ordered.
            Collections.sort( nodes );
            for( TreeConfigPropertyNode node : nodes )
            {
                node.sort();
            }
        }
    }

    /**
     * Returns a List of {@link TreeConfigPropertyNode}s with this object as parent.
     *
     * @return children list or null
     */
    @Nullable
    public List<TreeConfigPropertyNode> getNodes()
    {
        return nodes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( TreeConfigPropertyNode o )
    {
        // Nodes with children sort before leaves, whatever their labels.
        if( nodes == null && o.nodes != null )
        {
            return 1;
        }
        else if( nodes != null && o.nodes == null )
        {
            return -1;
        }
        // Falls back to the key when a label is null; the comparison is case-sensitive.
        return ( getDisplayName() == null ? getKey() : getDisplayName() ).compareTo( o.getDisplayName() == null ? o.getKey() : o.getDisplayName() );
    }

}
