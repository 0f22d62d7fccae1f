/*
 * Keeps a fixed-size array of group tree nodes that is filled strictly in row order and later
 * turned into a byte block. startNode claims the next slot and records its start row, finishNode
 * records the end, and truncate marks every node from a given index on as invalid by setting its
 * start index back to -1. serialize first compacts the array when the tree was created
 * uncompacted, then writes a signature, a length-prefixed version block, a length-prefixed node
 * block and a checksum. createErrorTree uses the same path for a one-node tree.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * A group tree is an array of nodes representing the groups of a report.
 */
public class GroupTree {

    /**
     * Its length is fixed when the tree is built, but compact can replace it with a shorter array.
     */
    private GroupTreeNode[] nodes;
    /**
     * Number of started nodes; this is also the only index startNode accepts next, and truncate
     * can lower it.
     */
    private int validSize;
    /**
     * When false, serialize compacts the nodes before writing them.
     */
    private boolean compacted;

    private GroupTree( int size ) {
        nodes = new GroupTreeNode[size];
        compacted = true;
    }

    byte[] serialize() {
        compact();
        MemoryStream ms = new MemoryStream();
        RenderContext.writeSignature( ms );

        // The version block starts with this value; counterPosition marks where its content
        // begins, so the content length can be inserted there once the strings are written.
        ms.writeUTF8Int( 0 );
        int counterPosition = ms.size();

        //write version
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );

        //insert the length of the version block
        ms.insertUTF8Int( counterPosition, ms.size() - counterPosition );

        // The node block follows the same pattern; the count written is the array length after
        // compaction.
        ms.writeUTF8Int( 90 );
        counterPosition = ms.size();
        ms.writeUTF8Int( nodes.length );

        writeNodes( ms );

        // insert the length
        ms.insertUTF8Int( counterPosition, ms.size() - counterPosition );
        // The checksum is added only after both length prefixes are in place.
        RenderContext.writeChecksum( ms );

        return ms.toByteArray();
    }

    /**
     * Returns the serialized data of a group tree with a single error node.
     *
     * @return the errortree
     */
    public static byte[] createErrorTree() {
        GroupTree errorTree = new GroupTree( 1 );
        Engine engine = new Engine();
        // A new Engine is created only to supply a report context for the error node.
        errorTree.setNode( 0, new GroupTreeNode( engine.reportContext, "Error" ) );
        return errorTree.serialize();
    }

    /**
     * Passing false for compacted makes serialize remove collapsed subtrees before writing.
     */
    static GroupTree create( int length, boolean compacted ) {
        GroupTree tree = new GroupTree( length );
        tree.compacted = compacted;
        return tree;
    }

    /**
     * @return the length of the grouptree
     */
    public int getLength() {
        return nodes.length;
    }

    /**
     * The node must not be null, because update is called on it to store index plus the owner's
     * position offset.
     */
    void setNode( int index, GroupTreeNode node ) {
        checkIndex( index, "set" );
        nodes[index] = node;
        node.update( index );
    }

    GroupTreeNode getNode( int index ) {
        checkIndex( index, "get" );
        return nodes[index];
    }

    /**
     * With validSize 5, truncate(3) sets startIndex to -1 on nodes 3 and 4 and leaves validSize 3;
     * a length above validSize throws.
     */
    void truncate( int length ) {
        if( length > validSize ) {
            throw new IllegalStateException( "Wrong valid size in group tree: " + length + ", expected: <=" + validSize );
        }
        for( int i = length; i < validSize && i < nodes.length; i++ ) {
            nodes[i].startIndex = -1;
        }
        validSize = length;
    }

    void finishNode( int index, int value, int rowIndex ) {
        checkIndex( index, "finish" );
        GroupTreeNode treeNode = nodes[index];
        // A node that was never started, or was truncated, has startIndex -1.
        if( treeNode.startIndex == -1 ) {
            throw new IllegalStateException( "Finish before start in group tree: " + index + ", next start: " + validSize );
        }
        treeNode.endValue = value;
        treeNode.endIndex = rowIndex;
        // The span count is overwritten with rowIndex only when the group value did not change
        // between start and finish.
        if( value == treeNode.startValue ) {
            treeNode.setSpanCount( rowIndex );
        }
    }

    boolean isInvalid( int index ) {
        checkIndex( index, "isInvalid" );
        return nodes[index].startIndex == -1;
    }

    private void checkIndex( int index, String method ) {
        // Only the upper bound is checked here; a negative index fails later at the array access
        // itself.
        if( index >= nodes.length ) {
            throw new ArrayIndexOutOfBoundsException( "[GroupTree] tree out of bounds: " + index + "/" + nodes.length + " " + method );
        }
    }

    void startNode( int index, int value, int rowIndex, int level ) {
        checkIndex( index, "start" );
        // Nodes must be started in order, with no gaps; example: after starting nodes 0 and 1,
        // only index 2 is accepted.
        if( index != validSize ) {
            throw new IllegalStateException( "Wrong write position in group tree: " + index + ", expected: " + validSize );
        }
        GroupTreeNode treeNode = nodes[index];
        treeNode.startValue = value;
        treeNode.startIndex = rowIndex;
        // Until finishNode runs, the end value mirrors the start and endIndex stays -1.
        treeNode.endValue = value;
        treeNode.endIndex = -1;
        treeNode.setSpanCount( level );
        validSize++;
    }

    int getValidSize() {
        return validSize;
    }

    private void writeNodes( MemoryStream ms ) {
        int length = nodes.length;
        for( int i = 0; i < length; i++ ) {
            GroupTreeNode treeNode = nodes[i];
            if( treeNode == null ) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug( "[GroupTree] GroupTreeNode was null: " + i );
                }
                // Writing stops at the first empty slot, so later slots are never written.
                return; // write not more nodes
            }
            treeNode.writeTo( ms );
        }
    }

    private void compact() {
        if( !compacted ) {
            ArrayList<GroupTreeNode> treeList = new ArrayList<>( nodes.length );
            for( int i = 0; i < nodes.length; i++ ) {
                GroupTreeNode np = nodes[i];
                if( np == null ) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug( "[GroupTree] GroupTreeNode was null: " + i );
                    }
                    // An empty slot leaves the array unchanged.
                    return; // leave the tree uncompacted
                }
                // Index 0 is always kept. A type-3 node at a later index is dropped together with
                // the deeper-level nodes that follow it; with levels 1,2,3,3,2 and node 1 of type
                // 3, only nodes 0 and 4 remain.
                if( i != 0 && np.getType() == 3 ) {
                    // skip the following nodes of a deeper level
                    int level = np.getLevel();
                    int j;
                    for( j = i + 1; j < nodes.length; j++ ) {
                        GroupTreeNode p = nodes[j];
                        if( p == null || p.getLevel() <= level ) {
                            // continue with this node
                            i = j - 1;
                            break;
                        }
                    }
                    // The deeper nodes reach the end of the array, so nothing further is kept.
                    if( j == nodes.length ) {
                        break;
                    }
                } else {
                    treeList.add( np );
                }
            }
            nodes = new GroupTreeNode[treeList.size()];
            treeList.toArray( nodes );
        }
    }
}
