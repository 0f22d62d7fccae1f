package com.inet.pdfc.filter.invisibleelements;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementCluster;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Removes elements that are entirely clipped out or covered by other elements.
 */
public class ClippingElementFilter
{

    private static final PaintComparator PAINT_COMPARATOR = new PaintComparator( 0 );

    private static final Rectangle2D UNIT_RECT = new Rectangle2D.Double( 0, 0, 1, 1 );

    /**
     * Order matters: clipping comes first so that later steps see only visible parts. Shapes are
     * merged before occluders are subtracted, the covered-element pass runs on the merged shapes,
     * and stroke cleanup comes last because the merges may copy a stroke onto a filled shape.
     */
    public @Nonnull List<@Nonnull DrawableElement> filter( @Nonnull List<@Nonnull DrawableElement> elements,
                                                           Rectangle clipRect )
    {
        // clipRect may be null; then no elements are skipped before clipping.
        ArrayList<DrawableElement> clippedElements = new ArrayList<>( elements.size() / 2 );
        clipElements( elements, null, false, clippedElements, clipRect );
        List<DrawableElement> result = mergeOverlappingShapes( clippedElements );
        result = subtractOccluders( result );
        result = mergeStackedShapes( result );
        result = removeCoveredElements( result );
        result = applyStrokeCleanup( result );
        return result;
    }

    private List<DrawableElement> applyStrokeCleanup( List<DrawableElement> list )
    {
        for( DrawableElement e : list )
        {
            if( e.getType() != ElementType.Shape )
            {
                continue;
            }
            removeRedundantStroke( (ShapeElement) e );
        }
        return list;
    }

    private void removeRedundantStroke( ShapeElement element )
    {
        BasicStroke stroke = element.getStroke();
        // A solid stroke thinner than 0.5 that uses the fill's paint adds nothing visible, so it
        // is dropped. Dashed strokes are kept because their pattern could differ from the fill.
        if( element.getFillPaint() != null && element.getStrokePaint() != null //
            && stroke != null && stroke.getDashArray() == null && stroke.getLineWidth() < 0.5 )
        {
            if( PAINT_COMPARATOR.isEqual( element.getFillPaint(), element.getStrokePaint() ) )
            {
                element.setStroke( null );
                element.setStrokePaint( null );
            }
        }
    }

    /**
     * Handles white or transparent elements that could only hide what lies below them. When
     * nothing lower lies beneath, such an element is dropped; a white-filled shape with a visible
     * stroke keeps its stroke and loses its fill.
     */
    private @Nonnull List<@Nonnull DrawableElement> removeCoveredElements( @Nonnull List<@Nonnull DrawableElement> result )
    {
        ElementCluster cluster = new ElementCluster( result, false );
        final List<DrawableElement> ready = new ArrayList<>( result.size() / 2 );
        Set<DrawableElement> coveredElements = new HashSet<>();
        eloop: for( DrawableElement element : result )
        {
            FillAction fillAction = classify( element );
            if( fillAction == FillAction.dont )
            {
                ready.add( element );
                continue;
            }

            List<DrawableElement> clusterElements = cluster.getElementsInArea( LocationUtils.getNormedBounds( element ), false );
            // With nothing underneath, a remove element is dropped here. A clearFill shape loses
            // its fill and then goes through the normal checks below with an empty list.
            if( clusterElements.size() == 0 )
            {
                if( fillAction != FillAction.clearFill || element.getType() != ElementType.Shape )
                {
                    continue;
                }
                ((ShapeElement) element).setFillPaint( null );
            }

            // Check if there are elements that create the same or smaller shape
            Area creatorArea = null;
            for( DrawableElement otherElement : clusterElements )
            {
                // Only elements with a lower ID, drawn earlier and so lying underneath, count.
                // Elements already found to be covered are ignored so they cannot justify keeping
                // another element.
                if( coveredElements.contains( otherElement ) || element.getElementID().compareTo( otherElement.getElementID() ) <= 0 )
                {
                    continue;
                }
                if( element.getType() == ElementType.Text )
                {
                    if( creatorArea == null )
                    {
                        creatorArea = new Area( toShape( otherElement ) );
                    }
                    else
                    {
                        creatorArea.add( new Area( toShape( otherElement ) ) );
                    }
                }
                else if( element.getType() == ElementType.Shape )
                {
                    Shape elementShape = ((ShapeElement) element).getShape();
                    Area elementArea = new Area( elementShape );
                    // A shape that only partly overlaps something below is kept, because its white
                    // area visibly hides part of that element.
                    if( intersectsVisibly( elementShape, elementArea, otherElement ) )
                    {
                        if( otherElement.getType() == ElementType.Shape && otherElement.getFillPaint() == null )
                        {
                            // we have a shape with a stroke as covered area. this is fine, if the other area
                            // has a visible intersection with the actual shape
                            Shape otherShape = ((ShapeElement) otherElement).getShape();
                            if( !intersectsVisibly( otherShape, new Area( otherShape ), element ) )
                            {
                                // no covering by creatorArea possible
                                continue;
                            }
                        }
                        ready.add( element );
                        continue eloop;
                    }
                }
                else
                {
                    ready.add( element );
                    continue eloop;
                }
            }
            if( creatorArea != null )
            {
                if( element.getType() == ElementType.Text )
                {
                    // A white or transparent text is kept only where it lies over earlier
                    // elements; clipping to their union drops the parts over blank page.
                    clipElement( element, creatorArea, ready, false, null );
                }
                else
                {
                    ready.add( element ); // shape is not covered, only a partial area is blocked
                }
            }
            else if( fillAction == FillAction.clearFill )
            {
                // element is stroke only, we can remove the fill
                ((ShapeElement) element).setFillPaint( null );
                ready.add( element );
            }
            else
            {
                // Added to the set instead of the output, which removes the element and also
                // excludes it as an underlying element for later elements.
                coveredElements.add( element );
            }
        }
        return ready;
    }

    private static enum FillAction
    {
        dont, clearFill, remove;
    }

    /**
     * dont keeps the element untouched. remove means both fill and stroke are white, transparent
     * or absent. clearFill means a white fill with a visible stroke on a shape.
     */
    private FillAction classify( DrawableElement element )
    {
        if( element.getType().isStructuralType() || element.getType() == ElementType.Annotation )
        {
            return FillAction.dont;
        }
        boolean isStroke = (Color.WHITE.equals( element.getStrokePaint() ) || element.getStrokePaint() == null //
                            || (element.getStrokePaint() instanceof Color && ((Color) element.getStrokePaint()).getAlpha() == 0));
        boolean isFill = (Color.WHITE.equals( element.getFillPaint() ) || element.getFillPaint() == null //
                          || (element.getFillPaint() instanceof Color && ((Color) element.getFillPaint()).getAlpha() == 0));
        FillAction fillRemove = FillAction.remove;

        // A white fill on a stroked shape counts as invisible on its own, so only the fill may be
        // removed while the stroke stays.
        if( !isStroke && isFill && element.getType() == ElementType.Shape && Color.WHITE.equals( element.getFillPaint() ) )
        {
            isStroke = true;
            fillRemove = FillAction.clearFill;
        }

        // Images and structures are never classified as removable, whatever their paints are.
        if( !isFill || !isStroke || element.getType().isStructuralType() || element.getType() == ElementType.Image )
        {
            return FillAction.dont;
        }

        return fillRemove;
    }

    /**
     * If we have a shape with a combination of fill and stroke, we may find a second shape with the same geometry
     * and combine both shapes.
     */
    private @Nonnull List<@Nonnull DrawableElement> mergeOverlappingShapes( @Nonnull List<@Nonnull DrawableElement> result )
    {
        Set<ShapeElement> restElements = new HashSet<>();
        ElementCluster cluster = buildCluster( result );
        ElementWalker it = new ElementWalker( result );
        while( it.hasNext() )
        {
            DrawableElement e = it.nextElement();
            Rectangle2D bounds = LocationUtils.getNormedBounds( e );

            if( bounds == null )
            {
                continue;
            }
            if( e.getType() != ElementType.Shape )
            {
                it.append( e );
                continue;
            }
            // The partner absorbed in an earlier merge is skipped here and so is removed from the
            // output.
            if( restElements.contains( e ) )
            {
                continue;
            }
            List<DrawableElement> clusterElements = cluster.getElementsInArea( bounds, false );
            ShapeElement sse = (ShapeElement) e;
            for( DrawableElement e2 : clusterElements )
            {
                // Complementary pairs have equal paint and vertices within 0.5, so the merged
                // shape keeps this element's geometry with the combined fill and stroke.
                if( e2 != e && e2.getType() == ElementType.Shape && isComplementaryPair( e, e2 ) )
                {
                    ShapeElement ose = (ShapeElement) e2;
                    Paint fillPaint = sse.getFillPaint() == null ? ose.getFillPaint() : sse.getFillPaint();
                    Paint strokePaint = sse.getStrokePaint() == null ? ose.getStrokePaint() : sse.getStrokePaint();
                    BasicStroke stroke = sse.getStroke() == null ? ose.getStroke() : sse.getStroke();
                    sse.setFillPaint( fillPaint );
                    sse.setStrokePaint( strokePaint );
                    sse.setStroke( stroke );
                    restElements.add( ose );
                }
            }
            removeRedundantStroke( sse );
            it.append( e );
        }
        result = it.drain();
        return result;
    }

    /**
     * Cuts away the parts of elements that are covered by later elements and combines complementary shapes.
     */
    private @Nonnull List<@Nonnull DrawableElement> subtractOccluders( @Nonnull List<@Nonnull DrawableElement> result )
    {
        ElementCluster cluster = buildCluster( result );
        ElementWalker it = new ElementWalker( result );
        eloop: while( it.hasNext() )
        {
            DrawableElement e = it.nextElement();
            if( e.getType() == ElementType.Annotation )
            {
                it.append( e );
                continue;
            }
            Rectangle2D bounds = LocationUtils.getNormedBounds( e );
            if( bounds == null )
            {
                continue;
            }

            List<DrawableElement> occluders = null;
            ElementID eID = e.getElementID();
            List<DrawableElement> clusterElements = cluster.getElementsInArea( bounds, false );

            for( DrawableElement o : clusterElements )
            {
                if( o == e )
                {
                    continue;
                }
                if( isComplementaryPair( e, o ) )
                {
                    ShapeElement sse = (ShapeElement) e;
                    ShapeElement ose = (ShapeElement) o;
                    Paint fillPaint = sse.getFillPaint() == null ? ose.getFillPaint() : sse.getFillPaint();
                    Paint strokePaint = sse.getStrokePaint() == null ? ose.getStrokePaint() : sse.getStrokePaint();
                    BasicStroke stroke = sse.getStroke() == null ? ose.getStroke() : sse.getStroke();
                    ose.setFillPaint( fillPaint );
                    ose.setStrokePaint( strokePaint );
                    ose.setStroke( stroke );
                    sse.setFillPaint( fillPaint );
                    sse.setStrokePaint( strokePaint );
                    sse.setStroke( stroke );
                    removeRedundantStroke( ose );
                    removeRedundantStroke( sse );
                }

                // Only later elements, which lie on top, can hide this one. The exception lets a
                // shape with the same fill paint hide text even when it was drawn earlier.
                if( eID.compareTo( o.getElementID() ) > 0 && !(e.getType() == ElementType.Text && o.getType() == ElementType.Shape //
                                                               && PAINT_COMPARATOR.isEqual( e.getFillPaint(), o.getFillPaint() )) )
                {
                    continue;
                }
                Rectangle2D normedBounds = LocationUtils.getNormedBounds( o );
                // Uses the occluder's outline; a shape without fill does not hide what lies inside it.
                if( (o.getType() != ElementType.Shape || o.getFillPaint() != null) && toShape( o ).contains( bounds ) )
                {
                    // element is completely hidden behind another element, remove it
                    continue eloop;
                }
                if( LocationUtils.intersects( bounds, normedBounds ) && !canCombine( e, o ) )
                {
                    if( occluders == null )
                    {
                        occluders = new ArrayList<>();
                    }
                    occluders.add( o );
                }
            }

            if( occluders != null && occluders.size() > 0 )
            {
                List<DrawableElement> occludeRects = collectCoveringElements( e, occluders );
                if( occludeRects.size() == 0 )
                {
                    // there are no real occluders
                    it.append( e );
                    continue;
                }

                // join them into a single clip
                Area subtracted = new Area( bounds );
                Area clipArea = new Area( toShape( occludeRects.get( 0 ) ) );
                for( int i = 1; i < occludeRects.size(); i++ )
                {
                    clipArea.add( new Area( toShape( occludeRects.get( i ) ) ) );
                }
                // When the occluders' union lies inside the element's bounds the cut would leave a
                // hole. The element is kept whole instead.
                if( subtracted.contains( clipArea.getBounds2D() ) )
                {
                    // element will not be hidden, skip this element and keep the original
                    it.append( e );
                    continue;
                }
                // cut
                subtracted.subtract( clipArea );
                // The element is clipped to its own bounds minus the occluders and appended
                // through the walker, so it stays at its depth in the structure tree.
                clipElement( e, subtracted, it, false, null );
            }
            else
            {
                it.append( e );
            }
        }
        result = it.drain();
        return result;
    }

    /**
     * Build cluster of elements.
     * 
     * @param result elements
     * @return cluster
     */
    private ElementCluster buildCluster( @Nonnull List<@Nonnull DrawableElement> result )
    {
        ArrayList<DrawableElement> list = new ArrayList<>();
        // Wraps the list in a dummy block only to flatten the nested structures through serialize,
        // so the cluster indexes elements at every depth.
        new StructureElement( ElementType.Block, new Rectangle2D.Double(), result, 0, ElementID.DUMMY ).serialize( list );
        return new ElementCluster( list, false );
    }

    /**
     * Build a list of elements that will totally cut the area of element.
     * 
     * @param main the area to check for occlusions
     * @param occluders list of possible occlude candidates
     * @return the elements that cover the area of the main element, empty if there are none
     */
    private List<DrawableElement> collectCoveringElements( DrawableElement main, List<DrawableElement> occluders )
    {
        // Non-shape elements are approximated by their normed bounding box.
        Shape mainShape = main instanceof ShapeElement ? ((ShapeElement) main).getShape() : LocationUtils.getNormedBounds( main );
        Area mainArea = new Area( mainShape );
        List<DrawableElement> workList = new ArrayList<>();
        List<DrawableElement> addList = new ArrayList<>();
        for( DrawableElement o : occluders )
        {
            // Text is not an area, so it can never count as a covering element.
            if( o.getType() == ElementType.Text )
            {
                // there is an areal overlay check which is not fullfilled by text
                continue;
            }
            if( intersectsVisibly( mainShape, mainArea, o ) )
            {
                workList.add( o );
            }
            else
            {
                addList.add( o );
            }
        }
        if( workList.size() == 0 )
        {
            return new ArrayList<>();
        }
        if( addList.size() == 0 )
        {
            return workList;
        }

        // we have outer occluders: We check if we now have enough elements that fully cover the area, than we add them
        List<DrawableElement> allElem = new ArrayList<>( workList );
        List<DrawableElement> nextWorkList = new ArrayList<>();
        // Repeatedly adds outer candidates that visibly overlap an element already accepted,
        // growing a connected chain of covering elements until a round adds none.
        do
        {
            List<DrawableElement> newAddList = new ArrayList<>();
            nextWorkList.clear();
            ElementCluster cluster = new ElementCluster( workList, false );
            eloop: for( DrawableElement o : addList )
            {
                List<DrawableElement> clusterElements = cluster.getElementsInArea( LocationUtils.getNormedBounds( o ), false );
                if( clusterElements.size() == 0 )
                {
                    newAddList.add( o );
                    continue;
                }
                Shape shape = o instanceof ShapeElement ? ((ShapeElement) o).getShape() : LocationUtils.getNormedBounds( o );
                Area area = new Area( shape );
                for( DrawableElement o2 : clusterElements )
                {
                    if( intersectsVisibly( shape, area, o2 ) )
                    {
                        // there is an outer occluder, this element will be a candidate if we find covering occluders
                        nextWorkList.add( o );
                        continue eloop;
                    }
                }
                // no outer occluder, we will keep this element
                newAddList.add( o );
            }
            // add all occluders that we found
            allElem.addAll( nextWorkList );
            addList = newAddList;
            workList = new ArrayList<>( nextWorkList );
        } while( nextWorkList.size() > 0 );

        return allElem;
    }

    /**
     * Check if the element visibly intersects the given shape without being contained in it.
     * 
     * @param shape the area to check
     * @param area the area as area
     * @param o element to check
     * @return true if intersections visible, false if the areas are separated
     */
    private boolean intersectsVisibly( Shape shape, Area area, DrawableElement o )
    {
        Rectangle2D normedBounds = LocationUtils.getNormedBounds( o );
        // An element fully inside the shape's bounds does not count as crossing it; only a partial
        // overlap counts, and for shapes it must also share real area.
        if( !shape.contains( normedBounds ) && shape.intersects( normedBounds ) )
        {
            if( !(o instanceof ShapeElement) )
            {
                // all other kind of elements that are not totally contained in the element are intersecting
                return true;
            }
            // check for overlapping inside the actual area
            Area a2 = new Area( ((ShapeElement) o).getShape() );
            a2.intersect( area );
            return !a2.isEmpty();
        }
        return false;
    }

    /**
     * If we have a shape that is formed from multiple shapes we try to combine them.
     */
    private @Nonnull List<@Nonnull DrawableElement> mergeStackedShapes( @Nonnull List<@Nonnull DrawableElement> result )
    {
        // build clusters of elements and save results
        ElementCluster cluster = buildCluster( result );
        Map<DrawableElement, List<DrawableElement>> map = new LinkedHashMap<>();
        ElementWalker it = new ElementWalker( result );
        while( it.hasNext() )
        {
            DrawableElement e = it.nextElement();
            Rectangle2D normed = LocationUtils.getNormedBounds( e );
            if( normed == null )
            {
                continue;
            }
            // use grown area to avoid rounding errors and to match adjacent areas with same color before
            Rectangle2D area = new Rectangle2D.Double( normed.getX() - 0.5, normed.getY() - 0.5, normed.getWidth() + 1, normed.getHeight() + 1 );

            eloop: for( DrawableElement o : cluster.getElementsInArea( area, false ) )
            {
                if( o == e )
                {
                    continue;
                }
                // Each pair is checked from the element with the lower ID, so it is recorded once,
                // and both directions are stored in the map.
                if( e.getElementID().compareTo( o.getElementID() ) <= 0 )
                {
                    Rectangle2D oNormed = LocationUtils.getNormedBounds( o );
                    // A contained element is left out of any group, so the covered-element pass
                    // can later remove it by the exact bounds.
                    if( oNormed.contains( normed ) ) // !!! do not use the grown value, may hide another problem !!!
                    {
                        // element is covered. It will be removed in filter
                        break eloop;
                    }

                    if( canCombine( e, o ) )
                    {
                        map.computeIfAbsent( e, k -> new ArrayList<DrawableElement>() ).add( o );
                        map.computeIfAbsent( o, k -> new ArrayList<DrawableElement>() ).add( e );
                    }
                }
            }
        }
        if( map.size() == 0 )
        {
            return result;
        }

        // walk the original list again to reach all elements of the map
        it = new ElementWalker( result );
        Set<DrawableElement> removedElements = new HashSet<>();

        while( it.hasNext() )
        {
            DrawableElement e = it.nextElement();
            if( removedElements.contains( e ) )
            {
                removedElements.remove( e );
                continue;
            }
            if( map.containsKey( e ) )
            {
                List<Shape> shapeList = new ArrayList<>();
                List<DrawableElement> elementList = collectGroup( map, shapeList, e );
                shapeList = snapShapes( shapeList.toArray( new Shape[shapeList.size()] ) );

                // create a composite shape from all combined shapes
                Area a = null;
                for( Shape s : shapeList )
                {
                    if( a == null )
                    {
                        a = new Area( s );
                    }
                    else
                    {
                        a.add( new Area( s ) );
                    }
                }
                if( a == null || a.isEmpty() )
                {
                    it.append( e );
                    continue;
                }

                Paint fillPaint = e.getFillPaint();
                BasicStroke stroke = (e instanceof ShapeElement) ? ((ShapeElement) e).getStroke() : null;
                Paint strokePaint = e.getStrokePaint();
                // Paints and stroke are only filled in from the partner for a pair of two; larger
                // groups keep the first element's settings.
                if( elementList.size() == 2 )
                {
                    /*
                     * Copy stroke, strokePaint and fillPaint for simple cases. The path should not be changed by the
                     * merge.
                     */
                    for( DrawableElement ee : elementList )
                    {
                        if( ee instanceof ShapeElement )
                        {
                            ShapeElement se = (ShapeElement) ee;
                            if( stroke == null )
                            {
                                stroke = se.getStroke();
                            }
                            if( strokePaint == null )
                            {
                                strokePaint = se.getStrokePaint();
                            }
                            if( fillPaint == null )
                            {
                                fillPaint = ee.getFillPaint();
                            }
                        }
                    }
                }

                removedElements.addAll( elementList );

                // The merged shape takes the first element's ID, so its drawing order is kept.
                ShapeElement shapeElement = new ShapeElement( e.getPageIndex(), null, simplifyPath( a ), //
                                                              stroke, strokePaint, fillPaint, e.getElementID() );
                it.append( shapeElement );
                continue;
            }
            it.append( e );
        }
        return it.drain();
    }

    /**
     * Tolerance for edge neighbour detection. This value is limited to 0.5 or half a tenth of the width or height of
     * the bounds of the shape, whichever is the smallest value.
     * 
     * @param shape the shape
     * @return the maximum distance between as neighbored evaluated edge endpoints or line to line position.
     */
    private static double edgeTolerance( Shape shape )
    {
        Rectangle2D bounds = shape.getBounds();
        // Example: a 4 x 100 rectangle gives min(0.5, 0.2, 5) = 0.2, so thin shapes get tighter
        // snapping than the fixed 0.5.
        return Math.min( 0.5, Math.min( bounds.getWidth() / 10 * 0.5, bounds.getHeight() / 10 * 0.5 ) );
    }

    /**
     * Collects the end points of all segments of a path, without the closePath() segments.
     * 
     * @param shape the shape
     * @return all explicit segment end points
     */
    private static @Nonnull List<@Nonnull Point2D> collectVertices( Shape shape )
    {
        List<Point2D> list = new ArrayList<>();
        PathIterator it = shape.getPathIterator( null );
        Path2D path = null;
        float mx = 0, my = 0;
        while( !it.isDone() )
        {
            double coord[] = new double[6];
            int type = it.currentSegment( coord );
            if( type != PathIterator.SEG_MOVETO && path == null )
            {
                path = new Path2D.Double( it.getWindingRule() );
                path.moveTo( mx, my );
            }
            double x, y;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    x = coord[0];
                    y = coord[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    x = coord[2];
                    y = coord[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    x = coord[4];
                    y = coord[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    it.next();
                    continue;
                default:
                    it.next();
                    continue;
            }
            list.add( new Point2D.Double( x, y ) );
            it.next();
        }
        return list;
    }

    /**
     * Analyze the vertices of all shapes and build new shapes with better joins.
     * 
     * @param shapes the shapes
     * @return list of new shapes
     */
    private static List<Shape> snapShapes( Shape... shapes )
    {
        double edge = 0;
        List<Point2D> vl = new ArrayList<>();
        for( Shape shape : shapes )
        {
            edge += edgeTolerance( shape );
            vl.addAll( collectVertices( shape ) );
        }
        // calculate the tolerance as 0.5 px, but the average size of the shapes should have an influence
        double maxEdge = edge / shapes.length;

        // create a map to take the combined destination points
        Map<Point2D, Point2D> destMap = new HashMap<>();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, not the most negative one; with
        // all-negative coordinates maxX and maxY stay at that tiny positive value.
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;
        for( Point2D p : vl )
        {
            destMap.put( p, new Point2D.Double() );
            minX = Math.min( minX, p.getX() );
            minY = Math.min( minY, p.getY() );
            maxX = Math.max( maxX, p.getX() );
            maxY = Math.max( maxY, p.getY() );
        }

        RattleSort rs = new RattleSort( p -> ((Point2D) p).getX() );
        List<Sample> xList = rs.sort( vl, maxEdge );
        for( int i = 0; i < xList.size(); i++ )
        {
            Sample s = xList.get( i );
            // The first and last x groups are pinned to the overall minimum and maximum, so
            // snapping never shrinks the combined outer bounds. Inner groups move to the group's
            // sample value.
            double v = i == 0 ? minX : (i == xList.size() - 1 ? maxX : s.doubleValue());
            for( Point2D ss : (List<Point2D>) s.getOccurrences() )
            {
                destMap.get( ss ).setLocation( v, 0 );
            }
        }

        rs = new RattleSort( p -> ((Point2D) p).getY() );
        List<Sample> yList = rs.sort( vl, maxEdge );
        for( int i = 0; i < yList.size(); i++ )
        {
            Sample s = yList.get( i );
            double v = i == 0 ? minY : (i == yList.size() - 1 ? maxY : s.doubleValue());
            for( Point2D ss : (List<Point2D>) s.getOccurrences() )
            {
                Point2D point2D = destMap.get( ss );
                point2D.setLocation( point2D.getX(), v );
            }
        }
        List<Shape> shapeList = new ArrayList<>();
        for( Shape shape : shapes )
        {
            shapeList.add( simplifyPath( remapShape( shape, destMap ) ) );
        }
        return shapeList;
    }

    /**
     * Apply the destMap to all start- endpoints of the given shape.
     * 
     * @param shape the shape
     * @param destMap the mapping to redestinate points
     * @return new shape
     */
    private static Shape remapShape( Shape shape, Map<Point2D, Point2D> destMap )
    {
        PathIterator it = shape.getPathIterator( new AffineTransform() );
        Path2D path = new Path2D.Double( it.getWindingRule() );
        double coord[] = new double[6];
        while( !it.isDone() )
        {
            int type = it.currentSegment( coord );
            Point2D dp;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    dp = new Point2D.Double( coord[0], coord[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    dp = new Point2D.Double( coord[2], coord[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    dp = new Point2D.Double( coord[4], coord[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    // A SEG_CLOSE closes the current subpath; subpaths that follow it are copied too.
                    it.next();
                    continue;
                default:
                    dp = new Point2D.Double( coord[0], coord[1] );
                    break;
            }
            // Only vertices that collectVertices recorded are found in destMap, because Point2D
            // equality compares exact coordinates. Control points of curves are never moved.
            dp = destMap.getOrDefault( dp, dp );

            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                    path.moveTo( dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo( dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo( coord[0], coord[1], dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo( coord[0], coord[1], coord[2], coord[3], dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    throw new IllegalStateException( "Inconsistent segment state" );
                default:
                    break;
            }
            it.next();
        }
        path.closePath();
        return path;
    }

    /**
     * Joins consecutive line segments that run in nearly the same direction. Creates a new Path2D to simplify the path
     * 
     * @param shape shape to simplify
     * @return new simplified shape
     */
    private static Shape simplifyPath( Shape shape )
    {
        PathIterator it = shape.getPathIterator( new AffineTransform() );
        Path2D path = new Path2D.Double( it.getWindingRule() );
        double coord[] = new double[6];
        Point2D start = null, far = null;
        while( !it.isDone() )
        {
            int type = it.currentSegment( coord );
            Point2D dp = null;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    dp = new Point2D.Double( coord[0], coord[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    dp = new Point2D.Double( coord[2], coord[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    dp = new Point2D.Double( coord[4], coord[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
            }
            // Before any segment other than a line, the pending collinear run is flushed so its
            // last point is not lost. The point is skipped when it equals the run start.
            if( type != PathIterator.SEG_LINETO && far != null )
            {
                if( !far.equals( start ) )
                {
                    path.lineTo( far.getX(), far.getY() );
                }
                far = null;
            }

            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                    start = dp;
                    path.moveTo( dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    // Drops the middle point of a straight run. The previous far point is emitted
                    // only when the new point lies more than 0.1 away from the line through start
                    // and far; ptLineDistSq is squared, hence the threshold of 0.01.
                    if( far != null && !far.equals( start ) //
                        && Line2D.ptLineDistSq( start.getX(), start.getY(), far.getX(), far.getY(), dp.getX(), dp.getY() ) > 0.01 )
                    {
                        // distance is greater than 0.1 px
                        path.lineTo( far.getX(), far.getY() );
                        start = far;
                    }
                    far = dp;
                    break;
                case PathIterator.SEG_QUADTO:
                    start = dp;
                    path.quadTo( coord[0], coord[1], dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    start = dp;
                    path.curveTo( coord[0], coord[1], coord[2], coord[3], dp.getX(), dp.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
            }
            it.next();
        }
        path.closePath();
        return path;
    }

    /**
     * Collects all connected elements and their shapes.
     */
    private List<DrawableElement> collectGroup( Map<DrawableElement, List<DrawableElement>> map, //
                                                List<Shape> shapeList, DrawableElement e )
    {
        List<DrawableElement> elementList = new ArrayList<>();
        shapeList.add( ((ShapeElement) e).getShape() );
        elementList.add( e );
        // Each element is removed from the map when visited, so later elements of the group are
        // not started as new groups by the caller.
        List<DrawableElement> workList = map.remove( e );
        Set<DrawableElement> keySet = new HashSet<>();
        keySet.add( e );
        keySet.addAll( workList );
        do
        {
            List<DrawableElement> newList = new ArrayList<>();
            for( DrawableElement dd : workList )
            {
                if( map.containsKey( dd ) )
                {
                    if( dd.getFillPaint() != null )
                    {
                        // shapes without fill do not contribute their shape
                        shapeList.add( ((ShapeElement) dd).getShape() );
                    }
                    elementList.add( dd );
                    for( DrawableElement o : map.remove( dd ) )
                    {
                        if( !keySet.contains( o ) )
                        {
                            keySet.add( o );
                            newList.add( o );
                        }
                    }
                }
            }
            workList = newList;
        } while( workList.size() > 0 );
        return elementList;
    }

    /**
     * Check if two shapes can be combined, either by fill shapes or by a fill shape and a shape with stroke.
     * 
     * @param e1 first element
     * @param e2 second element
     * @return true if they can be combined
     */
    private boolean canCombine( DrawableElement e1, DrawableElement e2 )
    {
        if( e1.getType() == ElementType.Shape && e2.getType() == ElementType.Shape )
        {
            ShapeElement se1 = (ShapeElement) e1;
            // Counts as stroked when it has no fill or when it has both a stroke and a stroke
            // paint.
            boolean e1Stroked = (se1.getFillPaint() == null || (se1.getStroke() != null && se1.getStrokePaint() != null));
            ShapeElement se2 = (ShapeElement) e2;
            boolean e2Stroked = (se2.getFillPaint() == null || (se2.getStroke() != null && se2.getStrokePaint() != null));
            if( e1Stroked && e2Stroked )
            {
                // both elements are stroked, we will not combine them. They will overlay!
                return false;
            }
            if( e1Stroked != e2Stroked )
            {
                // one shape is stroked
                ShapeElement fill = e2Stroked ? se1 : se2;
                ShapeElement stroke = e2Stroked ? se2 : se1;
                // A filled shape and a stroked shape combine only with the same colour and the
                // same vertices within 0.5 each.
                if( PAINT_COMPARATOR.isEqual( fill.getFillPaint(), stroke.getStrokePaint() ) )
                {
                    // fill and stroke have same color
                    return samePath( collectVertices( fill.getShape() ), collectVertices( stroke.getShape() ) );
                }
                return false;
            }
            // take the fill paint
            if( !PAINT_COMPARATOR.isEqual( se1.getFillPaint(), se2.getFillPaint() ) )
            {
                return false;
            }
            // both are fill only and have the same fill paint
            List<Shape> shapes = snapShapes( se1.getShape(), se2.getShape() );
            Area a1 = new Area( simplifyPath( shapes.get( 0 ) ) );
            Area a2 = new Area( simplifyPath( shapes.get( 1 ) ) );
            if( !a1.isPolygonal() || !a2.isPolygonal() )
            {
                return false;
            }
            a1.add( a2 );
            return a1.isSingular();
        }
        return false;
    }

    /**
     * Check if two elements are complementary, e.g. a shape with fill and an equal shape with stroke.
     * 
     * @param e1 first element
     * @param e2 second element
     * @return true if they can be combined
     */
    private boolean isComplementaryPair( DrawableElement e1, DrawableElement e2 )
    {
        if( e1.getType() == ElementType.Shape && e2.getType() == ElementType.Shape )
        {
            ShapeElement se1 = (ShapeElement) e1;
            boolean e1Stroked = (se1.getFillPaint() == null || (se1.getStroke() != null && se1.getStrokePaint() != null));
            ShapeElement se2 = (ShapeElement) e2;
            boolean e2Stroked = (se2.getFillPaint() == null || (se2.getStroke() != null && se2.getStrokePaint() != null));
            if( e1Stroked == e2Stroked )
            {
                // both elements are of the same kind, they are not complementary
                return false;
            }
            // one shape is stroked
            ShapeElement fill = e2Stroked ? se1 : se2;
            ShapeElement stroke = e2Stroked ? se2 : se1;
            if( PAINT_COMPARATOR.isEqual( fill.getFillPaint(), stroke.getStrokePaint() ) )
            {
                // fill and stroke have same color
                return samePath( collectVertices( fill.getShape() ), collectVertices( stroke.getShape() ) );
            }
            return false;
        }
        return false;
    }

    private boolean samePath( List<Point2D> vertices, List<Point2D> vertices2 )
    {
        // Vertices are compared in path order, so the same outline started at another corner does
        // not match.
        if( vertices.size() != vertices2.size() )
        {
            return false;
        }
        for( int i = 0; i < vertices.size(); i++ )
        {
            if( vertices.get( i ).distance( vertices2.get( i ) ) > 0.5 )
            {
                return false;
            }
        }
        return true;
    }

    private Shape toShape( DrawableElement e )
    {
        switch( e.getType() )
        {
            case Shape:
                return ((ShapeElement) e).getShape();
            case Image:
                // The image's unit square mapped through its render transform gives its true drawn
                // outline, even when rotated.
                return ((ImageElement) e).getRenderTransform().createTransformedShape( UNIT_RECT );
            default:
                break;
        }
        return LocationUtils.getNormedBounds( e );
    }

    /**
     * Walks through a tree of elements and collects the elements that are added into a new tree of the same
     * structure.
     */
    private static class ElementWalker implements Iterator<DrawableElement>, List<DrawableElement>
    {

        /**
         * The result that collects all results
         */
        private @Nonnull List<@Nonnull DrawableElement> result;

        /**
         * The iterator over the current list
         */
        private Iterator<@Nonnull DrawableElement> current;

        /**
         * The destination for adding new elements
         */
        private List<@Nonnull DrawableElement> target;

        private LinkedList<Iterator<DrawableElement>> iterators = new LinkedList<>();

        /**
         * Tree of structures that are to be filled, fill always the list of the peek element.
         */
        private LinkedList<StructureElement> structures = new LinkedList<>();

        /**
         * Create a walker for the given list of elements.
         * 
         * @param elements element
         */
        public ElementWalker( List<DrawableElement> elements )
        {
            // create a result with half size
            result = new ArrayList<>( elements.size() / 2 );
            target = result;
            current = elements.iterator();
            iterators.add( current );
        }

        @Override
        public boolean hasNext()
        {
            // The current iterator is checked first; the loop then also looks at the parent
            // iterators, because a finished child list does not end the walk.
            if( current.hasNext() )
            {
                return true;
            }
            for( Iterator<DrawableElement> i : iterators )
            {
                if( i.hasNext() )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the next element that is not a structure. Structures are descended into and replaced by new empty
         * structures that take up the elements added while walking their children.
         * 
         * @return the next element
         */
        public DrawableElement nextElement()
        {
            // When the current list is exhausted, the finished replacement structure is popped and
            // attached to its parent's list, or to the result at top level, but only if it
            // received children; empty structures are dropped.
            while( !current.hasNext() )
            {
                StructureElement old = structures.poll();
                target = structures.size() > 0 ? structures.peek().getChildren() : result;
                if( old != null && old.getChildren().size() > 0 )
                {
                    target.add( old );
                }
                iterators.poll();
                current = iterators.peek();
                if( current == null )
                {
                    throw new NoSuchElementException();
                }
            }
            DrawableElement ei = current.next();
            // Structures are never returned: each one is replaced by a fresh structure with the
            // same type, bounds, page and ID whose children list becomes the append target, and
            // the walk descends into the original children.
            while( ei.getType().isStructuralType() )
            {
                StructureElement se = (StructureElement) ei;
                target = new ArrayList<>();
                // as replacement, we created a new empty structure that takes up anything that will be paste on the children
                StructureElement n = new StructureElement( se.getType(), se.getBounds(), target, se.getPageIndex(), se.getElementID() );
                structures.push( n );
                current = se.getChildren().iterator();
                iterators.push( current );
                // Calls next() on the child iterator without checking hasNext(), so a structure
                // with no children makes this throw NoSuchElementException.
                ei = current.next();
            }
            return ei;
        }

        /**
         * Finishes the list. This gives the last manipulated list
         */
        public @Nonnull List<@Nonnull DrawableElement> drain()
        {
            // Closes every structure still open when the walk ends, innermost first, so the output
            // keeps the nesting of the input. Calling drain() before the walk finishes attaches
            // only the elements appended so far.
            while( !structures.isEmpty() )
            {
                // put back the children's
                StructureElement old = structures.poll();
                target = structures.size() > 0 ? structures.peek().getChildren() : result;
                if( old != null && old.getChildren().size() > 0 )
                {
                    target.add( old );
                }
            }
            return result;
        }

        @Override
        public int size()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean isEmpty()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean contains( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public Iterator<@Nonnull DrawableElement> iterator()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public Object[] toArray()
        {
            return result.toArray();
        }

        @Override
        public Object[] toArray( Object[] a )
        {
            return result.toArray( a );
        }

        /**
         * Elements go into the structure that is being filled at the current depth, not into the
         * top-level result. An element that is never appended is dropped from the output.
         */
        public boolean append( DrawableElement e )
        {
            return target.add( e );
        }

        @Override
        public boolean remove( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean containsAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean addAll( Collection<? extends DrawableElement> c )
        {
            return target.addAll( c );
        }

        @Override
        public boolean addAll( int index, Collection<? extends DrawableElement> c )
        {
            return target.addAll( index, c );
        }

        @Override
        public boolean removeAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean retainAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public void clear()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement elementAt( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement replaceAt( int index, DrawableElement element )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * Unlike append, this inserts into the top-level result at the given index, whatever the
         * current depth is.
         */
        public void insertAt( int index, DrawableElement element )
        {
            result.add( index, element );
        }

        public DrawableElement removeAt( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public int indexOf( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public int lastIndexOf( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public ListIterator<@Nonnull DrawableElement> listIterator()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public ListIterator<@Nonnull DrawableElement> listIterator( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public List<@Nonnull DrawableElement> subList( int fromIndex, int toIndex )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public DrawableElement next()
        {
            return nextElement();
        }

        @Override
        public DrawableElement remove( int index )
        {
            return removeAt( index );
        }

        @Override
        public void add( int index, DrawableElement element )
        {
            insertAt( index, element );
        }

        @Override
        public DrawableElement set( int index, DrawableElement element )
        {
            return replaceAt( index, element );
        }

        @Override
        public DrawableElement get( int index )
        {
            return elementAt( index );
        }

        @Override
        public boolean add( DrawableElement t )
        {
            return append( t );
        }

    }

    private static Shape clipElements( List<DrawableElement> elementList, Area clipArea, boolean keepAll, //
                                       List<DrawableElement> destination, Rectangle clipRect )
    {
        Rectangle2D clipBounds = clipArea != null ? clipArea.getBounds2D() : null;
        Shape currentClipShape = null;
        Area nextClipArea = clipArea;
        for( DrawableElement element : elementList )
        {
            Rectangle2D bounds = LocationUtils.getNormedBounds( element );
            if( bounds == null || (clipRect != null && !LocationUtils.intersects( clipRect, bounds )) )
            {
                continue;
            }

            // check for change in element clip shape
            if( !keepAll )
            {
                // The clip is compared by reference, so consecutive elements that share the same
                // clip Shape object reuse the intersected Area instead of rebuilding it.
                Shape shape = element.getRenderClip();
                if( shape != currentClipShape )
                {
                    // the change of the element's clip triggers a new clip
                    if( shape != null )
                    {
                        // An element's own render clip is intersected with the inherited clip, so
                        // nested structures can only narrow the visible area.
                        nextClipArea = new Area( shape );
                        if( clipArea != null )
                        {
                            nextClipArea.intersect( clipArea );
                        }
                    }
                    else
                    {
                        nextClipArea = clipArea;
                    }
                    clipBounds = nextClipArea != null ? nextClipArea.getBounds2D() : null;
                    currentClipShape = shape;
                }
            }

            if( clipBounds == null || LocationUtils.intersects( bounds, clipBounds ) )
            {
                clipElement( element, nextClipArea, destination, keepAll, clipRect );
            }
        }
        return clipArea;
    }

    /**
     * Clip element.
     * <p>
     * The element is removed if it lies completely outside of the clipArea.
     * 
     * @param element the elements to be clipped
     * @param clipArea the area describing the clip
     * @param destination list of new elements that is filled. Elements are added or modified and added
     * @param keepAll if true, the render clips of the elements are ignored
     * @param clipRect to optimize the search, only elements that intersect the clipRect are checked. Null indicates, that
     *            no optimization can be done.
     */
    private static void clipElement( DrawableElement element, Area clipArea, List<DrawableElement> destination, //
                                     boolean keepAll, Rectangle clipRect )
    {
        if( element.getType().isStructuralType() )
        {
            // the children of a structure are clipped, the structure is kept if any child remains
            StructureElement se = (StructureElement) element;
            // The children are copied before the structure's own list is cleared, because that
            // list is refilled in place as the destination.
            ArrayList<DrawableElement> children = new ArrayList<>( se.getChildren() );
            // reuse the list
            se.getChildren().clear();
            clipElements( children, clipArea, keepAll, se.getChildren(), clipRect );
            // A structure whose children were all clipped away is dropped.
            if( se.getChildren().size() > 0 )
            {
                destination.add( se );
            }
            return;
        }

        if( clipArea == null )
        {
            // keep everything
            destination.add( element );
            return;
        }

        switch( element.getType() )
        {
            case Image:
            {
                DrawableElement clippedImage = clipImage( clipArea, (ImageElement) element );
                if( clippedImage != null )
                {
                    destination.add( clippedImage );
                }
                break;
            }
            case Shape:
            {
                ShapeElement shape = (ShapeElement) element;
                if( shape.getFillPaint() == null && shape.getStrokePaint() == null )
                {
                    // Remove shapes without fill or stroke
                    break;
                }
                clipShape( clipArea, shape, destination );
                break;
            }
            case Text:
            {
                TextElement text = (TextElement) element;
                if( text.getFillPaint() == null && text.getStrokePaint() == null )
                {
                    // remove invisible text
                    break;
                }
                destination.addAll( TextModuleUtils.clipText( text, clipArea, null ) );
                break;
            }
            default:
            {
                destination.add( element );
            }
        }
    }

    /**
     * Clip a shape, the result is either a single shape or several shapes if parts are intersecting countour with n
     * shapes.
     * 
     * @param clipArea clip area
     * @param element shape to clip
     * @param destination list of output shape elements(s)
     */
    private static void clipShape( Area clipArea, ShapeElement element, List<DrawableElement> destination )
    {
        // Fast path: a rectangular clip that holds the whole bounds leaves the element unchanged,
        // so no Area arithmetic is needed.
        if( clipArea.isRectangular() && clipArea.getBounds2D().contains( element.getBounds() ) )
        {
            destination.add( element );
            return;
        }
        Area shapeArea = new Area( element.getShape() );
        // an empty shape without stroke is invisible
        if( element.getStroke() == null && shapeArea.isEmpty() )
        {
            return;
        }
        // test for existing parts outside the clip
        shapeArea.subtract( clipArea );
        if( shapeArea.isEmpty() )
        {
            destination.add( element );
            return;
        }

        // clip nothing outside the shapes area
        shapeArea = new Area( element.getShape() );
        shapeArea.intersect( clipArea );
        if( shapeArea.isEmpty() )
        {
            return;
        }
        // A single piece without a visible stroke can take the clipped outline directly. A stroked
        // shape must keep its original path edges, because the clip boundary would otherwise draw
        // as a new stroked edge.
        if( shapeArea.isSingular() && (element.getStrokePaint() == null || element.getStroke() == null) )
        {
            if( shapeArea.isRectangular() )
            {
                element.setShape( shapeArea.getBounds2D() );
            }
            else
            {
                element.setShape( shapeArea );
            }
            destination.add( element );
            return;
        }

        {
            // Collect all vertices from the element
            List<Point2D> vl = collectVertices( element.getShape() );
            Set<Point2D> vertices = new HashSet<>( vl );

            // build shapes of the clip area
            PathIterator it = shapeArea.getPathIterator( null );
            Path2D path = null;
            float mx = 0, my = 0;
            boolean connected = false;
            int kidStep = 0;
            // Each piece that is split off gets the next descendant ID of the source element, so
            // the pieces still order after its predecessors.
            ElementID eId = element.getElementID().getDescendant();
            while( !it.isDone() )
            {
                float coord[] = new float[6];
                int type = it.currentSegment( coord );
                if( type != PathIterator.SEG_MOVETO && path == null )
                {
                    path = new Path2D.Double( it.getWindingRule() );
                    path.moveTo( mx, my );
                }
                Point2D dp;
                switch( type )
                {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        dp = new Point2D.Float( coord[0], coord[1] );
                        break;
                    case PathIterator.SEG_QUADTO:
                        dp = new Point2D.Float( coord[2], coord[3] );
                        break;
                    case PathIterator.SEG_CUBICTO:
                        dp = new Point2D.Float( coord[4], coord[5] );
                        break;
                    default:
                        // kidStep 0 means the last segment was on the clip boundary; the
                        // line-and-move pair keeps the subpath open at the moveTo point instead of
                        // letting closePath draw a stroked edge back.
                        if( kidStep == 0 )
                        {
                            path.lineTo( mx, my );
                            path.moveTo( mx, my );
                        }
                        path.closePath();
                        destination.add( new ShapeElement( element.getPageIndex(), new Point2D.Double(), path, //
                                                           element.getStroke(), element.getStrokePaint(), //
                                                           element.getFillPaint(), eId.getNext() ) );
                        it.next();
                        path = null;
                        continue;
                }
                // Only segments that end on a vertex of the original shape, or that directly
                // follow one, are drawn. Runs that lie on the clip boundary become moveTo gaps so
                // no stroke is drawn along the cut.
                boolean curContains = vertices.contains( dp );
                if( curContains || connected )
                {
                    kidStep = 1;
                    connected = curContains;
                    switch( type )
                    {
                        case PathIterator.SEG_MOVETO:
                            mx = coord[0];
                            my = coord[1];
                            break;
                        case PathIterator.SEG_LINETO:
                            path.lineTo( coord[0], coord[1] );
                            break;
                        case PathIterator.SEG_QUADTO:
                            path.quadTo( coord[0], coord[1], coord[2], coord[3] );
                            break;
                        case PathIterator.SEG_CUBICTO:
                            path.curveTo( coord[0], coord[1], coord[2], coord[3], coord[4], coord[5] );
                            break;
                        case PathIterator.SEG_CLOSE:
                            throw new IllegalStateException( "Inconsistent segment state" );
                        default:
                            break;
                    }
                }
                else
                {
                    if( path != null )
                    {
                        path.moveTo( dp.getX(), dp.getY() );
                    }
                    else
                    {
                        mx = coord[0];
                        my = coord[1];
                    }
                    kidStep = 0;
                }
                it.next();
            }
            if( path != null )
            {
                path.closePath();
                destination.add( new ShapeElement( element.getPageIndex(), new Point2D.Double(), path, //
                                                   element.getStroke(), element.getStrokePaint(), //
                                                   element.getFillPaint(), eId.getNext() ) );
            }
        }
    }

    /**
     * Clip an image. The image is removed if it lies completely outside of the clip area, cropped if the visible part
     * is rectangular and kept unchanged otherwise.
     * 
     * @param clipArea area to clip
     * @param e elements to be clipped
     * @return the elements
     */
    private static DrawableElement clipImage( Area clipArea, ImageElement e )
    {
        // The image is treated as the axis-aligned rectangle from getX/getY/getWidth/getHeight,
        // not its transformed outline.
        Rectangle2D eBounds = new Rectangle2D.Double( e.getX(), e.getY(), e.getWidth(), e.getHeight() );
        Area a = new Area( eBounds );
        a.subtract( clipArea );
        if( a.isEmpty() )
        {
            // the image lies completely inside the clip area
            return e;
        }

        // clip nothing outside the images area
        a = new Area( eBounds );
        a.intersect( clipArea );
        if( a.isEmpty() )
        {
            return null;
        }
        // Cropping is only done for a rectangular visible part; for any other shape the whole
        // image is kept, so it may still draw beyond the clip.
        if( !a.isRectangular() )
        {
            // the visible part is not rectangular, keep the whole image
            return e;
        }
        return cropImage( e, a.getBounds2D() );
    }

    /**
     * Rework the bitmap and clip it within the bounds for the given bitmap and create a new corresponding one.
     * 
     * @param img image
     * @param clipBounds the new bounds
     * @return clipped image
     */
    private static ImageElement cropImage( ImageElement img, Rectangle2D clipBounds )
    {
        PersistenceKey key = img.getCacheKey();
        if( key == null )
        {
            return img;
        }
        // The cropped bitmap is stored in the session cache. Without a PdfcSession on this thread
        // no cache is available and cropping fails.
        SerializableImageCache imageCache = PdfcSession.getStoreMapFromSession();
        if( imageCache == null )
        {
            throw new IllegalStateException( "A PdfcSession is required in the current thread to process image clipping" );
        }
        SerializableImage sourceImage = imageCache.getImage( key );

        if( sourceImage == null || sourceImage.getImage() == null )
        {
            return img;
        }

        try
        {
            // the clip bounds in the unit space of the image
            Shape r1 = img.getRenderTransform().createInverse().createTransformedShape( clipBounds );
            // transform to the pixels of the source image
            AffineTransform widthTransform = new AffineTransform();
            widthTransform.scale( sourceImage.getWidth(), sourceImage.getHeight() );
            Shape r2 = widthTransform.createTransformedShape( r1 );
            Rectangle overlapRect = new Rectangle( sourceImage.getWidth(), sourceImage.getHeight() );
            Rectangle actualclip = LocationUtils.getNormedBounds( r2.getBounds2D() ).getBounds();
            // Rounding or a transform can push the pixel rectangle past the image, so it is cut to
            // the image size; an empty result means no pixel is visible and the image is removed.
            if( !overlapRect.contains( actualclip ) )
            {
                actualclip = actualclip.intersection( overlapRect );
            }
            if( actualclip.isEmpty() )
            {
                return null;
            }
            // crop the image to the visible part
            SerializableImage i = new SerializableImage( sourceImage.getSubimage( actualclip.x, actualclip.y, actualclip.width, actualclip.height ),
                                                         null );
            PersistenceKey nk = imageCache.putImage( i );
            AffineTransform destTransform = new AffineTransform( img.getRenderTransform() );
            // place the cropped image at its pixel rectangle within the original image
            widthTransform = new AffineTransform();
            // The cropped image keeps the original render transform, so rotation, shear and flips
            // are preserved; only the cropped part of the unit square is mapped.
            destTransform.translate( actualclip.getX() / sourceImage.getWidth(), actualclip.getY() / sourceImage.getHeight() );
            destTransform.scale( actualclip.getWidth() / sourceImage.getWidth(), actualclip.getHeight() / sourceImage.getHeight() );
            return new ImageElement( i, nk, destTransform, img.getRenderClip(), img.getPageIndex(), //
                                     img.isType3Glyph(), img.getElementID() );
        }
        catch( NoninvertibleTransformException e2 )
        {
            throw new IllegalStateException( e2 );
        }
    }

}
