package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of a tree of values with its stream position, count, level and section.
 */
class DataNode implements Serializable {
    static final int[] sizeTable = new int[]{32768, 16384, 8192, 2048, 512, 256, 128};
    private DataNode parent;
    private MemoryStream stream;
    private int offset;
    private int length;
    private String value;
    private int count;
    private int level;
    private ArrayList<DataNode> children;
    private Section section;
    private boolean dirty;

    /**
     * @param parent The parent to set.
     */
    void setParent(DataNode parent) {
        // Only this link is set; the parent's children list is not updated.
        this.parent = parent;
    }
    /**
     * @return Returns the parent.
     */
    DataNode getParent() {
        return parent;
    }
    /**
     * @param stream The stream to set.
     */
    void setStream(MemoryStream stream) {
        this.stream = stream;
    }
    /**
     * @return Returns the stream.
     */
    MemoryStream getStream() {
        return stream;
    }
    /**
     * @param offset The offset to set.
     */
    void setOffset(int offset) {
        this.offset = offset;
    }
    /**
     * @return Returns the offset.
     */
    int getOffset() {
        return offset;
    }
    /**
     * @param length The length to set.
     */
    void setLength(int length) {
        this.length = length;
    }
    /**
     * @return Returns the length.
     */
    int getLength() {
        return length;
    }
    /**
     * @param value The value to set.
     */
    void setValue(String value) {
        this.value = value;
    }
    /**
     * @return Returns the value.
     */
    String getValue() {
        return value;
    }
    /**
     * @param count The count to set.
     */
    void setCount(int count) {
        this.count = count;
    }
    /**
     * @return Returns the count.
     */
    int getCount() {
        return count;
    }
    /**
     * @param level The level to set.
     */
    void setLevel(int level) {
        this.level = level;
    }
    /**
     * @return Returns the level.
     */
    int getLevel() {
        return level;
    }
    /**
     * @param children The children to set.
     */
    void setChildren(ArrayList<DataNode> children) {
        // The list is stored as given, and getChildren returns that same list.
        this.children = children;
    }
    /**
     * @return Returns the children.
     */
    ArrayList<DataNode> getChildren() {
        return children;
    }
    /**
     * @param section The section to set.
     */
    void setSection(Section section) {
        this.section = section;
    }
    /**
     * @return Returns the section.
     */
    Section getSection() {
        return section;
    }
    /**
     * @param dirty The dirty to set.
     */
    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    /**
     * @return Returns the dirty.
     */
    boolean isDirty() {
        return dirty;
    }

    /**
     * Pads the value with spaces or cuts it to the given length.
     */
    void resize(int size) {
        // A null value counts as length 0: resize(2) gives two spaces, while resize(0) leaves it
        // null. "ab" becomes "ab  " at size 4 and "a" at size 1. A negative size throws.
        final int valueLength = value!=null?value.length():0;
        if(size>valueLength) {
            StringBuilder newValueBuilder;
            if(value!=null) {
                newValueBuilder = new StringBuilder(value);
            } else {
                newValueBuilder = new StringBuilder();
            }
            for(int i=0;i<size-valueLength;i++) {
                newValueBuilder.append(' ');
            }
            value = newValueBuilder.toString();
        } else if(size<valueLength) {
            value = value.substring(0,size);
        }
    }
}
