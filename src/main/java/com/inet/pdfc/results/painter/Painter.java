package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.print.MasterAlphaGraphics;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.BitmapArea;
import com.inet.pdfc.util.LocationUtils;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class handles painting.
 */
@InternalApi
public class Painter
{

    /**
     * How high should the bracket for the markers be for one highlight anchor.
     */
    public static final int MID_HEIGHT_HALF = 5;//radius

    static final Font labelFont = new Font("Sans Serif", Font.BOLD, 12);

    private HighlightPainter highlightPainter;
    private final DifferenceImageCache imageCache;

    private ResultModel model;
    private IViewInfoProvider viewInfoProvider;
    /**The background color of the middle area of the 2 sides and the filling color of the marker bars*/
    private Color background;
    private MarkerManager markerManager;

    /**
     * The sides which will have content painted on. The values 1 and 2 restrict the painting to one side, 3 paints both sides.
     */
    private int paintSides = 3;
    private List<HighlightAnchor> highlightAreas;

    private Settings settings = new DefaultSetting();

    /**
     * @param viewInfoProvider {@link IViewInfoProvider}
     * @param model the {@link ResultModel}
     * @param scaledImageCache {@link com.inet.pdfc.results.painter.DifferenceImageCache}
     * @param markerManager {@link com.inet.pdfc.results.painter.MarkerManager}
     * @param background The background color of the middle area of the 2 sides and the filling color of the marker bars
     */
    public Painter( IViewInfoProvider viewInfoProvider, ResultModel model, DifferenceImageCache scaledImageCache,
                    MarkerManager markerManager, Color background )
    {
        this.viewInfoProvider = viewInfoProvider;
        this.model = model;
        imageCache = scaledImageCache;
        this.markerManager = markerManager;
        this.background = background;
        highlightPainter = new HighlightPainter( settings );
    }

    /**
     * Fill the right rectangle with the {@link #background}.
     * 
     * @param g graphics
     * @param rect
     */
    public void paintBackground( @Nonnull Graphics2D g, @Nonnull Rectangle rect )
    {
        if( background == null )
        {
            return;
        }
        g.setColor( background );
        Rectangle localRect = new Rectangle( rect.x, rect.y, rect.width, rect.height );
        Rectangle clipBounds = g.getClipBounds();
        if( clipBounds != null )
        {
            localRect = localRect.intersection( clipBounds );
        }
        g.fill( localRect );
    }

    /**
     * Change the background color of the middle part to the bg-Color of the settings.
     * 
     * @param background The background color of the middle area of the 2 sides and the filling color of the marker bars
     */
    public void setPageAreaBG( Color background )
    {
        this.background = background;
    }

    /**
     * Paint the pages image and the differences bars.
     * 
     * @param g output {@link javax.swing.JComponent#getGraphics() graphics}
     * @param rect the visibility rect of the document
     * @param left left page will be drawn; otherwise the right
     * @param highlight if true will highlight the differences near the center
     */
    public void paintContent( @Nonnull Graphics2D g, @Nonnull Rectangle rect, boolean left, boolean highlight )
    {
        paintContent( g, rect, left, highlight, false, true );
    }

    /**
     * Paint the pages image and the differences bars.
     * 
     * @param separatOffset Should the left/right page be separately offseted.
     */
    public void paintContent( @Nonnull Graphics2D g, @Nonnull Rectangle rect, boolean left, boolean highlight, boolean separatOffset, boolean drawOutlines )
    {
        Rectangle actVisRect = rect.getBounds();

        // if the doc is not loaded
        if( model.isEmpty() )
        {
            drawStartedLabel( g, actVisRect );
            return;
        }

        Rectangle pageArea = paintPages( g, left, actVisRect, separatOffset, drawOutlines );

        // Highlight state from the previous paint is cleared before the pages are drawn again.
        highlightPainter.clear(); //prepare for next painting
        double scale = viewInfoProvider.getViewScale();

        // draw markers
        AnnotationDrawer annotationDrawer = null;
        // Export annotations are written to the graphics object itself, or to the target wrapped
        // inside a MasterAlphaGraphics; otherwise annotationDrawer stays null and no annotations
        // are written.
        if( g instanceof AnnotationDrawer )
        {
            annotationDrawer = (AnnotationDrawer)g;
        }
        else if( g instanceof MasterAlphaGraphics )
        {
            Graphics2D destination = ( (MasterAlphaGraphics)g ).getDestination();
            if( destination instanceof AnnotationDrawer )
            {
                annotationDrawer = (AnnotationDrawer)destination;
            }
        }
        IViewInfoProvider.ViewInfo leftVP = viewInfoProvider.computeCurrentViewPosition( true );
        IViewInfoProvider.ViewInfo rightVP = viewInfoProvider.computeCurrentViewPosition( false );
        Rectangle leftRect = viewInfoProvider.computeCurrentDocumentPosition( true );
        Rectangle rightRect = viewInfoProvider.computeCurrentDocumentPosition( false );
        Shape clip = g.getClip();
        Rectangle graphicClipRect = ( clip == null ) ? null : clip.getBounds();

        Map<DiffGroup.GroupType, BitmapArea> areas = new HashMap<DiffGroup.GroupType, BitmapArea>();

        int leftVisMaxY = leftVP.y + leftVP.height;
        int rightVisMaxY = rightVP.y + rightVP.height;
        int maxHighlightCounter = 0;

        if( paintSides == 1 || paintSides == 2 )
        {
            highlightAreas = new ArrayList<>();
        }
        int leftMaxY = leftRect.y + leftRect.height;
        int rightMaxY = rightRect.y + rightRect.height;

        for( MarkerManager.Marker marker : markerManager.getMarkers() )
        {
            Rectangle boundsLeft = marker.getBoundsLeft();
            Rectangle boundsRight = marker.getBoundsRight();
            int leftMaxDocY = boundsLeft != null ? boundsLeft.y + boundsLeft.height : 0;
            int rightMaxDocY = boundsRight != null ? boundsRight.y + boundsRight.height : 0;
            boolean isLeftSmallerThanLeftMinY = leftMaxDocY < leftRect.y;
            boolean isLeftBiggerThanLeftMaxY = leftMaxDocY > leftMaxY;

            // A marker is handled when either side overlaps the visible document range, or when it
            // spans the view from above on one side to below on the other. That spanning case is
            // capped at five per paint. The counter is only increased when the first two tests
            // fail, because of short-circuit evaluation.
            if( ( boundsLeft != null && leftMaxDocY >= leftRect.y && boundsLeft.y <= leftMaxY ) || //left Marker visible
                ( boundsRight != null && rightMaxDocY >= rightRect.y && boundsRight.y <= rightMaxY ) || //right Marker visible
                ( boundsLeft != null && boundsRight != null && ( //at least one is bigger than the visible area
                ( isLeftSmallerThanLeftMinY && boundsRight.y > rightMaxY ) ||
                ( isLeftBiggerThanLeftMaxY && boundsRight.y < rightRect.y ) ) && maxHighlightCounter++ < 5 ) )
            {
                Rectangle leftMarker = viewInfoProvider.updateMarkerRect( boundsLeft, true );
                Rectangle rightMarker = viewInfoProvider.updateMarkerRect( boundsRight, false );
                Rectangle markerRect = left ? leftMarker : rightMarker;
                // A null rectangle on the painted side skips the marker.
                if( markerRect == null ) //will be null when documents changed
                {
                    continue;
                }
                Rectangle neighbourRect = left ? rightMarker : leftMarker;
                int leftMarkerMaxDocY = leftMarker != null ? leftMarker.y + leftMarker.height : 0;
                int rightMarkerMaxDocY = rightMarker != null ? rightMarker.y + rightMarker.height : 0;
                // In single-side mode the anchor list is refilled on every paint and each marked
                // group adds its anchors.
                if( paintSides == 1 || paintSides == 2 )
                {
                    for( DiffGroup group : marker.getMarkedGroups() )
                    {
                        addGroupAnnotations( group, pageArea, graphicClipRect, scale, left );
                    }
                }
                // This is the same visibility test repeated in view coordinates after
                // updateMarkerRect, and it uses the same capped counter.
                if( ( leftMarker != null && leftMarkerMaxDocY >= leftVP.y && leftMarker.y <= leftVisMaxY ) || //left Marker visible
                    ( rightMarker != null && rightMarkerMaxDocY >= rightVP.y && rightMarker.y <= rightVisMaxY ) || //right Marker visible
                    ( leftMarker != null && rightMarker != null && ( //at least one is bigger than the visible area
                    ( leftMarkerMaxDocY < leftVP.y && rightMarker.y > rightVisMaxY ) ||
                    ( leftMarkerMaxDocY > leftVisMaxY && rightMarker.y < rightVP.y ) ) && maxHighlightCounter++ < 5 ) )
                {

                    markerRect.y += pageArea.y;
                    // Markers are given a height of at least 1 so that zero-height changes are
                    // still drawn; a height of exactly 1 is then drawn as a point marker.
                    markerRect.height = markerRect.height < 1 ? 1 : markerRect.height;
                    BitmapArea currentArea = getOrCreateArea( areas, marker.getType() );

                    annotateMarker( annotationDrawer, left, pageArea, scale, marker, graphicClipRect );

                    // When highlight is off, the marker is still annotated for export but no bar
                    // or bracket is added.
                    if( !highlight )
                    {
                        continue;
                    }

                    addMarkerToArea( markerRect, neighbourRect, scale, actVisRect, left, currentArea, pageArea, leftVP, rightVP );
                }
            }
        }

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        paintAnnotations( g, annotationDrawer );
        paintOutlines( g, clip, areas, separatOffset );

        // Determine the x offset of the visible pages
        {
            // Only the left side uses y directly; on the right the division by scale applies to y
            // alone and not to the whole expression. The same applies to the next line.
            ResultPage firstVisPage = model.getPageAt( new Point( 0, (int) ( ( left ? leftVP.y : rightVP.y / scale ) ) ), left );
            ResultPage lastVisPage = model.getPageAt( new Point( 0, (int) ( ( left ? leftVisMaxY : rightVisMaxY ) / scale ) ), left );
            // When no page is found at the given y, the last page index of that side is used.
            int firstVisPageInd = firstVisPage != null ? firstVisPage.getPageIndex() : model.getPageCount( left ) - 1;
            int lastVisPageInd = lastVisPage != null ? lastVisPage.getPageIndex() : model.getPageCount( left ) - 1;
            int minX = Integer.MAX_VALUE;
            for( int i = firstVisPageInd; i <= lastVisPageInd; i++ )
            {
                minX = Math.min( minX, viewInfoProvider.getCenterOffset( i, left, false ) );
            }
            if( minX < Integer.MAX_VALUE )
            {
                pageArea.x = minX;
            }
            else
            {
                pageArea.x = 0;
            }
        }

        // Both translations cancel each other, so the graphics transform ends up unchanged; the
        // clip is then restored from the copy saved before painting.
        if( pageArea.x != 0 || pageArea.y != 0 )
        {
            g.translate( pageArea.x, pageArea.y );
        }

        if( pageArea.x != 0 || pageArea.y != 0 )
        {
            g.translate( -pageArea.x, -pageArea.y );
        }
        g.setClip( clip );
    }

    /**
     * Adds the bar of a marker, and if there is a target on the other side a bracket to it, to the marker area.
     * 
     * @param markerBounds the bounds of the marker on the painted side
     * @param targetRect the bounds of the marker on the other side, can be null
     * @param scale the scale of the pages
     * @param visRect the visible rectangle
     * @param left if the left side is painted
     * @param markerArea the area to which the shapes are added
     * @param offset the area of the pages
     * @param leftView the view position of the left side
     * @param rightView the view position of the right side
     */
    protected void addMarkerToArea( @Nonnull Rectangle markerBounds, @Nullable Rectangle targetRect, double scale,
                                    @Nonnull Rectangle visRect, boolean left, @Nonnull BitmapArea markerArea, @Nonnull Rectangle offset,
                                    @Nonnull IViewInfoProvider.ViewInfo leftView, @Nonnull IViewInfoProvider.ViewInfo rightView )
    {
        int baseLineX = visRect.x + ( left ? visRect.width : 0 );
        // The marker's y range is divided by scale to get model coordinates; both ends must fall
        // on a page, since a null page here would throw.
        int firstPageIndex = model.getPageAt( new Point( 0, (int)( markerBounds.y / scale ) ), left ).getPageIndex();
        int lastPageIndex = model.getPageAt( new Point( 0, (int)( ( markerBounds.y + markerBounds.height ) / scale ) ), left )
                                 .getPageIndex();
        int minX = Integer.MAX_VALUE;
        for( int i = firstPageIndex; i <= lastPageIndex; i++ )
        {
            minX = Math.min( minX, viewInfoProvider.getCenterOffset( i, left, false ) );
        }
        // The bar starts at the smallest center offset of all pages the marker spans, so a marker
        // crossing pages of different widths lines up with the leftmost one; with no pages it
        // falls back to 0.
        int xOffset = minX < Integer.MAX_VALUE ? minX : 0;
        if( left )
        {
            int barX = baseLineX - 30;
            // A height of 1 with a positive x marks a point change: it is drawn as a thin line
            // from the bar to the element plus a dot 6 pixels wide, centred 3 pixels above and
            // below the line.
            if( markerBounds.height == 1 && markerBounds.x > 0 )
            {
                // The dot is clamped to the visible left edge so it never lands outside the
                // visible area.
                int dotX = Math.max( markerBounds.x + xOffset, visRect.x );
                markerArea.add( new Rectangle( Math.min( barX, dotX ), markerBounds.y, Math.abs( dotX - barX ), markerBounds.height ) );
                markerArea.add( new Arc2D.Double( new Rectangle2D.Double( dotX, markerBounds.y - 3, 6, 6 ), 0, 360, Arc2D.PIE ) );
            }
            else if( targetRect == null )
            {
                // Without a counterpart on the other side, the bar runs across the page to 30
                // pixels before its right edge, then ends in a rounded cap 30 pixels wide; the cap
                // starts one pixel earlier so the two shapes overlap and join without a seam.
                int barEnd = (int)offset.getMaxX() - 30;
                // The corner arc is at most 5 and at most half the bar height, so a thin bar does
                // not get corners larger than itself. For example, height 4 gives arc 2.
                int arc = Math.min( 5, markerBounds.height / 2 );
                Area area = new Area( new Rectangle( xOffset, markerBounds.y, barEnd - xOffset, markerBounds.height ) );
                area.add( new Area( new RoundRectangle2D.Double( barEnd - 1, markerBounds.y, 30, markerBounds.height, arc, arc ) ) );
                markerArea.add( area );
            }
            else
            {
                markerArea.add( new Rectangle( xOffset, markerBounds.y, barX - xOffset, markerBounds.height ) );
            }
        }
        else
        {
            int barX = 30 + visRect.x;
            if( markerBounds.height == 1 && markerBounds.x > 0 )
            {
                int maxDotX = visRect.x + visRect.width - 6;
                // On the right side the dot is clamped to 6 pixels short of the visible right
                // edge, so the whole 6 pixel dot stays inside.
                int dotX = Math.min( markerBounds.x + xOffset, maxDotX );
                markerArea.add( new Rectangle( barX, markerBounds.y, markerBounds.x + xOffset - 30 - visRect.x, markerBounds.height ) );
                markerArea.add( new Arc2D.Double( new Rectangle2D.Double( dotX, markerBounds.y - 3, 6, 6 ), 0, 360, Arc2D.PIE ) );
            }
            else
            {
                int pageEnd = xOffset + offset.width;
                if( targetRect == null )
                {
                    int barStart = 30 + xOffset;
                    // The bar is added only when the page reaches into the visible area.
                    if( pageEnd > visRect.x )
                    {
                        Rectangle barRect = new Rectangle( barStart, markerBounds.y, pageEnd - barStart, markerBounds.height );
                        int arc = Math.min( 5, markerBounds.height / 2 );
                        Area area = new Area( barRect );
                        // This rounded cap is 31 wide, one more than the 30 pixel gap before
                        // barStart, so it overlaps the bar and leaves no gap.
                        area.add( new Area( new RoundRectangle2D.Double( xOffset, markerBounds.y, 31, markerBounds.height, arc, arc ) ) );
                        markerArea.add( area );
                    }
                }
                else if( pageEnd > barX )
                {
                    markerArea.add( new Rectangle( barX, markerBounds.y, pageEnd - barX, markerBounds.height ) );
                }
            }
        }
        if( targetRect == null )
        {
            return;
        }
        // The target rectangle is moved by the other side's vertical center offset so both ends of
        // the bracket use the same frame. This changes the caller's rectangle.
        targetRect.y += viewInfoProvider.getCenterOffset( 0, !left, true );
        IViewInfoProvider.ViewInfo ownView = left ? leftView : rightView;
        IViewInfoProvider.ViewInfo otherView = left ? rightView : leftView;
        // A negative view y counts as not visible. The shift between the two sides depends on
        // which views are visible: the difference of their y offsets, or the one visible side's y,
        // or none.
        boolean ownVisible = ownView.y >= 0;
        boolean otherVisible = otherView.y >= 0;
        int yShift;
        if( ownVisible && otherVisible )
        {
            yShift = otherView.getYOffset() - ownView.getYOffset();
        }
        else if( ownVisible )
        {
            yShift = ownView.y;
        }
        else if( otherVisible )
        {
            yShift = -otherView.y;
        }
        else
        {
            yShift = 0;
        }
        // bracket between the marker and the middle of both markers
        markerArea.add( buildBracketPath( markerBounds, left ? -30 : 30,
                                          ( targetRect.y + yShift + targetRect.height / 2 + markerBounds.y + markerBounds.height / 2 ) / 2,
                                          baseLineX, scale ) );
    }

    /**
     * Add the difference structure to the annotation file.
     * 
     * @param annotationDrawer responsible for drawing annotations in the export
     * @param left if the left side should be annotated
     * @param pageAreaOffset 
     * @param scale the scale of the pages
     * @param marker current marker to be annotated
     * @param clip The clipping area.
     */
    private void annotateMarker( @Nullable AnnotationDrawer annotationDrawer, boolean left,
                                 @Nonnull Rectangle pageAreaOffset, double scale, 
                                 @Nonnull MarkerManager.Marker marker, @Nullable Rectangle clip )
    {
        // Comments are written only when export of comments is enabled, a drawer exists, and the
        // side is one being painted: paintSides 1 paints only the left side and 2 only the right.
        if( settings.isEnabled( Settings.EXPORT.COMMENTS ) && annotationDrawer != null &&
            ( paintSides != 1 || left ) && ( paintSides != 2 || !left ) )
        {
            for( DiffGroup diffGroup : marker.getMarkedGroups() )
            {
                for( Modification modification : diffGroup.getModifications() )
                {
                    if( !modification.isVisible() )
                    {
                        continue;
                    }
                    List<PagedElement> elements = modification.getAffectedElements( left );
                    if( elements.size() == 0 )
                    {
                        //no affected elements on this side
                        continue;
                    }
                    // In single-side mode, modifications of the type shown by the anchor arrows
                    // are skipped here, so they are not annotated twice.
                    if( paintSides == 1 && modification.getModificationType() == Modification.ModificationType.add ||
                        paintSides == 2 && modification.getModificationType() == Modification.ModificationType.remove )
                    {
                        continue;
                    }
                    List<Rectangle2D> annotationRects = new ArrayList<>();
                    for( PagedElement e : elements )
                    {
                        int pageIndex = e.getPageIndex();
                        ResultPage page = model.getPage( pageIndex, left );
                        float pageGap = viewInfoProvider.getPageGap( pageIndex, left );
                        // The page offset plus the page gap are in model units and are scaled
                        // together with the element bounds.
                        float top = page.getPageOffset() + pageGap;
                        Rectangle2D bounds = LocationUtils.scaleRect( scale, e.getBounds() );
                        bounds.setRect( bounds.getX() + pageAreaOffset.x, 
                                        bounds.getY() + pageAreaOffset.y + scale * top, 
                                        bounds.getWidth(), bounds.getHeight() );

                        normalizeRect( bounds );
                        //no annotation shown when out of clip rect
                        Rectangle2D annota = clip == null ? bounds.getBounds() : clip.intersection( bounds.getBounds() );
                        if( annota.isEmpty() )
                        {
                            continue;
                        }
                        annotationRects.add( annota );
                    }
                    //one annotation for each modification
                    if( annotationRects.isEmpty() )
                    {
                        continue;
                    }
                    Rectangle2D[] annotationCoordinates = annotationRects.toArray( new Rectangle2D[annotationRects.size()] );
                    annotationDrawer.annotateHighlight( annotationCoordinates, modification.getMessage(), Color.WHITE );
                }
            }
        }
    }

    /**
     * Paints the anchors to the side bars.
     * 
     * @param g output {@link JComponent#getGraphics() graphics}
     * @param annotationDrawer 
     */
    private void paintAnnotations( @Nonnull Graphics2D g, @Nullable AnnotationDrawer annotationDrawer )
    {
        if( highlightAreas == null || highlightAreas.isEmpty() )
        {
            return;
        }

        // cos(60°) is 0.5, so bs is 10 × 0.5 = 5: the arrow head reaches 5 pixels out and 5 up and
        // down.
        int bs = (int)Math.round( 10 * Math.cos( ( Math.PI / 180.0 ) * 60 ) ); //arrow size

        Color old = g.getColor();
        g.setColor( HighlightAnchor.highlightColor );

        HighlightAnchor anchor, prevAnchor;
        // The anchors are sorted by top edge so that neighbours can be merged in a single pass.
        Collections.sort( highlightAreas );
        Iterator<HighlightAnchor> iterator = highlightAreas.iterator();
        // The list is known to be non-empty from the check above, so next() is safe here.
        prevAnchor = iterator.next();
        do
        {
            anchor = iterator.hasNext() ? iterator.next() : null;
            // merge if within 2 * size (size of the arrow head above)
            if( anchor != null && LocationUtils.getMaxY( anchor.bounds ) < LocationUtils.getMaxY( prevAnchor.bounds ) + 2 * bs )
            {
                prevAnchor.mergeWith( anchor );
                continue;
            }
            Polygon arrow = new Polygon();
            arrow.addPoint( 0, 0 );
            arrow.addPoint( bs, bs );
            arrow.addPoint( bs, -bs );
            arrow.translate( prevAnchor.anchorX, (int) prevAnchor.bounds.getCenterY() );
            List<Rectangle2D> area = new ArrayList<>();
            area.add( prevAnchor.bounds );
            g.fill( prevAnchor.bounds );
            if( prevAnchor.merged != null )
            {
                for( HighlightAnchor merged : prevAnchor.merged )
                {
                    area.add( merged.bounds );
                    g.fill( merged.bounds );
                }
            }
            g.fill( arrow );

            area.add( arrow.getBounds2D() );
            if( annotationDrawer != null )
            {
                Rectangle2D[] bounds = area.toArray( new Rectangle2D[area.size()] );
                annotationDrawer.annotateHighlight( bounds, prevAnchor.message, Color.white );
            }
            // The loop draws the last group after the iterator is exhausted, because anchor is
            // null at that point.
            prevAnchor = anchor;
        }
        while( anchor != null );
        g.setColor( old );
    }

    /**
     * Paint the outlines of the areas into the gaps.
     * 
     * @param graphics {@link JComponent#getGraphics() graphics}
     * @param clip The clipping area.
     * @param areas The generated areas of the different change types.
     * @param export if the area is rendered for export.
     */
    private void paintOutlines( @Nonnull Graphics2D graphics, Shape clip, @Nonnull Map<DiffGroup.GroupType, BitmapArea> areas, boolean export )
    {
        // Outlines are painted only when the all-outline option is enabled. Types with no area are
        // skipped inside fillMarkerArea.
        if( settings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ) ) // paint outlines of marker only if it is said too
        {
            //===============marks small frames====
            for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() )
            {
                if( type.isTypePainted() )
                {
                    // Shadows are drawn for on-screen painting only; when separatOffset (export)
                    // is set there are none.
                    fillMarkerArea( graphics, clip, areas.get( type ), settings.getMarkerColor( type ), !export );
                }
            }
        }
    }

    /**
     * Turns a negative width or height into a positive size by moving the origin, so the
     * intersection and isEmpty checks work.
     */
    private void normalizeRect( @Nonnull Rectangle2D area )
    {
        if( area.getWidth() < 0d )
        {
            area.setRect( area.getX() + area.getWidth(), area.getY(), -area.getWidth(), area.getHeight() );
        }
        if( area.getHeight() < 0d )
        {
            area.setRect( area.getX(), area.getY() + area.getHeight(), area.getWidth(), -area.getHeight() );
        }
    }

    /**
     * Set the settings used for painting.
     * 
     * @param setting the settings
     */
    public void setSettings( Settings setting )
    {
        // The new settings are passed on to the image cache and the highlight painter so all three
        // use the same colors.
        settings = setting;
        imageCache.setColorProvider( settings );
        highlightPainter.setSettings( settings );
    }

    /**
     * Finds the best left word bound and the best right element bound, builds their bigger rectangle and inserts into areas. That
     * rectangle should only contain the areas of the relevant change and nothing else. That means
     * the visualization of the {@link DiffGroup}un must be "asdf sdfsd asdf a" and shouldn't be <br>
     * <table>
     * <tr>
     * <td>asdf sdfsd </td>
     * <td>asdf a</td>
     * </tr>
     * <tr>
     * <td>asdf sdfsd </td>
     * <td>asdf a</td>
     * </tr>
     * <tr>
     * <td>asdf sdfsd </td>
     * <td>asdf a</td>
     * </tr>
     * </table>
     * 
     * @param markedGroup
     *            The group
     * @param pageBounds the bounds of the pages
     * @param clip The clipping area.
     * @param scale The scale of the paint.
     * @param leftSide whether it's on the left side of the pages
     */
    private void addGroupAnnotations( @Nonnull DiffGroup markedGroup, @Nonnull Rectangle pageBounds, @Nullable Rectangle clip, double scale, boolean leftSide )
    {
        // Only the painted side is handled: the left side looks at added elements and the right at
        // removed ones.
        if( paintSides == 1 && leftSide || paintSides == 2 && !leftSide )
        {
            List<PagedElement> list = !leftSide ? markedGroup.getRemovedElements() : markedGroup.getAddedElements();
            if( list == null || list.isEmpty() )
            {
                return; //nothing to mark
            }
            List<Modification> modifications = new ArrayList<Modification>( 2 );
            for( Modification mod : markedGroup.getModifications() )
            {
                if( leftSide ? mod.getModificationType() == Modification.ModificationType.add :
                    mod.getModificationType() == Modification.ModificationType.remove )
                {
                    modifications.add( mod );
                }
            }
            if( modifications.isEmpty() )
            {
                return;
            }
            if( highlightAreas == null )
            {
                highlightAreas = new ArrayList<HighlightAnchor>();
            }
            int pageIndex = list.get( 0 ).getPageIndex();
            // The page is looked up by the group's y on this side. When no page is found, the page
            // gap and width are treated as 0.
            ResultPage page = model.getPageAt( new Point( 0, markedGroup.getBounds( leftSide ).y ), leftSide );

            int pageGap = 0;
            if( page != null )
            {
                pageGap = page.getPageOffset() + viewInfoProvider.getPageGap( pageIndex, leftSide );
            }

            Rectangle2D markRect = null;
            IDiffGroupBounds boundingStrings = markedGroup.getBoundingElements();
            PagedElement before = leftSide ? boundingStrings.getBeforeFirst() : boundingStrings.getBeforeSecond();
            PagedElement after = leftSide ? boundingStrings.getAfterFirst() : boundingStrings.getAfterSecond();
            if( before != null && after != null )
            {
                Rectangle2D beforeRect = LocationUtils.getBounds( before );
                Rectangle2D afterRect = LocationUtils.getBounds( after );

                //==== defaultvalues:
                double leftMargin = 0;
                double yOffset = 0;
                double width = 2;
                //values to display when the bounding elements are in the same line
                if( Math.abs( beforeRect.getY() - afterRect.getY() ) < 0.05 && hasParallelEdges( boundingStrings ) )
                {
                    List<PagedElement> elements2 = leftSide ? markedGroup.getAddedElements() : markedGroup.getRemovedElements();
                    double elementsWidth = LocationUtils.getJoinedBounds( elements2 ).getWidth();
                    // The inserted text must fit into the gap between the bounding elements and
                    // all of it must share one baseline; otherwise the narrow caret default is
                    // kept.
                    if( elementsWidth < afterRect.getX() - beforeRect.getMaxX() && hasAlignedBottoms( elements2 ) )
                    {
                        PagedElement oldElement = leftSide ? boundingStrings.getBeforeSecond() : boundingStrings.getBeforeFirst();
                        PagedElement added = elements2.get( 0 );

                        leftMargin = added.getBounds().getX() - LocationUtils.getMaxX( oldElement.getBounds() );
                        yOffset = LocationUtils.getMaxY( added.getBounds() ) - LocationUtils.getMaxY( oldElement.getBounds() );
                        width = elementsWidth;
                    }
                }
                markRect = new Rectangle2D.Double( before.getBounds().getMaxX() + leftMargin,
                                                   before.getBounds().getY() + yOffset, width,
                                                   before.getBounds().getHeight() );
            }
            else if( before != null )
            {
                //only before element
                markRect = new Rectangle2D.Double( before.getBounds().getMaxX(),
                                                   before.getBounds().getY(), 2,
                                                   before.getBounds().getHeight() );
            }
            else if( after != null )
            {
                //only after element
                markRect = new Rectangle2D.Double( after.getBounds().getMinX() - 2,
                                                   after.getBounds().getY(), 2,
                                                   after.getBounds().getHeight() );
            }
            if( markRect != null )
            {
                // The mark is converted to view coordinates: the page gap is added in model units
                // before scaling.
                markRect = new Rectangle2D.Double( pageBounds.x + scale * markRect.getX(), pageBounds.y + scale * ( markRect.getY() + pageGap ),
                                                   scale * markRect.getWidth(), scale * markRect.getHeight() );
                normalizeRect( markRect );
                Rectangle2D cutRect = clip == null ? markRect.getBounds() : clip.intersection( markRect.getBounds() );
                if( !cutRect.isEmpty() )
                {
                    for( Modification modification : modifications )
                    {
                        // Each modification gets its own anchor over the same rectangle; the arrow
                        // sits 30 pixels left of the page's right edge.
                        highlightAreas.add( new HighlightAnchor( cutRect, (int)( pageBounds.x + ( page != null ? scale * page.getWidth() : 0 ) ) - 30, modification.getMessage() ) );
                    }
                }
            }
        }
    }

    /**
     * This test whether all Elements from List list of left or right side have the same Y-bottoms (maxY).
     * 
     * @param pagedElements the paged elements 
     * @return True it the elements have aligned bottoms.
     */
    private boolean hasAlignedBottoms( @Nonnull List<PagedElement> pagedElements )
    {
        // Zero or one element counts as aligned.
        if( pagedElements.size() < 2 )
        {
            return true;
        }
        double prevY = LocationUtils.getMaxY( pagedElements.get( 0 ).getBounds() );
        for( int i = 1; i < pagedElements.size(); i++ )
        {
            // Every bottom is compared to the first one, with a tolerance of 0.05.
            if( Math.abs( LocationUtils.getMaxY( pagedElements.get( i ).getBounds() ) - prevY ) > 0.05 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This tests the rects of the bounding elements. That would be the elements outside the added and removed elements, if there is one
     * of them. This test compares the ratio height/width in these rects, if the boundingElements were transformed to their rects.
     * 
     * @param boundingElements from diffGroup
     * @return True it the elements have parallel edges.
     */
    private static boolean hasParallelEdges( @Nonnull IDiffGroupBounds boundingElements )
    {
        PagedElement before = boundingElements.getBeforeFirst();
        PagedElement after = boundingElements.getAfterFirst();
        if( before == null || after == null )
        {
            return false;
        }
        Rectangle2D beforeRect = new Rectangle2D.Double( 0, 0, after.getBounds().getX() - before.getBounds().getX(),
                                                         LocationUtils.getMaxY( after.getBounds() ) - LocationUtils.getMaxY( before.getBounds() ) );

        before = boundingElements.getBeforeSecond();
        after = boundingElements.getAfterSecond();
        if( before == null || after == null )
        {
            return false;
        }
        Rectangle2D afterRect = new Rectangle2D.Double( 0, 0, after.getBounds().getX() - before.getBounds().getX(),
                                                        LocationUtils.getMaxY( after.getBounds() ) - LocationUtils.getMaxY( before.getBounds() ) );
        // Both offsets flat (under 0.01 in height) counts as parallel. Otherwise both heights must
        // be positive and the width/height ratios must differ by less than 0.01.
        if( beforeRect.getHeight() < 0.01 && afterRect.getHeight() < 0.01 )
        {
            return true;
        }
        if( beforeRect.getHeight() > 0.01 && afterRect.getHeight() > 0 )
        {
            return Math.abs( beforeRect.getWidth() / beforeRect.getHeight() - afterRect.getWidth() / afterRect.getHeight() ) < 0.01;
        }
        return false;
    }

    /**
     * Set on which sides is the content painted. The values 1 and 2 restrict the painting to one side, 3 paints both sides.
     * 
     * @param ints the painting sides
     */
    public void setPaintSides( int ints )
    {
        paintSides = ints;
    }

    @Nonnull
    private static BitmapArea getOrCreateArea( @Nonnull Map<DiffGroup.GroupType, BitmapArea> areas, @Nonnull DiffGroup.GroupType type )
    {
        BitmapArea currentArea = areas.get( type );
        if( currentArea == null )
        {
            areas.put( type, currentArea = new BitmapArea() );
        }
        return currentArea;
    }

    /**
     * Paints an outline of the marked areas of changes (like word in the text). This paints the bars in the side area,
     * when it is hidden.
     * 
     * @param graphics the output graphics
     * @param clip The clipping area.
     * @param markerArea The areas to print.
     * @param color The color to paint.
     * @param darkerColor Whether a shadow of the area must be printed.
     */
    private static void fillMarkerArea( @Nonnull Graphics2D graphics, @Nullable Shape clip, @Nullable BitmapArea markerArea, @Nullable Color color,
                                        boolean darkerColor )
    {
        if( markerArea != null )
        {
            graphics.setClip( clip );
            graphics.setColor( color );
            markerArea.fill( graphics, color, darkerColor );
            markerArea.drawAllShapes( graphics, color, darkerColor );
        }
    }

    @Nonnull
    private static GeneralPath buildBracketPath( @Nonnull Rectangle areaRect, int dx, int centerY, int baseLineX, double scale )
    {
        GeneralPath markPath = new GeneralPath( GeneralPath.WIND_NON_ZERO );
        markPath.moveTo( baseLineX + dx, areaRect.y );
        // The bracket's middle section is 2 × MID_HEIGHT_HALF tall in model units and scales with
        // the view: at scale 2 the radius is 10.
        int radius = (int) Math.round( MID_HEIGHT_HALF * scale );
        // The curves go from the marker's ends at baseLineX+dx to the middle at baseLineX, giving
        // a curly brace shape whose point faces toward the other side.
        markPath.curveTo( baseLineX, areaRect.y,
                          baseLineX + dx, centerY - radius,
                          baseLineX, centerY - radius );
        markPath.lineTo( baseLineX, centerY + radius );
        markPath.curveTo( baseLineX + dx, centerY + radius,
                          baseLineX, areaRect.y + areaRect.height,
                          baseLineX + dx, areaRect.y + areaRect.height );
        return markPath;
    }

    private @Nonnull Rectangle paintPages( @Nonnull Graphics2D g, boolean left, @Nonnull Rectangle clipArea, boolean separatOffset,
                                           boolean drawOutlines )
    {
        Rectangle pageArea = new Rectangle();
        // Skipping pages that reach more than 10% of their height beyond the clip applies only
        // when exporting with separate offsets and a page-fitting option.
        boolean fitToPage = ( settings.isEnabled( Settings.EXPORT.SCALETOPAGEHEIGHT ) || settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE ) ) && separatOffset;
        boolean reachedLastVisible = false;

        double scale = viewInfoProvider.getViewScale();
        AffineTransform transformation = g.getTransform();
        double graphicsScaleX = transformation.getScaleX();
        int minX = Integer.MAX_VALUE;
        int maxWidth = -1;

        //paint pages

        for( int pageNumber = 0, n = Math.max( model.getPageCount( true ), model.getPageCount( false ) ); pageNumber < n; pageNumber++ )
        {
            ResultPage page = model.getPage( pageNumber, left );
            if( page == null || page.getHeight() <= 0 )
            {
                continue;
            }

            int pageGap = viewInfoProvider.getPageGap( pageNumber, left );
            Rectangle pageBounds = LocationUtils.scaleRect( scale, new Rectangle( 0, page.getPageOffset() + pageGap, page.getWidth(), page.getHeight() ) );

            // The height is reduced by one pixel only so the page draws inside its outline; the
            // clip adds the pixel back.
            pageBounds.height -= 1;//only for drawing the page.

            pageArea.y = viewInfoProvider.getCenterOffset( pageNumber, left, true );
            pageBounds.y += pageArea.y;
            Dimension pageSize = pageBounds.getSize();

            // The device scale is applied to the size, although pageSize is not used afterwards.
            if( graphicsScaleX != 1 )
            {
                pageSize.width = (int)Math.round( pageSize.width * graphicsScaleX );
                pageSize.height = (int)Math.round( pageSize.height * graphicsScaleX );
            }
            double maxDrawY = pageBounds.getMaxY();
            double minDrawY = pageBounds.getMinY();
            double heightReserve = page.getHeight() * 0.1;
            if( maxDrawY >= clipArea.getMinY() && minDrawY <= clipArea.getMaxY() )
            {
                reachedLastVisible = true;
                if( !fitToPage || !( minDrawY <= clipArea.getMinY() - heightReserve ) && !( maxDrawY >= clipArea.getMaxY() + heightReserve ) )
                {
                    pageArea.x = viewInfoProvider.getCenterOffset( pageNumber, left, false );
                    minX = Math.min( minX, pageArea.x );
                    maxWidth = Math.max( maxWidth, pageBounds.width );
                    // The graphics state is saved before translating and clipping for the page
                    // image, and restored afterwards, so the next page starts clean.
                    LayerGraphics2D.GraphicsState graphicSettings = LayerGraphics2D.getGraphicSettings( g );
                    g.translate( pageBounds.x + pageArea.x, pageBounds.y );
                    g.clipRect( 0, 0, pageBounds.width, pageBounds.height + 1 );

                    imageCache.renderPage( left, pageNumber, scale, g, true );

                    LayerGraphics2D.setGraphicSettings( graphicSettings, g );

                    Rectangle rect = new Rectangle( pageBounds.x - 1, pageBounds.y - 1, pageBounds.width + 1, pageBounds.height + 1 );

                    if( drawOutlines )
                    {
                        drawPageOutline( g, pageArea.x, rect, separatOffset );
                    }

                    // Highlights are drawn only for real pages and not for collapsed placeholder
                    // pages.
                    if( CollapsePagesModelData.isRealPage( page ) )
                    {
                        // draw highlights
                        List highlights = page.getHighlights();

                        highlightPainter.drawHighlights( g, scale, pageArea.x, pageBounds, highlights,
                                                         model.getPageImageCache(), separatOffset, left );
                    }
                }
            }
            else if( reachedLastVisible )
            {
                // The pages are ordered top to bottom, so after the first page past the visible
                // range none of the rest can be visible.
                break;//stop loop after the visible pages
            }
        }
        // pageArea.x is the smallest x offset of the pages drawn, or 0 when none were drawn; its
        // width is -1 in that case.
        pageArea.x = minX < Integer.MAX_VALUE ? minX : 0;
        pageArea.width = maxWidth;
        return pageArea;
    }

    private static void drawPageOutline( @Nonnull Graphics2D g, int xOffset, @Nonnull Rectangle bounds, boolean separatOffset )
    {
        g.setColor( Color.GRAY );

        if( separatOffset )
        {
            g.setStroke( new BasicStroke( 0.2F ) );
        }
        else
        {
            g.setStroke( new BasicStroke( 0.6F ) );
        }

        g.draw( new Rectangle( bounds.x + xOffset, bounds.y, bounds.width, bounds.height ) );
    }

    private static void drawStartedLabel( @Nonnull Graphics2D g, @Nonnull Rectangle visibleRect )
    {
        g.setColor( Color.GRAY );
        g.setFont( new Font( "Arial", Font.BOLD | Font.ITALIC, 16 ) );
        String text = Msg.getMsg( "Label.started" );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        int labelOffset = visibleRect.x + visibleRect.width / 2 - g.getFontMetrics().stringWidth( text ) / 2;
        g.drawString( text, labelOffset, visibleRect.y + visibleRect.height / 3 );
    }

    /**
     * This is class is responsible for handling the color settings.
     */
    @InternalApi
    public static class HighlightColorSetting implements ColorSetting
    {

        private String name;

        /**
         * @param name the name of the color
         */
        public HighlightColorSetting( String name )
        {
            this.name = name;
        }

        /**
         * @return the name of the color
         */
        @Override
        public String name()
        {
            return name;
        }

        /**
         * @return the type
         */
        @Override
        public String getTyp()
        {
            return "OPTION";
        }
    }

    /**
     * A highlighted area with an arrow anchor in the side bar and its message.
     */
    private static class HighlightAnchor implements Comparable
    {
        private static final Color highlightColor = new Color( 0, 128, 255, 128 );

        private Rectangle2D bounds;
        private int anchorX;
        private String message;
        private List<HighlightAnchor> merged;

        /**
         * @param bounds the bounds
         * @param anchorX the bar area x
         * @param message the message
         */
        HighlightAnchor( Rectangle2D bounds, int anchorX, String message )
        {
            this.bounds = bounds;
            this.anchorX = anchorX;
            this.message = message;
        }

        void mergeWith( HighlightAnchor other )
        {
            if( merged == null )
            {
                merged = new ArrayList<HighlightAnchor>();
            }
            merged.add( other );
            // Messages of merged anchors are joined with a separator line so that one annotation
            // holds all of them.
            message += "\n _____________ \n\n" + other.message;
        }

        /**
         * compares by minY
         * @param anchor the other anchor
         * @return the compare value
         */
        public int compareByMinY( HighlightAnchor anchor )
        {
            // Orders anchors by top edge; a non-anchor argument throws ClassCastException.
            return Double.compare( LocationUtils.getMinY( bounds ), LocationUtils.getMinY( anchor.bounds ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo( Object o )
        {
            return compareByMinY( (HighlightAnchor)o );
        }
    }
}
