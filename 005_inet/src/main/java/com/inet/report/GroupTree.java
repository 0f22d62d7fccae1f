/*
 * Keeps a fixed-size array of group tree nodes plus a write position, validSize, that counts how
 * many leading nodes are currently started. Nodes are placed with setNode, then started strictly
 * in position order by startNode and closed by finishNode. setValidSize rolls the write position
 * back and marks every node behind it invalid by setting its startIndex to -1, the same marker
 * that finishNode and isInvalid test.
 */
package com.inet.report;

/**
 * Holds a tree of groups. Use {@link #getSize()} to find the number of elements in the tree.
 */
public class GroupTree {

    private GroupTreeNode[] nodes;
    private boolean sorted;
    private int validSize;

    /**
     * Only empty slots are allocated here; a slot must be filled by setNode before startNode,
     * finishNode, isInvalid or setValidSize read its node.
     */
    private GroupTree(int length) {
        nodes = new GroupTreeNode[length];
        sorted = true;
    }

    static GroupTree create(int length, boolean sorted) {
        GroupTree groupTree = new GroupTree(length);
        groupTree.sorted = sorted;
        return groupTree;
    }

    /**
     * This is the array capacity, not validSize, so it also counts nodes that are not started or
     * have been invalidated.
     */
    public int getSize() {
        return nodes.length;
    }

    void setNode(int groupTreePosition, GroupTreeNode node) {
        checkIndex(groupTreePosition, "set");
        nodes[groupTreePosition] = node;
        // The node stores this position plus the report's tree position offset, so its getPosition
        // can differ from the array slot.
        node.setPosition(groupTreePosition);
    }

    GroupTreeNode getNode(int groupTreePosition) {
        checkIndex(groupTreePosition, "get");
        return nodes[groupTreePosition];
    }

    void setValidSize(int size) {
        // The valid size can only shrink or stay equal. For example, with validSize 5,
        // setValidSize(3) resets nodes 3 and 4 to startIndex -1, while setValidSize(6) throws.
        if (size > validSize) {
            throw new IllegalStateException("Wrong valid size in group tree: " + size + ", expected: <=" + validSize);
        }
        // invalidate the elements behind the new valid size
        for (int i = size; i < validSize && i < nodes.length; i++) {
            nodes[i].startIndex = -1;
        }
        validSize = size;
    }

    void finishNode(int groupTreePosition, int endValue, int endIndex) {
        checkIndex(groupTreePosition, "finish");
        final GroupTreeNode node = nodes[groupTreePosition];
        // A startIndex of -1 means the node was never started or was invalidated by setValidSize.
        if (node.startIndex == -1) {
            throw new IllegalStateException("Finish before start in group tree: " + groupTreePosition + ", next start: " + validSize);
        }
        node.endValue = endValue;
        node.endIndex = endIndex;
        // When the group ends on the value it started with, the node's current index moves to the
        // end index.
        if (endValue == node.startValue) {
            node.setCurrentIndex(endIndex);
        }
    }

    /**
     * Checks if the group at the given position is currently invalid.
     * @param groupTreePosition The position to check.
     * @return true, if the value at the given position is invalid, otherwise false.
     */
    boolean isInvalid(int groupTreePosition) {
        checkIndex(groupTreePosition, "isInvalid");
        return nodes[groupTreePosition].startIndex == -1;
    }

    private void checkIndex(int groupTreePosition, String operation) {
        // Only the upper bound is checked here; a negative position fails at the array access
        // itself.
        if (groupTreePosition >= nodes.length) {
            throw new ArrayIndexOutOfBoundsException("[GroupTree] tree out of bounds: "+groupTreePosition+"/"+nodes.length+" "+operation);
        }
    }

    void startNode(int groupTreePosition, int startValue, int startIndex, int currentIndex) {
        checkIndex(groupTreePosition, "start");
        // Starts must be contiguous. With validSize 2, startNode(2, ...) is accepted and raises
        // validSize to 3, but startNode(3, ...) throws.
        if (groupTreePosition != validSize) {
            throw new IllegalStateException("Wrong write position in group tree: " + groupTreePosition + ", expected: " + validSize);
        }
        GroupTreeNode groupTreeNode = nodes[groupTreePosition];
        groupTreeNode.startValue = startValue;
        groupTreeNode.startIndex = startIndex;
        groupTreeNode.endValue = startValue;
        // The end index stays -1 until finishNode sets it, and endValue begins equal to
        // startValue.
        groupTreeNode.endIndex = -1;
        groupTreeNode.setCurrentIndex(currentIndex);
        validSize++;
    }

    int getWritePosition() {
        return validSize;
    }
}
