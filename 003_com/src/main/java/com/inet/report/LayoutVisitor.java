/*
 * Provides a layout visitor that keeps only the report renderer. When a block's children are laid
 * out, it paints each text element among them through that renderer and ignores other chunks.
 */
package com.inet.report;

import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutTextElement;

import java.util.ArrayList;

public class LayoutVisitor extends LayoutVisitorBase {

    private static final long serialVersionUID = 1417863845929732802L;

    /**
     * {@inheritDoc}
     */
    @Override
    void setContext( Element base, ReportRenderer report ) {
        // The base element is not kept; painting only needs the renderer.
        this.report = report;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean layoutChildren( LayoutBlock lb ) throws LayoutException {
        ArrayList<LayoutChunk> children = lb.getItems();
        for( int i = 0, l = children.size(); i < l; i++ ) {
            LayoutChunk child = children.get( i );
            if( child instanceof LayoutTextElement ) {
                report.paintLayoutBox( child, -1, -1, 0 );
            }
        }
        // Returns true whether or not any text element was painted.
        return true;
    }

}
