/*
 * Builds a structure-tree node that holds a parent and an ordered list of children, and writes
 * them as the /K entry of a PDF dictionary. Constructing a node with a non-null parent appends it
 * to that parent's children at once, so creation order is child order. Children may be nested
 * containers, marked-content items or object references, and each writes its own reference.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class generates the key K of tagged objects:
 *
 * Format output of inner childs:
 *  - one child ID
 *  - multiple childs [ID1 ID2 ...]
 */
public class NodeContainer extends PDFAbstractDictionary implements IStructNode {

    private NodeContainer parent;

    private List<IStructNode> childs = new ArrayList<>();

    private String alternateText;

    NodeContainer( @Nonnull PDFContext context, @Nullable NodeContainer parent, PDFObject.Type type ) {
        super( context, type );
        this.parent = parent;
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    void setAlternateText( String alternateText ) {
        this.alternateText = alternateText;
    }

    @Nullable String getAlternateText() {
        return alternateText;
    }

    @Override
    protected void writeInternal0( MemoryStream stream ) {
        int childCount = childs.size();
        // No children writes no /K key; one child writes its reference alone; two or more are
        // wrapped in an array, e.g. three children give [a b c].
        if( childCount != 0 ) {
            stream.writeASCII( "/K " );
            if( childCount != 1 ) {
                stream.write( '[' );
            }
            for( IStructNode element : childs ) {
                element.writeRef( stream );
            }
            if( childCount != 1 ) {
                stream.write( ']' );
            }
        }
    }

    @Nullable public NodeContainer getParent() {
        return parent;
    }

    public void addChild( IStructNode element ) {
        childs.add( element );
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        stream.write( getObjectID() );
    }
}
