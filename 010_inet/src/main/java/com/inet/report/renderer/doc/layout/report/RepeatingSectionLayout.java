package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.IntCollections;
import com.inet.report.renderer.doc.layout.Shape2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Layout for a section with repeat position.
 */
public class RepeatingSectionLayout extends Shape2
{

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final Section section;

    private final int repeatGap;

    /**
     * Filled lazily by getExtraPositions and null until it is first requested.
     */
    private int[] columnOffsets;

    /**
     * Create a document layout wrapper for the report section. It will be wrapped automatically by the parent and
     * insert this in the children. The parent does let do the layout based on the wrapper information and the section
     * can update the element or to control the layout of next section or level. The height or width of the section are
     * optional.
     *
     * @param parent the parent that call the constructor, it can be null
     * @param section the wrapped object
     * @param x the origin position
     * @param y the origin position
     * @param width the optional with
     * @param height the optional height
     * @param repeatGap the repeat gap for the label if it repeat on the next page.
     */
    public RepeatingSectionLayout( Shape2 parent, Section section, int x, int y, int width, int height, int repeatGap )
    {
        super( parent, false, true );
        this.x = x;
        this.y = y;
        this.section = section;
        this.width = width;
        this.height = height;
        this.repeatGap = repeatGap;
    }

    /**
     * Computed only once. Children added after the first call are not reflected.
     */
    @Override
    public int[] getExtraPositions()
    {
        if( columnOffsets == null )
        {
            // compute the start position for each column
            computeColumnOffsets();
        }
        return columnOffsets;
    }

    /**
     * Create for each column the start positions.
     */
    private void computeColumnOffsets()
    {
        // 0 and width mark the bounds of one label. The children's edges are added as returned by
        // getAbsoluteX1 and getAbsoluteX2.
        Set<Integer> offset = new HashSet<>();
        offset.add( 0 );
        offset.add( width );
        List<Shape2> children = getChildren();
        if( children != null )
        {
            for (Shape2 child : children)
            {
                collectEdges( child, offset );
            }
        }

        Set<Integer> pos = new HashSet<>();

        int pw = getParent().getX2() - getParent().getX1();

        // Number of labels that fit side by side: each takes width plus gap, and the last one
        // needs no gap after it. E.g. parent 1000, width 300, gap 50: 1000/350 = 2, remainder 300
        // >= 300, so 3. Width plus gap must not be 0.
        int columns = pw / (width + repeatGap);
        if( pw - (columns) * (width + repeatGap) >= width )
        {
            columns++;
        }
        // The edges are repeated for each label, shifted by its start. The set merges equal
        // positions.
        int current = 0;
        for( int c = 0; c < columns; c++ )
        {
            for( Integer n : offset ) {
                pos.add(current + n);
            }
            current += width + repeatGap;
        }
        columnOffsets = IntCollections.toIntArray( pos );
    }

    /**
     * Collect all position from the children.
     *
     * @param current the current position
     * @param offset the position set which is updated
     */
    private void collectEdges( Shape2 current, Set<Integer> offset )
    {
        // A null node is skipped. Children are visited before the node's own edges, but the order
        // has no effect on the set.
        if( current == null )
        {
            return;
        }
        List<Shape2> children = current.getChildren();
        if( children != null )
        {
            for (Shape2 child : children)
            {
                collectEdges( child, offset );
            }
        }
        offset.add( current.getAbsoluteX1( ) );
        offset.add( current.getAbsoluteX2( ) );
    }

    @Override
    public int getX1()
    {
        return x;
    }

    @Override
    public int getY1()
    {
        return y;
    }

    @Override
    public int getX2()
    {
        return x + width;
    }

    @Override
    public int getY2()
    {
        return y + height;
    }
}
