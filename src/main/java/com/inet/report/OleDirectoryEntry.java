/*
 * Holds one directory entry of an OLE package: its name, type, sibling and child links, start
 * block, size and stream data. The constructor marks every link as -1 (none) and takes the size
 * from the data stream when one is given, otherwise leaving it at zero.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;
import java.io.Serializable;

/**
 * Helper class for creating OLE package. This class maps the OLE directory entry.
 * 
 */
public class OleDirectoryEntry implements Serializable
{
    private static final long serialVersionUID = -3554166736528645559L;

    /** property type */
    short type;

    int leftSibling;

    int rightSibling;

    int child;

    int size;

    int startBlock;

    int color;

    short nameLength;

    static final short ROOT_TYPE = 5;

    static final int PPS_STARTBLOCK_OFFSET = 116;

    static final int PPS_SIZE_OFFSET = 120;

    private static final short MAX_NAME_SIZE = 32;

    String name;

    MemoryStream data;

    public OleDirectoryEntry( String name, MemoryStream data, int leftChild, short type )
    {
        this.data = data;
        this.type = type;
        leftSibling = -1;
        rightSibling = -1;
        child = -1;
        this.name = name;
        // Counts one more than the name's characters, capped at MAX_NAME_SIZE; e.g. "Workbook"
        // gives 9.
        nameLength = ( short )( name.length() + 1 );
        if( nameLength > MAX_NAME_SIZE )
        {
            nameLength = MAX_NAME_SIZE;
        }
        if( data != null )
        {
            size = data.size();
        }
    }

}
