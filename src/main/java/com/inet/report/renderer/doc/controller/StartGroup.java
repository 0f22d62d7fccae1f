package com.inet.report.renderer.doc.controller;

import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Starts a new group
 */
class StartGroup extends FixedLayoutOperation {

    private final GroupTreeNode node;

    /**
     * @param node  the group node for a group to create. 
     */
    StartGroup( GroupTreeNode node ) {
        this.node = node;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        // prefix a non empty request URL with the group number
        String bookmark = node.getRequestURL();
        if( !bookmark.isEmpty() ) {
            bookmark = "instance=" + node.getGroupNumber() + bookmark;
        }
        // The level passed is the sum of both levels. For example, level 1 with hierarchical level
        // 2 gives 3.
        layout.startGroup( node.getLevel() + node.getHierarchicalLevel(), node.getName(), bookmark );
    }
}
