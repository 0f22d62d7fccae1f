package com.inet.report;

import java.io.Serializable;

import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

/**
 * Tree of group nodes that can be encoded into a binary form.
 * 
 */
public final class GroupTree implements Serializable
{

    /** The encoded tree, created on demand. */
    private byte[] header;
    /** The encoded nodes, created on demand. */
    private byte[][] encodedNodes;
    /** tree elements. */
    private SortColumn[] nodes;

    /**
     * Gets the data of a given group, with the byte five from the end set to
     * the chunk number. With group -1 the encoded tree is returned.
     * 
     * @param groupUnTreeBinary the encoded groups
     * @param group the group to recover, or -1 for the tree
     * @param chk the drilled down group data chunk
     * @return the data of the group
     */
    public static final byte[] drillDown( byte[] groupUnTreeBinary, int group, int chk )
    {
        if( ReportLogger.isDetailEnabled() )
        {
            ReportLogger.logDebug( (Object)( "[GroupTree] getData(" + group + "," + chk + ")" ) );
        }
        byte[] result;
        // Data starting with the four marker bytes is returned whole, whatever the group. Any
        // other data is logged by checkHeader and then read as the encodeGroups layout: a count,
        // then length-prefixed nodes, then the length-prefixed tree.
        if( (result = checkHeader( groupUnTreeBinary )) != null )
        {
            return result;
        }
        int pos = 0;
        int groupCount = readInt( groupUnTreeBinary, pos );
        pos += 4;
        for( int i = 0; i < groupCount; i++ )
        {
            int groupLen = readInt( groupUnTreeBinary, pos );
            pos += 4;
            // Node lengths are walked even for group -1, which leaves pos at the tree length after
            // the loop.
            if( i == group )
            {
                result = new byte[ groupLen ];
                System.arraycopy( groupUnTreeBinary, pos, result, 0, groupLen );
                // Only the low 8 bits of chk are kept, so 300 is stored as 44. In a node from
                // encodeNode this is the byte written from sectionMask, just before the group
                // number.
                result[ result.length - 5 ] = (byte)chk;
                return result;
            }
            pos += groupLen;
        }
        if( group == -1 )
        {
            int groupLen = readInt( groupUnTreeBinary, pos );
            pos += 4;
            result = new byte[ groupLen ];
            System.arraycopy( groupUnTreeBinary, pos, result, 0, groupLen );
        }
        else
        {
            // Any group below -1, or at or above groupCount, ends here.
            throw new IndexOutOfBoundsException( "Drill down group number out of range:"
                                                 + group
                                                 + ">="
                                                 + groupCount );
        }
        return result;
    }

    /**
     *  Encodes all nodes followed by the tree.
     */
    final byte[] encodeGroups()
    {
        // 512 bytes per node is only a starting capacity, capped at 16384.
        ByteWriter bw = new ByteWriter( Math.min( nodes.length * 512, 16384 ) );
        bw.writeInt( nodes.length );
        for( int i = 0; i < nodes.length; i++ )
        {
            // Encodings are cached and never dropped here, so a node changed by startNode or
            // finishNode after the first call keeps its earlier bytes. Every slot must be set, or
            // encodeNode throws a NullPointerException.
            if( encodedNodes[ i ] == null )
            {
                this.encodedNodes[ i ] = encodeNode( i, 0 );
            }
            bw.writeInt( this.encodedNodes[ i ].length );
            bw.write( encodedNodes[ i ] );
        }
        if( this.header == null )
        {
            this.header = encodeTree();
        }
        bw.writeInt( this.header.length );
        bw.write( this.header );
        return bw.toByteArray();
    }

    /**
     *  Full serialization of GroupTree with header and checksum
     */
    final byte[] serializeWithHeader()
    {
        ByteWriter bw = new ByteWriter();
        ReportEncoder.writeMagic( bw );
        bw.writeShort( 0 ); //reserve header len
        int from = bw.size();
        bw.writeString( Engine.getVersion() );
        bw.writeString( "2.1" );
        bw.setShortAt( from, bw.size() - from );
        bw.writeShort( 90 );
        int openPos = bw.size();
        bw.writeShort( this.nodes.length );
        writeNodes( bw );
        bw.setShortAt( openPos, bw.size() - openPos );
        ReportEncoder.writeChecksum( bw );
        return bw.toByteArray();
    }

    /**
     * Returns the data if it starts with the expected header, else logs an
     * error and returns null.
     * 
     * @param data the data to check
     * @return the data or null
     */
    private static byte[] checkHeader( byte[] data )
    {
        // The data needs at least four bytes; shorter data throws ArrayIndexOutOfBoundsException.
        if( data[ 0 ] == 26 && data[ 1 ] == 88 && data[ 2 ] == 77 && data[ 3 ] == 76 )
        {
            return data;
        }
        ReportLogger.logError( "The data received was not generated by Example Report Server or by older version" );
        return null;
    }

    /**
     * Reads an integer from the underlying byte array.
     * 
     * @param array the array to read the int from
     * @param pos the position to read
     * @return the read int
     */
    private final static int readInt( byte[] array, int pos )
    {
        // The int is read big-endian. The first byte is not masked, so its sign carries into the
        // result, and FF FF FF FE reads as -2.
        return (array[ pos++ ] << 24) + ((array[ pos++ ] & 0xff) << 16) + ((array[ pos++ ] & 0xff) << 8) + (array[ pos ] & 0xff);
    }

    /**
     * Constructs an empty groupTree.
     * 
     * @param capacity the capacity
     */
    private GroupTree( int capacity )
    {
        // All slots are null until setNode fills them.
        nodes = new SortColumn[capacity];
        encodedNodes = new byte[capacity][];
    }

    /**
     * Encodes a single node.
     * 
     * @param nodeNumber node to encode
     * 
     * @param sectionMask value written after the node position
     * @return the encoded node
     */
    private byte[] encodeNode( int nodeNumber, int sectionMask )
    {
        SortColumn sort = nodes[ nodeNumber ];
        ByteWriter bw = new ByteWriter();
        bw.write( 1 ); //version
        bw.writeInt( 0 ); //placeholder for the packet size
        int openLen = bw.mark(); // bookmark packet size
        bw.write( 31 ); //tag: write sort column
        bw.writeInt( sort.groupName );
        bw.writeInt( sort.fromY );
        // A node that starts and ends on the same page writes its end position; otherwise it
        // writes the position startNode recorded for its start page.
        bw.writeInt( sort.fromX == sort.toX ? sort.toY : sort.yToCurrentPage );
        bw.writeInt( sort.fromX );
        bw.write( sectionMask );
        bw.writeInt( sort.groupNumber );
        // The size is only known once the body is written, so it is patched into the placeholder
        // afterwards.
        bw.setIntAt( openLen, bw.size() - openLen - 4 ); //recalc packet size
        return bw.toByteArray();
    }

    /**
     * Encodes the tree with the level, section type, group number, query
     * parameters and name of every node.
     * 
     * @return the encoded tree
     */
    private byte[] encodeTree()
    {
        ByteWriter bw = new ByteWriter();
        bw.write( 1 ); //version
        bw.writeInt( 0 ); //placeholder for the packet size
        int openLen = bw.mark(); // bookmark packet size
        bw.write( 30 ); //tag: number of groups
        bw.writeInt( nodes.length );
        SortColumn sc;
        for( int i = 0; i < nodes.length; i++ )
        {
            sc = nodes[ i ];
            // Encoding stops at the first empty slot, and later nodes are left out.
            if( sc == null )
            {
                bw.setIntAt( 6, i );
                break;
            }
            bw.write( sc.level );
            bw.write( sc.sectionType );
            bw.writeInt( sc.groupNumber );
            bw.writeInt( sc.queryParams );
            bw.writeInt( sc.groupName );
        }
        bw.setIntAt( openLen, bw.size() - openLen - 4 ); //recalc packet size
        return bw.toByteArray();
    }

    /**
     * For error reporting if there is not possible any group tree (like in
     * exception cases of open report)
     * 
     * @param forBlob true for the format with header and checksum
     * @return the byte [ ]
     */
    public static byte[] createEmpty( boolean forBlob )
    {
        Engine ce = new Engine();
        GroupTree gt = new GroupTree( 1 ); //only internal use
        // The single node at index 0 gets group number 0 from setNode.
        gt.setNode( 0,
                    new SortColumn( ce.reportState, "Error" ) );
        if( forBlob )
        {
            return gt.serializeWithHeader();
        }
        return gt.encodeGroups();
    }

    /**
     * Create groupTree, only internal use.
     * 
     * @param size capacity
     * @return the group tree
     */
    static GroupTree create( int size )
    {
        return new GroupTree( size );
    }

    /**
     * Returns the size of the node array.
     * 
     * @return size of array
     */
    final int size()
    {
        return this.nodes.length;
    }

    /**
     * Adds a node to the tree and updates its group number.
     * 
     * @param i index where to place the node in our array
     * @param sc the sort column node
     */
    final void setNode( int i, SortColumn sc )
    {
        checkIndex( i, "set" );
        nodes[ i ] = sc;
        // The group number always equals the slot index.
        sc.setGroupNumber( i ); //set group number here
    }

    /**
     * Gets the node at the index.
     * 
     * @param i index to get from
     * @return the node
     */
    final SortColumn getNode( int i )
    {
        checkIndex( i, "get" );
        return nodes[ i ];
    }

    /**
     * Walks the nodes by level and logs invalid, unfinished or misplaced
     * nodes.
     */
    final void rebuildHierarchy()
    {
        // openList holds the chain of open ancestors, with the most recent node last. Every slot
        // must be filled, or sc.state throws.
        ObjectList openList = new ObjectList();
        SortColumn sc, lastOpen;
        final int size = this.size();
        for( int i = 0; i < size; i++ )
        {
            sc = nodes[ i ];
            // Invalid and started nodes are skipped and never join openList.
            if( sc.state == SortColumn.invalidState )
            {
                ReportLogger.logError( "[GroupTree] found invalid node: " + i );
                continue;
            }
            if( sc.state == SortColumn.startedState )
            {
                ReportLogger.logError( "[GroupTree] found started node: " + i );
                continue;
            }
            if( openList.isEmpty() ) //first
            {
                openList.add( sc );
                continue;
            }
            lastOpen = (SortColumn)openList.last();
            byte openLevel = sc.level;
            if( openLevel <= lastOpen.level ) //same or backup here
            {
                //back to the node on the same level
                while( lastOpen.level > openLevel )
                {
                    openList.setSize( openList.size() - 1 );
                    lastOpen = (SortColumn)openList.last();
                }
                checkSiblingOrder( lastOpen, sc );
                // The previous sibling is popped so that only ancestors remain for
                // checkAndAddNodes.
                openList.setSize( openList.size() - 1 ); //pop the previous sibling
                checkAndAddNodes( openList, sc );
                openList.add( sc );
            }
            else if( openLevel == lastOpen.level + 1 ) //child
            {
                // A child is checked against all its ancestors, its parent included.
                checkAndAddNodes( openList, sc );
                openList.add( sc );
            }
            else
            {
                // A node more than one level deeper than the last one is logged and not pushed,
                // though its own bounds are still checked.
                ReportLogger.logError( "[GroupTree] invalid node level: " + i );
            }
            checkNodeBounds( sc );
        }
    }

    /**
     * Checks the position of a node against all the nodes in openlist, which
     * must enclose it.
     * 
     * @param openlist the open parent groups
     * @param sc the child to check
     */
    private void checkAndAddNodes( ObjectList openlist, SortColumn sc )
    {
        String err;
        SortColumn g;
        int i;
        for( i = 0; i < openlist.size(); i++ )
        {
            g = (SortColumn)openlist.get( i );
            // Positions compare by page (X) first, then by position (Y) on the page. This method
            // only logs; the caller pushes the node.
            if( (g.fromX > sc.fromX) || (g.fromX == sc.fromX && g.fromY > sc.fromY) )
            {
                err = "node starts before parent group: " + sc + " " + g;
                ReportLogger.logError( err );
            }
            if( g.toX < sc.toX || (g.toX == sc.toX && g.toY < sc.toY) )
            {
                err = "node ends after parent group: " + sc + " " + g;
                ReportLogger.logError( err );
            }
        }
    }

    /**
     * Check sibling order.
     * 
     * @param lastOpen the previous sibling
     * @param sc the node to check
     */
    private static void checkSiblingOrder( SortColumn lastOpen, SortColumn sc )
    {
        if( lastOpen.toX > sc.fromX || (lastOpen.toX == sc.fromX && lastOpen.toY > sc.fromY) )
        {
            ReportLogger.logError( "node starts before previous sibling: " + sc + " " + lastOpen );
        }
    }

    /**
     * Check node bounds.
     * 
     * @param sc the node to check
     */
    private static void checkNodeBounds( SortColumn sc )
    {
        if( sc.toX < sc.fromX || (sc.toX == sc.fromX && sc.toY < sc.fromY) )
        {
            ReportLogger.logError( "node ends before start: " + sc );
        }
    }

    /**
     * Invalidates all the nodes between the given positions
     * 
     * @param intPos first node index
     * @param endPos last node index
     */
    final void invalidateRange( int intPos, int endPos )
    {
        SortColumn sc;
        // Both ends are inclusive, and the end is clipped to the array. isInvalid tests for fromY
        // -1.
        for( int i = intPos; i <= endPos && i < nodes.length; i++ )
        {
            sc = nodes[ i ];
            if( sc.state == SortColumn.invalidState )
            {
                continue;
            }
            sc.fromY = -1;
            sc.state = SortColumn.invalidState;
        }
    }

    /**
     * Finish node.
     * 
     * @param nodeNumber the node index
     * @param gx the end page
     * @param gy the end position
     * @param level the expected level
     */
    final void finishNode( int nodeNumber, int gx, int gy, int level )
    {
        checkIndex( nodeNumber, "finish" );
        SortColumn sc = nodes[ nodeNumber ];
        // A level of 0 or below skips this check, which only logs.
        if( level > 0 && sc.level != level && ReportLogger.isVerboseEnabled() )
        {
            ReportLogger.logTrace( (Object)( "[GroupTree] Node finished with wrong level: " + level ) );
            ReportLogger.logTrace( (Object)( "[GroupTree] node: " + sc.describe() ) );
        }
        if( sc.state == SortColumn.invalidState ) //never started group
        {
            // A never-started node is started and ended at the same point. startNode must run
            // first because it resets toX and sets toY to -1.
            sc.sectionType = 3;
            this.startNode( nodeNumber, gx, gy, gy, level );
        }
        sc.state = SortColumn.finishedState; //from started to finished
        sc.toX = gx;
        sc.toY = gy;
        // On a later page, yToCurrentPage keeps the value set by startNode.
        if( gx == sc.fromX ) //same last page
        {
            sc.yToCurrentPage = gy;
        }
    }

    /**
     * Returns true if is invalid (start point is unset).
     * 
     * @param i the node to check
     * @return true, if is invalid
     */
    final boolean isInvalid( int i )
    {
        checkIndex( i, "isInvalid" );
        SortColumn sc = nodes[ i ];
        return (sc.fromY == -1);
    }

    /**
     * Check index.
     * 
     * @param i the index
     * @param whu the operation name for the error message
     */
    private void checkIndex( int i, String whu )
    {
        // Only the upper bound is checked; a negative index fails at the array access itself.
        if( i >= nodes.length )
        {
            throw new ArrayIndexOutOfBoundsException( "[GroupTree] tree out of bounds: " + i + "/" + nodes.length + " " + whu );
        }
    }

    /**
     * Start node, with correct x,y.
     * 
     * @param index the index
     * @param pageNumber the start page
     * @param mx the start position
     * @param my the position on the current page
     * @param level the expected level
     */
    final void startNode( int index, int pageNumber, int mx, int my, int level )
    {
        checkIndex( index, "start" );
        SortColumn sc = nodes[ index ];
        // A level below 0 skips this check, and a mismatch only logs.
        if( level >= 0 && sc.level != level && ReportLogger.isVerboseEnabled() )
        {
            ReportLogger.logTrace( (Object)( "[GroupTree] Node starts with wrong level: " + level ) );
            ReportLogger.logTrace( (Object)( "[GroupTree] node: " + sc.describe() ) );
        }
        sc.fromX = pageNumber;
        sc.fromY = mx;
        // Restarting a node is allowed and only logged.
        if( sc.state != SortColumn.invalidState && ReportLogger.isVerboseEnabled() )
        {
            ReportLogger.logTrace( (Object)"[GroupTree] Node was already started." );
            ReportLogger.logTrace( (Object)( "[GroupTree] node: " + sc.describe() ) );
        }
        sc.state = SortColumn.startedState;
        sc.toX = pageNumber; //move end to start
        // toY -1 marks the end as open until finishNode.
        sc.toY = -1;
        sc.yToCurrentPage = my;
    }

    /**
     * Writes the nodes until the first missing one.
     * 
     * @param wb the writer
     */
    private void writeNodes( ByteWriter wb )
    {
        for( int i = 0; i < nodes.length; i++ )
        {
            SortColumn sc = nodes[ i ];
            // Nodes after the first empty slot are not written.
            if( sc == null )
            {
                if( ReportLogger.isDetailEnabled() )
                {
                    ReportLogger.logDebug( (Object)( "[GroupTree] GroupTreeNode was null: " + i ) );
                }
                break;
            }
            sc.writeTo( wb );
        }
    }

}
