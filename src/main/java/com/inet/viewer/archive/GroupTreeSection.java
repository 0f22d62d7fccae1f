/*
 * Holds a report's group tree as one raw byte array, taken from a RenderData or read back from the
 * archive entry. write adds no length prefix, unlike the page and font sections, so read copies
 * with copyAll instead of copy(size).
 */
package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Section that contains the group tree.
 *
 */
public final class GroupTreeSection extends ArchiveSection {

    /**
     * Unset after the no-argument constructor, which createSection uses, until read fills it.
     */
    private byte[] groupTree;


    public GroupTreeSection() {
        super("grouptree");
    }

    public GroupTreeSection(RenderData data) {
        super("grouptree");
        this.groupTree = data.getGroupTree();
    }

    /**
     * Get the stored group tree data.
     *
     * @return the group tree data
     */
    public byte[] getGroupTree() {
        return this.groupTree;
    }

    public void write(DataOutputStream out) throws IOException {
        out.write(this.groupTree);
    }

    public void read(DataInputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new StreamCopier(in, bout).copyAll();
        this.groupTree = bout.toByteArray();
    }
}
