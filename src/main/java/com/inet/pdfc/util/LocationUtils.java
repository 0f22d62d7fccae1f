package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasBounds;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utils for handling element bounds
 */
@InternalApi
public class LocationUtils
{

    /**
     * Scale a rectangle.
     *
     * @param scale to apply
     * @param rightRect to scale
     * @return the scaled rectangle
     */
    public static Rectangle scaleRect( double scale, Rectangle rightRect )
    {
        // A null rectangle gives null rather than an exception.
        if( rightRect == null )
        {
            return null;
        }
        // Rectangle.getBounds() returns a new Rectangle, so the caller's rectangle is never
        // modified.
        rightRect = rightRect.getBounds();
        // Values are rounded to the nearest int. For example, x = 3 with scale 1.5 gives 4.5,
        // which becomes 5.
        rightRect.x = (int)Math.round( rightRect.x * scale );
        rightRect.y = (int)Math.round( rightRect.y * scale );
        rightRect.width = (int)Math.round( rightRect.width * scale );
        rightRect.height = (int)Math.round( rightRect.height * scale );
        return rightRect;
    }

    /**
     * Scale a rectangle.
     *
     * @param scale to apply
     * @param rect to scale
     * @return the scaled rectangle
     */
    public static Rectangle2D scaleRect( double scale, Rectangle2D rect )
    {
        // No rounding is done, so fractional results are kept exactly.
        return new Rectangle2D.Double( rect.getX() * scale, rect.getY() * scale, rect.getWidth() * scale, rect.getHeight() * scale );
    }

    /**
     * Resize relative from its center
     *
     * @param rectangle the rectangle to resize
     * @param amount The amount relative the center to resize by
     * @return the resized rectangle
     */
    public static Rectangle2D resize( Rectangle2D rectangle, double amount )
    {
        // Each side moves out by amount, so the size changes by twice that. It is clamped to 0.001
        // so it never reaches zero or below. For example, width 10 with amount -6 would give -2
        // and becomes 0.001, while x still moves by +6.
        double targetWidth = Math.max( 0.001, rectangle.getWidth() + 2 * amount );
        double targetHeight = Math.max( 0.001, rectangle.getHeight() + 2 * amount );
        return new Rectangle2D.Double( rectangle.getX() - amount, rectangle.getY() - amount, targetWidth, targetHeight );
    }

    /**
     * Scale a rectangle.
     *
     * @param scaleX to apply on X axis
     * @param scaleY to apply on Y axis
     * @param rightRect to scale
     * @return the scaled rectangle
     */
    public static Rectangle scaleRect( double scaleX, double scaleY, Rectangle rightRect )
    {
        // Works on a copy from getBounds(), leaving the argument untouched. Unlike the uniform
        // overload, the int casts truncate toward zero: 3 * 1.5 = 4.5 gives 4.
        rightRect = rightRect.getBounds();
        rightRect.x = (int)( rightRect.x * scaleX );
        rightRect.y = (int)( rightRect.y * scaleY );
        rightRect.width = (int)( rightRect.width * scaleX );
        rightRect.height = (int)( rightRect.height * scaleY );
        return rightRect;
    }

    /**
     * Get the bounding rectangle
     *
     * @param element the element
     * @return the rectangle
     */
    public static Rectangle getBounds( HasBounds element )
    {
        if( element == null )
        {
            return null;
        }
        Rectangle2D rect = element.getBounds();
        if( rect == null )
        {
            return null;
        }
        // Converts to whole pixels that enclose the real bounds.
        return getBounds( rect );
    }

    /**
     * Get the normalized bounding rectangle of an element. Normalized means, the width and height are both equal or bigger than zero.
     *
     * @param elem element
     * @return normalized bounds
     */
    public static Rectangle2D getNormedBounds( HasBounds elem )
    {
        if( elem == null )
        {
            return null;
        }
        return getNormedBounds( elem.getBounds() );
    }

    /**
     * Get the normalized bounding rectangle. Normalized means, the width and height are both equal or bigger than zero. No normalization will be
     * performed, if both values are equal or bigger than zero.
     *
     * @param rect to normalize
     * @return normalized bounds
     */
    public static Rectangle2D getNormedBounds( Rectangle2D rect )
    {
        if( rect == null )
        {
            return null;
        }
        double width = rect.getWidth();
        double height = rect.getHeight();
        if( width >= 0 && height >= 0 )
        {
            // Already normalized rectangles are returned as the same instance, so changing the
            // result also changes the input.
            return rect;
        }
        double x = rect.getX();
        double y = rect.getY();
        double rectMinX = x;
        double rectMaxX = x;
        // A negative width means x is the right edge, and getMaxX() = x + width is the left edge.
        // For example, x 10 and width -4 give min 6 and max 10, so the result has x 6 and width 4.
        // A zero width keeps both at x.
        if( width < 0 )
        {
            rectMinX = rect.getMaxX();
        }
        else if( width > 0 )
        {
            rectMaxX = rect.getMaxX();
        }

        double rectMinY = y;
        double rectMaxY = y;
        if( height < 0 )
        {
            rectMinY = rect.getMaxY();
        }
        else if( height > 0 )
        {
            rectMaxY = rect.getMaxY();
        }
        return new Rectangle2D.Double( rectMinX, rectMinY, rectMaxX - rectMinX, rectMaxY - rectMinY );
    }

    /**
     * Create new {@link Rectangle2D#Double} instance from the given {@link Rectangle2D} value
     *
     * @param rect the rectangle to copy from
     * @return the new {@link Rectangle2D#Double}
     */
    public static Rectangle2D.Double getDoubleBounds( Rectangle2D rect )
    {
        if( rect instanceof Rectangle2D.Double )
        {
            // A Rectangle2D.Double is returned as it is, not copied. Only other subclasses get a
            // new instance.
            return (Rectangle2D.Double)rect;
        }
        return new Rectangle2D.Double( rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight() );
    }

    /**
     * Get the pixel based bounding rectangle from the real rectangle.
     *
     * @param rsfRect the source bounding
     * @return the bounds in pixel to match the rectangle
     */
    public static Rectangle getBounds( Rectangle2D rsfRect )
    {
        double width = rsfRect.getWidth();
        double height = rsfRect.getHeight();
        double x = rsfRect.getX();
        double y = rsfRect.getY();
        // Negative sizes are flipped so that min is always at or below max.
        double minX = width < 0 ? rsfRect.getMaxX() : x;
        double minY = height < 0 ? rsfRect.getMaxY() : y;
        double maxX = width > 0 ? rsfRect.getMaxX() : x;
        double maxY = height > 0 ? rsfRect.getMaxY() : y;
        // The int cast truncates the min and ceil raises the max. For non-negative coordinates the
        // pixel rectangle therefore encloses the real one. For example, x 1.2 and width 2.5 give
        // min 1 and max ceil(3.7) = 4, so x is 1 and width is 3.
        int aminX = (int)minX;
        int aminY = (int)minY;
        int amaxX = (int)Math.ceil( maxX );
        int amaxY = (int)Math.ceil( maxY );
        return new Rectangle( aminX, aminY, amaxX - aminX, amaxY - aminY );
    }

    /**
     * Get the max of the X value. In case of width smaller 0 the x value is the max
     *
     * @param bounds for the check
     * @return max of x value
     */
    public static double getMaxX( Rectangle2D bounds )
    {
        // A zero or negative width means x itself is the right edge.
        return bounds.getWidth() > 0 ? bounds.getMaxX() : bounds.getX();
    }

    /**
     * Get the max of the Y value. In case of height smaller 0 the y value is the max
     *
     * @param bounds for the check
     * @return max of y value
     */
    public static double getMaxY( Rectangle2D bounds )
    {
        return bounds.getHeight() > 0 ? bounds.getMaxY() : bounds.getY();
    }

    /**
     * Get the min of the X value. In case of width smaller 0 the MaxX value is the min
     *
     * @param bounds for the check
     * @return min of x value
     */
    public static double getMinX( Rectangle2D bounds )
    {
        return bounds.getWidth() < 0 ? bounds.getMaxX() : bounds.getX();
    }

    /**
     * Get the min of the Y value. In case of height smaller 0 the MaxY value is the min
     *
     * @param bounds for the check
     * @return min of y value
     */
    public static double getMinY( Rectangle2D bounds )
    {
        return bounds.getHeight() < 0 ? bounds.getMaxY() : bounds.getY();
    }

    /**
     * Get the union rectangle of two rectangles.
     *
     * @param source first rectangle
     * @param joinToSource second rectangle
     * @return the union of both rectangles
     */
    public static Rectangle2D.Double union( Rectangle2D source, Rectangle2D joinToSource )
    {
        // If one side is null, a copy of the other is returned. If both are null, the result is
        // null.
        if( source == null )
        {
            if( joinToSource != null )
            {
                return new Rectangle2D.Double( joinToSource.getX(), joinToSource.getY(), joinToSource.getWidth(), joinToSource.getHeight() );
            }
            return null;
        }
        if( joinToSource == null )
        {
            return new Rectangle2D.Double( source.getX(), source.getY(), source.getWidth(), source.getHeight() );
        }
        // The min/max helpers are used so that flipped inputs count with their real extent.
        double x1 = getMinX( source );
        double x2 = getMinX( joinToSource );
        double x3 = getMaxX( source );
        double x4 = getMaxX( joinToSource );
        double minX = Math.min( x1, x2 );
        double y1 = getMinY( source );
        double y2 = getMinY( joinToSource );
        double y3 = getMaxY( source );
        double y4 = getMaxY( joinToSource );
        double minY = Math.min( y1, y2 );
        double maxX = Math.max( x3, x4 );
        double maxY = Math.max( y3, y4 );
        // Only a negative height on source is kept in the result: y sits on the bottom edge and
        // the height is negative. The width always comes out non-negative. For example, source y
        // 10 with height -5 joined with y 0 to 2 gives y 10 and height -10.
        if( source.getHeight() < 0 )
        {
            return new Rectangle2D.Double( minX, maxY, maxX - minX, minY - maxY );
        }
        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    /**
     * @param element to calculate
     * @return only the outer bounds of the element as Rectangle
     */
    public static Rectangle getOutline( PagedElement element )
    {
        if( element == null )
        {
            return null;
        }
        // getBounds creates a fresh Rectangle, so the changes below do not touch the element.
        Rectangle bounds = getBounds( element );
        if( bounds == null )
        {
            return null;
        }
        if( element instanceof LineShape )
        {
            // The line width is rounded to whole pixels and is at least 1, also when no stroke is
            // set.
            int lineWidth = 1;
            if( ( (LineShape)element ).getStroke() != null )
            {
                lineWidth = Math.max( 1, Math.round( ( (LineShape)element ).getStroke().getLineWidth() ) );
            }
            if( element.getType() == ElementType.LineHorizontal )
            {
                // Centres the band on the line. Width 3 moves y up by 1 and gives height 2. Width
                // 4 moves y up by 2 and gives height 3.
                bounds.y -= ( lineWidth / 2 );
                bounds.height = lineWidth - ( lineWidth / 2 ) + ( lineWidth + 1 ) % 2;
            }
            if( element.getType() == ElementType.LineVertical )
            {
                bounds.x -= ( lineWidth / 2 );
                bounds.width = lineWidth - ( lineWidth / 2 ) + ( lineWidth + 1 ) % 2;
            }
        }
        // Zero-sized bounds are widened to one pixel so that thin elements still have an area.
        if( bounds.width == 0 )
        {
            bounds.width = 1;
        }
        if( bounds.height == 0 )
        {
            bounds.height = 1;
        }
        return bounds;
    }

    /**
     * Get all bounds merged together for an PDF object.
     *
     * @param elements to get the bound of
     * @return merged bounds
     */
    public static Rectangle2D getJoinedBounds( List<? extends PagedElement> elements )
    {
        return getJoinedBounds( elements, false );
    }

    /**
     * Get all bounds merged together for an PDF object.
     *
     * @param elements to get the bound of
     * @param onlyIfTextNotEmpty if true then text elements with empty trimmed text are ignored
     * @return merged bounds
     */
    public static Rectangle2D getJoinedBounds( List<? extends PagedElement> elements, boolean onlyIfTextNotEmpty )
    {
        if( elements == null || elements.size() == 0 )
        {
            return null;
        }
        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;
        Rectangle2D bounds = null;
        // This only becomes true once a second element with bounds is found. With a single
        // element, that element's normalized bounds object is returned directly.
        boolean advance = false;
        for( int i = 0; i < elements.size(); i++ )
        {
            PagedElement element = elements.get( i );
            if( element == null )
            {
                continue;
            }
            // Annotations with no highlight appearance are skipped and add nothing to the bounds.
            // So are CUSTOM ones that have no appearance of their own.
            if( element.getType() == ElementType.Annotation && element instanceof AnnotationElement )
            {
                AnnotationElement annotation = (AnnotationElement)element;
                HighlightData.Highlight.Appearance appearance = AnnotationHighlight.getHighlightAppearance( annotation );
                if( appearance == null )
                {
                    continue;
                }
                if( appearance == HighlightData.Highlight.Appearance.CUSTOM && !annotation.hasAppearance() )
                {
                    continue;
                }
            }
            if( onlyIfTextNotEmpty )
            {
                switch( element.getType() )
                {
                    case Text:
                    case TextWord:
                        // Text elements whose label is blank after trimming are skipped when the
                        // flag is set.
                        if( element.getLabel().trim().length() == 0 )
                        {
                            continue;
                        }
                        break;
                }
            }
            Rectangle2D elementBounds = getNormedBounds( element );
            if( elementBounds != null )
            {
                double x = elementBounds.getX();
                double y = elementBounds.getY();
                double width = elementBounds.getWidth();
                double height = elementBounds.getHeight();
                // A zero width or height leaves the max at x or y.
                double elemMaxX = width > 0 ? elementBounds.getMaxX() : x;
                double elemMaxY = height > 0 ? elementBounds.getMaxY() : y;
                if( bounds == null )
                {
                    bounds = elementBounds;
                    minX = x;
                    minY = y;
                    maxX = elemMaxX;
                    maxY = elemMaxY;
                }
                else
                {
                    advance = true;
                    minX = Math.min( minX, x );
                    minY = Math.min( minY, y );
                    maxX = Math.max( maxX, elemMaxX );
                    maxY = Math.max( maxY, elemMaxY );
                }
            }
        }
        if( advance )
        {
            return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
        }
        return bounds;
    }

    /**
     * Calculate if two rectangles are overlapping.
     *
     * @param r1 rectangle one
     * @param r2 rectangle two
     * @return <code>true</code> if they are overlapping
     */
    public static boolean intersects( Rectangle r1, Rectangle r2 )
    {
        if( r1.width < 0 || r1.height < 0 )
        {
            // Negative sizes are normalized first, so the edge tests below can assume top <=
            // bottom.
            r1 = getBounds( r1 );
        }
        if( r2.width < 0 || r2.height < 0 )
        {
            r2 = getBounds( r2 );
        }
        int t = r1.y;
        int b = r1.height + t;
        int t2 = r2.y;
        int b2 = r2.height + t2;
        // The tests use <=, so rectangles that only share an edge do not count as overlapping. For
        // example, y 0 height 10 against y 10 gives false.
        if( ( b2 >= t2 && b2 <= t ) || ( b >= t && b <= t2 ) )
        {
            return false;
        }
        t = r1.x;
        b = r1.width + t;
        t2 = r2.x;
        b2 = r2.width + t2;
        if( ( b2 >= t2 && b2 <= t ) || ( b >= t && b <= t2 ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Calculate if two rectangles are overlapping.
     *
     * @param r1 rectangle one
     * @param r2 rectangle two
     * @return <code>true</code> if they are overlapping
     */
    public static boolean intersects( Rectangle2D r1, Rectangle2D r2 )
    {
        double w1 = r1.getWidth();
        double h1 = r1.getHeight();
        if( w1 < 0 || h1 < 0 )
        {
            // Normalizing goes through the pixel getBounds, so a flipped rectangle is compared in
            // its outward-rounded integer form.
            r1 = getBounds( r1 );
            w1 = r1.getWidth();
            h1 = r1.getHeight();
        }
        double w2 = r2.getWidth();
        double h2 = r2.getHeight();
        if( w2 < 0 || h2 < 0 )
        {
            r2 = getBounds( r2 );
            w2 = r2.getWidth();
            h2 = r2.getHeight();
        }
        double t = r1.getY();
        double b = h1 + t;
        double t2 = r2.getY();
        double b2 = h2 + t2;
        // After normalization this reduces to b2 > t and b > t2, which is a strict overlap.
        // Rectangles that only touch at an edge return false.
        if( ( ( b2 < t2 ) || ( b2 > t ) ) && ( ( b < t ) || ( b > t2 ) ) )
        {
            t = r1.getX();
            b = w1 + t;
            t2 = r2.getX();
            b2 = w2 + t2;
            if( ( ( b2 < t2 ) || ( b2 > t ) ) && ( ( b < t ) || ( b > t2 ) ) )
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Calculate if rectangle r1 completely contains rectangle r2.
     *
     * @param r1 rectangle one possibly containing the second rectangle
     * @param r2 rectangle two possibly contained by the first rectangle
     * @return true if all elements of r2 are contained within r1
     */
    public static boolean contains( Rectangle2D r1, Rectangle2D r2 )
    {
        double w1 = r1.getWidth();
        double h1 = r1.getHeight();
        if( w1 < 0 || h1 < 0 )
        {
            // Flipped rectangles are turned into outward-rounded pixel bounds before the
            // comparison.
            r1 = getBounds( r1 );
            w1 = r1.getWidth();
            h1 = r1.getHeight();
        }
        double w2 = r2.getWidth();
        double h2 = r2.getHeight();
        if( w2 < 0 || h2 < 0 )
        {
            r2 = getBounds( r2 );
            w2 = r2.getWidth();
            h2 = r2.getHeight();
        }
        double t = r1.getY();
        double b = h1 + t;
        double t2 = r2.getY();
        double b2 = h2 + t2;
        // The comparisons are inclusive, so a rectangle contains an equal one and one that shares
        // its edges.
        if( ( t2 >= t ) && ( b2 <= b ) )
        {
            t = r1.getX();
            b = w1 + t;
            t2 = r2.getX();
            b2 = w2 + t2;
            if( ( t2 >= t ) && ( b2 <= b ) )
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Creates a bounding rectangle based on the given affine transform and
     * the given rectangle. In case any part of the rectangle is mirrored,
     * the width or height of the resulting rectangle is a negative value.
     *
     * @param at the affine transform to use on the given rectangle
     * @param newRect the rectangle to transform into a non-rotated bounds
     * @return a rectangle that most likely has negative width/height values if the
     *         original rect was somehow mirrored or up-side-down while rotated
     *         by an angle other than 0/90/180/270
     */
    public static @Nonnull Rectangle2D.Double createTransformedBounds( AffineTransform at, Rectangle2D.Double newRect )
    {
        // All four corners are transformed and the axis-aligned box around them is built.
        Point2D.Double ptTopLeft = (Point2D.Double)at.transform( new Point2D.Double( newRect.x, newRect.y ), new Point2D.Double() );
        Point2D.Double ptTmp = new Point2D.Double();
        Rectangle2D.Double rectBBox = new Rectangle2D.Double( ptTopLeft.x, ptTopLeft.y, 0, 0 );
        rectBBox.add( at.transform( new Point2D.Double( newRect.x + newRect.width, newRect.y ), ptTmp ) );
        rectBBox.add( at.transform( new Point2D.Double( newRect.x + newRect.width, newRect.y + newRect.height ), ptTmp ) );
        rectBBox.add( at.transform( new Point2D.Double( newRect.x, newRect.y + newRect.height ), ptTmp ) );

        // If the transformed top-left corner ends up on the box's right or bottom edge, that axis
        // was mirrored. For example, scale(-1, 1) on x 0 width 10 gives a box at x -10 with width
        // 10, which becomes x 0 with width -10.
        boolean bFlipWidth = (ptTopLeft.x == rectBBox.x + rectBBox.width);
        boolean bFlipHeight = (ptTopLeft.y == rectBBox.y + rectBBox.height);

        if( bFlipHeight || bFlipWidth )
        {
            rectBBox =
                new Rectangle2D.Double( bFlipWidth ? ptTopLeft.x : rectBBox.x, bFlipHeight ? ptTopLeft.y : rectBBox.y,
                                        bFlipWidth ? -rectBBox.width : rectBBox.width, bFlipHeight ? -rectBBox.height : rectBBox.height );
        }

        return rectBBox;
    }

    /**
     * Gets the size of the given rectangle.
     *
     * @param rectangle the rectangle to get the size of
     * @return the rectangle width * height size
     */
    public static double getSize( Rectangle2D rectangle )
    {
        // If exactly one dimension is negative, the result is negative.
        return rectangle.getWidth() * rectangle.getHeight();
    }

}
