package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * GroupTreeSection contains the group tree of a report.
 */
public final class GroupTreeSection extends ArchiveSection
{

    /**
     * name of the section.
     */
    public final static String GROUPTREE_SECTION_NAME = "grouptree";

    /**
     * Data of the group tree.
     */
    private byte[] groupTreeData;


    /**
     * Creates a new empty GroupTreeSection
     */
    public GroupTreeSection()
    {
        // groupTreeData stays unset until readFrom fills it.
        super( GROUPTREE_SECTION_NAME );
    }


    /**
     * Creates the GroupTreeSection from the passed RenderData
     *
     * @param viewer RenderData to copy
     */
    public GroupTreeSection( RenderData viewer )
    {
        super( GROUPTREE_SECTION_NAME );
        groupTreeData = viewer.getGroupTree();
    }


    /**
     * Returns the data of the group tree.
     *
     * @return data
     */
    public byte[] getGroupTree()
    {
        return groupTreeData;
    }


    /**
     * Writes this class to the passed stream.
     *
     * @param stream OutputStream to write to
     * @throws IOException if the IOException occurs while writing to the stream
     * @see com.inet.viewer.archive.ArchiveSection#writeTo(java.io.DataOutputStream)
     */
    public void writeTo( DataOutputStream stream ) throws IOException
    {
        // The raw bytes are written without a length prefix. readFrom relies on the zip entry
        // ending to know where the tree stops.
        stream.write( groupTreeData );
    }


    /**
     * Reads the group tree from the passed Stream
     *
     * @param stream DataInputStream to read from
     * @throws IOException if an IOException occurs (stream).
     * @see com.inet.viewer.archive.ArchiveSection#readFrom(java.io.DataInputStream)
     */
    public void readFrom( DataInputStream stream ) throws IOException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // copyAll reads until read returns -1, which for a zip entry is its end.
        new StreamCopier( stream, content ).copyAll();
        groupTreeData = content.toByteArray();
    }

}
