package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.LayouterShape;
import com.inet.report.renderer.doc.layout.ReportLayoutHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A LayouterShape which represents a section which can be repeated in the distributed layout.
 *
 */
public class MultiSectionShape extends LayouterShape {

    private final Section section;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int gapSize;
    private int[] shapePositions;

    /**
     * Creates a new instance of type {@link MultiSectionShape} using the specified parameters.
     * 
     * @param parent The parent of the section
     * @param section The section this shape represents
     * @param x The x position of the section
     * @param y The y position of the section
     * @param width The width of one instance of the section
     * @param height The current height of the section
     * @param gapSize The gap size between multiple instances of that shape
     */
    public MultiSectionShape( LayouterShape parent, Section section, int x, int y, int width, int height, int gapSize ) {
        super( parent, false, true );
        this.x = x;
        this.y = y;
        this.section = section;
        this.width = width;
        this.height = height;
        this.gapSize = gapSize;
    }

    /**
     * Returns the positions of this shape and its children for every repetition of the section which fits into the
     * width of the parent.
     */
    @Override
    public int[] getAdditionalShapePositions() {
        if( shapePositions == null ) {
            calculateShapePositions();
        }
        return shapePositions;
    }

    /**
     * Collects the edges of this section and its descendants, then repeats them for each column
     * that fits.
     */
    private void calculateShapePositions() {
        Set positions = new HashSet();

        positions.add( 0 );
        positions.add( width );
        List children = getChildren();
        if( children != null ) {
            for( Object element : children ) {
                addShapeRecursively( (LayouterShape)element, positions );
            }
        }

        Set realPositions = new HashSet();

        int totalWidth = getParent().getX2() - getParent().getX1();
        // Counts full width-plus-gap slots, plus one more when the rest still holds a column
        // without its gap, e.g. total 1000, width 300, gap 50: 2 slots, rest 300, so 3 columns.
        int possibleSections = totalWidth / (width + gapSize);
        if( totalWidth - (possibleSections * (width + gapSize)) >= width ) {
            possibleSections++;
        }
        int actualX = getAbsoluteX1();
        // If the parent is narrower than one column, possibleSections is 0 and no positions are
        // produced.
        for( int i = 0; i < possibleSections; i++ ) {
            for( Iterator it = positions.iterator(); it.hasNext(); ) {
                Integer pos = (Integer)it.next();
                realPositions.add( actualX + pos );
            }
            actualX += (width + gapSize);
        }

        shapePositions = ReportLayoutHelper.toIntArray( realPositions );
    }

    @SuppressWarnings("unchecked")
    private void addShapeRecursively( LayouterShape shape, Set positions ) {
        if( shape == null ) {
            return;
        }
        List children = shape.getChildren();
        if( children != null ) {
            for( Object element : children ) {
                addShapeRecursively( (LayouterShape)element, positions );
            }
        }
        // Absolute coordinates are made relative to this section, so children are placed by their
        // position within the section.
        positions.add( shape.getAbsoluteX1() - getAbsoluteX1() );
        positions.add( shape.getAbsoluteX2() - getAbsoluteX1() );
    }

    @Override
    public int getX1() {
        return this.x;
    }

    @Override
    public int getY1() {
        return this.y;
    }

    @Override
    public int getX2() {
        return this.x + this.width;
    }

    @Override
    public int getY2() {
        return this.y + this.height;
    }

    public Section getSection() {
        return section;
    }
}
