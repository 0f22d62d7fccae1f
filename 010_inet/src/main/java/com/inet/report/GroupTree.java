package com.inet.report;

/**
 * Hierarchical structure for GroupTree
 */
public class GroupTree
{

    /**
     * Fixed-size array. Every slot must be filled with setNode before it is started, finished or
     * truncated. validSize counts the started slots at the front.
     */
    private GroupTreeNode[] nodes;

    private boolean cached;

    private int validSize;

    /**
     * Private Constructor. Use factory method create(int, boolean)
     * 
     * @param size
     */
    private GroupTree( int size )
    {
        this.nodes = new GroupTreeNode[size];
        // create overwrites this default with its own argument.
        this.cached = true;
    }

    /**
     * Factory Method to create GroupTree
     * 
     * @param size
     * @param cached
     * @return new Grouptree
     */
    static GroupTree create( int size, boolean cached )
    {
        GroupTree array = new GroupTree( size );
        array.cached = cached;
        return array;
    }

    /**
     * size of the tree.
     * 
     * @return size
     */
    public int getLength()
    {
        return nodes.length;
    }

    /**
     * Add node at index.
     * 
     * @param index
     * @param node
     */
    void setNode( int index, GroupTreeNode node )
    {
        checkIndex( index, "set" );
        nodes[index] = node;
        //after this call the setter doesn't need to worry about the node ids and can call node.getId()
        node.update( index );
    }

    /**
     * node on index
     * 
     * @param index
     * @return Node
     */
    GroupTreeNode getNode( int index )
    {
        checkIndex( index, "get" );
        return nodes[index];
    }

    /**
     * Shortens the valid part of the tree to the given length and invalidates the nodes behind it.
     * 
     * @param start
     */
    void truncateValidSize( int start )
    {
        // The valid part can only shrink here. It grows only through startNode, one slot at a
        // time.
        if( start > validSize )
        {
            throw new IllegalStateException( "Wrong valid size in group tree: " + start + ", expected: <="
                    + this.validSize );
        }
        for( int i = start; i < this.validSize && i < nodes.length; i++ )
        {
            // A startIndex of -1 marks a slot as invalid, which isInvalid and finishNode test.
            nodes[i].startIndex = -1;
        }
        this.validSize = start;
    }

    /**
     * End index is the last row of the group
     * 
     * @param index
     * @param startRow
     * @param endRow
     */
    void finishNode( int index, int startRow, int endRow )
    {
        checkIndex( index, "finish" );

        GroupTreeNode finishedNode = nodes[index];
        // Only a node started through startNode and not truncated since can be finished.
        if( finishedNode.startIndex == -1 )
        {
            throw new IllegalStateException( "Finish before start in group tree: " + index + ", next start: "
                    + validSize );
        }
        finishedNode.groupEnd = startRow;
        finishedNode.endIndex = endRow;

        // For a group that ends on the row where it started, the position moves to endRow.
        if( startRow == finishedNode.groupStart )
        {
            // change the position to endIndex
            finishedNode.setPosition( endRow );
        }
    }

    /**
     * When a group changes, those dummy nodes should be removed, they will be replaced by finish and afterwards
     * start of a new node.
     * 
     * @param index Node that should be checked
     * @return true, if index is dummy in tree.
     */
    boolean isInvalid( int index )
    {
        checkIndex( index, "isInvalid" );
        return nodes[index].startIndex == -1;
    }

    /**
     * Check if index is not higher than length of tree
     * 
     * @param index
     * @param methodName
     */
    private void checkIndex( int index, String methodName )
    {
        // Only the upper bound is checked. A negative index fails in the array access itself.
        if( index >= nodes.length )
        {
            throw new ArrayIndexOutOfBoundsException( "[GroupTree] tree out of bounds: " + index + "/" + nodes.length
                    + " " + methodName );
        }
    }

    /**
     * When a group changes, a new node is started
     * 
     * @param index
     * @param startRow
     * @param endRow
     * @param position
     */
    void startNode( int index, int startRow, int endRow, int position )
    {
        checkIndex( index, "start" );
        // Nodes are started strictly in order: the index must equal validSize, and each start
        // extends it by one.
        if( index != validSize )
        {
            throw new IllegalStateException( "Wrong write position in group tree: " + index + ", expected: "
                    + validSize );
        }
        GroupTreeNode startedNode = nodes[index];
        startedNode.groupStart = startRow;
        // startIndex receives the endRow argument. endIndex stays -1 until finishNode sets it.
        startedNode.startIndex = endRow;
        startedNode.groupEnd = startRow;
        startedNode.endIndex = -1;
        startedNode.setPosition( position );
        validSize++;
    }

    /**
     * valid size of tree
     * 
     * @return valid size.
     */
    int getValidSize()
    {
        return validSize;
    }
}
