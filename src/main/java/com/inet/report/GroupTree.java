package com.inet.report;

import java.util.ArrayList;

import com.inet.report.util.MemoryStream;

/**
 * The group tree of a report: its nodes in depth-first order, each with the page positions of its group. Nodes are
 * started in index order while the pages are rendered; the valid size is the count of started nodes.
 */
public final class GroupTree {

    /** The nodes, the children of a node are the following nodes of a higher level. */
    private GroupTreeNode[] nodes;

    /** The count of started nodes. */
    private int validSize;

    /** true if groups without visible header and footer are kept. */
    private boolean showSuppressedNodes;

    /**
     * Creates a tree of the given length.
     *
     * @param length the count of nodes
     */
    private GroupTree( int length ) {
        nodes = new GroupTreeNode[length];
    }

    /**
     * Creates an empty tree.
     *
     * @param length the count of nodes
     * @param showSuppressedNodes true to keep groups without visible header and footer
     * @return the new tree
     */
    static GroupTree createTree( int length, boolean showSuppressedNodes ) {
        GroupTree tree = new GroupTree( length );
        tree.showSuppressedNodes = showSuppressedNodes;
        return tree;
    }

    /**
     * Returns the viewer data of a tree with a single node "Error".
     *
     * @return the data for the Java viewer
     */
    public static byte[] createErrorTree() {
        GroupTree tree = new GroupTree( 1 );
        tree.showSuppressedNodes = true;
        // the error node belongs to no report
        tree.set( 0, new GroupTreeNode( null, "Error" ) );
        return tree.getBytesViewer2();
    }

    /**
     * Returns the count of nodes.
     *
     * @return the length of the tree
     */
    public int getLength() {
        return nodes.length;
    }

    /**
     * Sets a node.
     *
     * @param index the index of the node
     * @param node the node
     */
    void set( int index, GroupTreeNode node ) {
        checkIndex( index, "set" );
        nodes[index] = node;
        node.update( index );
    }

    /**
     * Returns a node.
     *
     * @param index the index of the node
     * @return the node
     */
    GroupTreeNode get( int index ) {
        checkIndex( index, "get" );
        return nodes[index];
    }

    /**
     * Returns the count of started nodes.
     *
     * @return the valid size
     */
    int getValidSize() {
        return validSize;
    }

    /**
     * Resets the tree to an earlier valid size, for example if a part of a page is rendered again. The nodes behind
     * it become invalid.
     *
     * @param size the new valid size, not larger than the current
     */
    void setValidSize( int size ) {
        if( size > validSize ) {
            throw new IllegalStateException( "Wrong valid size in group tree: " + size + ", expected: <=" + validSize );
        }
        for( int i = size; i < validSize && i < nodes.length; i++ ) {
            if( nodes[i] != null ) {
                nodes[i].fromPosition = -1;
                nodes[i].toPosition = -1;
            }
        }
        validSize = size;
    }

    /**
     * Marks the start of a group.
     *
     * @param index the index of the node
     * @param page the page number
     * @param y the y position on the page
     * @param pageBottom the y position of the page bottom
     */
    void setStart( int index, int page, int y, int pageBottom ) {
        checkIndex( index, "start" );
        nodes[index].start( page, y, pageBottom );
        if( index >= validSize ) {
            validSize = index + 1;
        }
    }

    /**
     * Marks the end of a group. A node that was not started starts at the same position.
     *
     * @param index the index of the node
     * @param page the page number
     * @param y the y position on the page
     */
    void setFinish( int index, int page, int y ) {
        checkIndex( index, "finish" );
        if( isInvalid( index ) ) {
            setStart( index, page, y, y );
        }
        nodes[index].finish( page, y );
    }

    /**
     * Returns whether the node was not started.
     *
     * @param index the index of the node
     * @return true if the node was not started
     */
    boolean isInvalid( int index ) {
        checkIndex( index, "isInvalid" );
        return nodes[index].fromPosition == -1;
    }

    /**
     * Returns the data of the tree for the Java viewer: the protocol header, the version block, token 90 with the
     * count and the nodes (token 91 each) and the checksum.
     *
     * @return the data
     */
    byte[] getBytesViewer2() {
        GroupTreeNode[] written = compact();
        MemoryStream ms = new MemoryStream();
        RendererJava2.writeProtocolHeader( ms );

        ms.writeUTF8Int( 0 );
        int block = ms.size();
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );
        ms.insertUTF8Int( block, ms.size() - block );

        ms.writeUTF8Int( 90 );
        block = ms.size();
        int count = 0;
        while( count < written.length && written[count] != null ) {
            count++;
        }
        if( count < written.length && BaseUtils.isDebug() ) {
            BaseUtils.debug( "[GroupTree] GroupTreeNode was null: " + count );
        }
        ms.writeUTF8Int( count );
        for( int i = 0; i < count; i++ ) {
            written[i].writeTo( ms );
        }
        ms.insertUTF8Int( block, ms.size() - block );

        RendererJava2.writeCheckSum( ms );
        return ms.toByteArray();
    }

    /**
     * Returns the nodes to write: without the groups that have no visible header and footer, together with their
     * children, except the root. Returns all nodes if such groups are shown or a node is missing.
     *
     * @return the nodes to write
     */
    private GroupTreeNode[] compact() {
        if( showSuppressedNodes ) {
            return nodes;
        }
        ArrayList<GroupTreeNode> list = new ArrayList<>( nodes.length );
        for( int i = 0; i < nodes.length; i++ ) {
            GroupTreeNode node = nodes[i];
            if( node == null ) {
                return nodes;
            }
            if( i == 0 || node.type != GroupTreeNode.TYPE_MAGNIFIER ) {
                list.add( node );
                continue;
            }
            // skip the children
            int j = i + 1;
            while( j < nodes.length && nodes[j] != null && nodes[j].getLevel() > node.getLevel() ) {
                j++;
            }
            i = j - 1;
        }
        return list.toArray( new GroupTreeNode[list.size()] );
    }

    /**
     * Checks the index against the length.
     *
     * @param index the index
     * @param method the name of the operation for the message
     */
    private void checkIndex( int index, String method ) {
        if( index < 0 || index >= nodes.length ) {
            throw new ArrayIndexOutOfBoundsException( "[GroupTree] tree out of bounds: " + index + "/" + nodes.length + " " + method );
        }
    }
}
