/*
 * Adds a bookmark for a group tree node when applied to a page, at the node's level plus its level
 * offset and with the node's name.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

class NamedInstanceLayout extends PageOperation
{
    private final GroupTreeNode instance;

    NamedInstanceLayout( GroupTreeNode instance )
    {
        this.instance = instance;
    }

    @Override
    void applyToPage( PageRenderer renderer ) throws ReportException
    {
        String link = this.instance.getLink();
        // A non-empty link is prefixed with the node position, so position 3 and link "&x" give
        // "instance=3&x"; an empty link is passed on empty.
        if( !link.isEmpty() )
        {
            link = "instance=" + this.instance.getPosition() + link; //$NON-NLS-1$
        }
        renderer.addBookmark( this.instance.getLevel() + this.instance.getLevelOffset(), this.instance.getName(), link );
    }

}
