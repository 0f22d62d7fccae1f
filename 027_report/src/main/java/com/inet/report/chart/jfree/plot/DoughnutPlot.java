/*
 * Renders a pie dataset as a 3D ring. Each positive value becomes an angular section, and sections
 * are split at the 180 and 360 degree lines into pieces above and below the centre. Each piece is
 * filled from Area shapes built from the top outer ellipse, the hole ellipse and copies of them
 * lowered by a depth. drawPie sizes and centres these ellipses, translates the Graphics2D so they
 * sit around the origin, and hands them to drawDoughnut. drawDoughnut paints all upper pieces,
 * ordered by compareTo, before all lower pieces, and then draws the labels. Divider flags keep cut
 * faces at split lines unpainted, exploded sections are shifted along their parent's mid angle,
 * and every translation and the area rectangle are put back after drawing.
 */
package com.inet.report.chart.jfree.plot;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBox;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleAnchor;

/**
 * A pie plot that draws its sections as a 3D doughnut.
 */
public final class DoughnutPlot extends PiePlot2
{
    /**
     * Constructs a doughnut plot.
     * 
     * @param dataset the dataset
     */
    public DoughnutPlot( PieDataset dataset )
    {
        super( dataset );
    }

    /**
     * Turns each positive dataset value into a DoughnutItem whose angles run clockwise from the
     * start angle plus 360 down towards the start angle, so the items follow one another without
     * gaps. Null, zero and negative values get no item, so list positions no longer match dataset
     * indexes. The section paint must be a Color because of the cast. Example with start angle 90
     * and a first value worth 25% of the total: from = 360 - 25 * 3.6 + 90 = 360 and to = 450,
     * which the DoughnutItem constructor normalizes to 0..90.
     */
    private ArrayList buildItems( PieDataset dataset, double total )
    {
        int n = dataset.getItemCount();
        ArrayList ret = new ArrayList( n );
        // The PieItem startAngle depends not only on the value but on the offset of the first value
        double init = getStartAngle();
        // Accumulates the percentage (0 to 100) already used by earlier items; multiplying by 3.6
        // converts percent to degrees.
        double start = 0.0;
        for( int i = 0; i < n; i++ )
        {
            Color c = (Color)lookupSectionPaint( dataset.getKey( i ), true );
            Number value = dataset.getValue( i );
            double v = value == null ? 0.0 : value.doubleValue();
            if( v > 0.0 )
            {
                // Share of the total in percent, not degrees.
                double angle = 100.0 * v / total;
                // Math.max clamps the lower angle to init, so floating-point rounding on the last
                // item cannot push it below the start angle; the upper angle is 360 + init minus
                // the degrees used so far.
                DoughnutItem item = new DoughnutItem( Math.max( init, 360.0 - ( start + angle ) * 3.6 + init ), 360.0 - ( start ) * 3.6 + init, c );
                item.setKey( dataset.getKey( i ) );
                ret.add( item );
                start += angle;
            }
        }
        return ret;
    }

    /**
     * Returns the shift for an exploded section: explodePercent times the ring thickness at the
     * top of the ellipses (inner top minus outer top), pointed along sectorAngle in degrees. The y
     * component is negated because Java2D y grows downwards while the angles run counterclockwise.
     * Example: thickness 22, explodePercent 0.5 and angle 90 give (0, -11), which moves the
     * section up.
     */
    private static Point2D calculateOffsetPoint( double sectorAngle, double explodePercent, Ellipse2D outer, Ellipse2D inner )
    {
        double len = ( inner.getMinY() - outer.getMinY() ) * explodePercent;
        double x = len * Math.cos( Math.toRadians( sectorAngle ) );
        double y = len * Math.sin( Math.toRadians( sectorAngle ) );
        return new Point2D.Double( x, -y );
    }

    /**
     * Converts odd numbers up to the next even number. This is necessary for some Shape object which don't accept
     * fractional numbers.
     * 
     * @param n the input number
     * @return an even number greater than or equal to the input number.
     */
    private static int makeEven( int n )
    {
        // Adding the lowest bit raises odd values by one: 7 becomes 8, 8 stays 8, and -3 becomes
        // -2.
        return n + ( n & 1 );
    }

    /**
     * Returns some percent of some other number.
     * 
     * @param n the number
     * @param percent the percent.
     * @return n * percent / 100
     */
    private static double percentOf( double n, double percent )
    {
        return n * percent / 100.0;
    }

    /**
     * To show the center value or not.
     * 
     * @return <code>true</code> if the center value should be shown, <code>false</code> if not.
     */
    private static boolean isShowCenterValue()
    {
        // Fixed to false, so drawLabels never draws the total inside the hole.
        return false;
    }

    /**
     * Draws the doughnut chart.
     * 
     * @param g2 the graphics device.
     * @param area the area for the chart in Java2D space.
     * @param info the rendering info, not used.
     */
    protected final void drawPie( Graphics2D g2, Rectangle2D area, PlotRenderingInfo info )
    {
        if( Math.min( area.getWidth(), area.getHeight() ) < 50 )
        {
            // too small to draw
            return;
        }
        int desiredWidth;
        // Ring width is what remains after the interior gap, label gap, label width and link
        // margin, each a fraction of the area width, are removed; the height loses only the
        // interior gap.
        desiredWidth = (int)( area.getWidth() * ( 1.0 - getInteriorGap() - getLabelGap() - getMaximumLabelWidth() - getLabelLinkMargin() ) );
        int desiredHeight = (int)( area.getHeight() * ( 1.0 - getInteriorGap() ) );
        int centerX = (int)area.getCenterX();
        int centerY = (int)area.getCenterY();
        int w = desiredWidth;
        // If the available height is below 65% of the width, the width is cut to height / 0.65 so
        // the ring and its depth fit vertically. Example: area 400 x 300, interior gap 0.1, label
        // gap 0.05, label width 0.2 and link margin 0.05 give desiredWidth 240 and desiredHeight
        // 270; 270 is not below 156, so w stays 240.
        if( desiredHeight < w * 0.65 )
        {
            w = (int)( desiredHeight / 0.65 );
        }
        // the pie height is 60% of its width, the hole is 70% of the pie
        int h = (int)percentOf( w, 60.0 );
        // Continuing the example: h = 144, holeWidth = 168, holeHeight = 100 (100.8 truncated) and
        // depth = 34% of 44, truncated to 14.
        int holeWidth = (int)percentOf( w, 70.0 );
        int holeHeight = (int)percentOf( h, 70.0 );
        // depth of the 3D effect
        int depth = (int)percentOf( h - holeHeight, 34.0 );

        // With every dimension even, the later integer halvings such as w / 2 and depth / 2 are
        // exact, so the ellipses and their lowered copies share one centre line.
        centerX = makeEven( centerX );
        centerY = makeEven( centerY );
        w = makeEven( w );
        h = makeEven( h );
        holeWidth = makeEven( holeWidth );
        holeHeight = makeEven( holeHeight );
        depth = makeEven( depth );

        // Moves the origin to the area centre, raised by half the depth, so the top ellipse
        // together with its lowered copy is centred vertically; the reverse translation below must
        // use the same values.
        g2.translate( centerX, centerY - depth / 2 );

        // area is rewritten into the translated coordinates for the label code and restored from
        // outlineBound afterwards, so the caller gets its rectangle back unchanged.
        Rectangle2D outlineBound = area.getBounds2D();
        area.setFrame( -outlineBound.getWidth() / 2.0, ( -outlineBound.getHeight() + depth ) / 2.0, outlineBound.getWidth(), outlineBound.getHeight() );

        // the top ellipses are centered at the origin, which simplifies the math.
        Ellipse2D.Double pie = new Ellipse2D.Double( -w / 2, -h / 2, w, h );
        Ellipse2D.Double preDoughnut = new Ellipse2D.Double( -holeWidth / 2, -holeHeight / 2, holeWidth, holeHeight );

        // bottom arc starts at 180 and sweeps 180
        MyArc2D p1 = new MyArc2D( new Rectangle2D.Double( -w / 2, -h / 2 + depth, w, h ), 180, 180, Arc2D.OPEN );

        // p2 start at 0 and sweeps 180
        MyArc2D p2 = new MyArc2D( new Rectangle2D.Double( -holeWidth / 2, -holeHeight / 2 + depth, holeWidth, holeHeight ), 0, 180, Arc2D.OPEN );

        drawDoughnut( g2, pie, preDoughnut, p1, p2, area );

        g2.translate( -centerX, -centerY + depth / 2 );

        area.setFrame( outlineBound );
    }

    /**
     * Splits every section at the 180 and 360 degree lines. Pieces lying in 0..180, above the
     * centre on screen, go into one list and the rest into the other. The first list is painted
     * completely before the second, so lower pieces overlap upper ones, and sorting each list with
     * compareTo fixes the order within a half. Labels use the unsplit list, so each section gets
     * exactly one label at its full mid angle.
     */
    private void drawDoughnut( Graphics2D g2, Ellipse2D.Double p, Ellipse2D.Double boi, MyArc2D p1, MyArc2D p2, Rectangle2D area )
    {
        List<DoughnutItem> inf = new ArrayList<DoughnutItem>( 5 );
        List<DoughnutItem> sup = new ArrayList<DoughnutItem>( 5 );

        PieDataset dataset = getDataset();
        // The percentages computed in buildItems are relative to this total.
        double total = DatasetUtilities.calculatePieDatasetTotal( dataset );
        ArrayList list = buildItems( dataset, total );

        for( int i = 0; i < list.size(); i++ )
        {
            DoughnutItem item = (DoughnutItem)list.get( i );
            ArrayList doughnuts = DoughnutItem.split( item );
            for( int j = 0; j < doughnuts.size(); j++ )
            {
                DoughnutItem doughnut = (DoughnutItem)doughnuts.get( j );
                if( doughnut.isInFront() )
                {
                    inf.add( doughnut );
                }
                else
                {
                    sup.add( doughnut );
                }
            }
        }
        Collections.sort( inf );
        for( int i = 0; i < inf.size(); i++ )
        {
            DoughnutItem item = (DoughnutItem)inf.get( i );
            drawFrontSection( item, g2, p, boi, p1, p2 );
        }

        Collections.sort( sup );
        for( int i = 0; i < sup.size(); i++ )
        {
            DoughnutItem item = (DoughnutItem)sup.get( i );
            drawBackSection( item, g2, p, boi, p1, p2 );
        }
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER ) );
        drawLabels( list, total, g2, p, boi, p1, area );
    }

    /**
     * Paints one piece whose angles lie in 0..180. The corners at the start and end angles give
     * the two cut faces. Area operations build the top face (pie arc minus hole), the far inner
     * wall seen through the hole, a copy of the top face lowered by the depth, and the outer band
     * between the top ellipse and its lowered copy. The fill order is band, lowered copy, inner
     * wall, cut faces and finally the top face, with darker paint for the side faces.
     */
    private void drawFrontSection( DoughnutItem item, Graphics2D g2, Ellipse2D.Double p, Ellipse2D.Double boi, MyArc2D p1, MyArc2D p2 )
    {
        double angle1 = item.getStartAngle2();
        double angle2 = item.getEndAngle();
        Color paint = item.getColor();
        // The explode percent is looked up by the parent's key because split pieces carry no key
        // of their own. The offset uses the parent's mid angle so all pieces of one section move
        // together, and the translation is undone at the end of the method.
        double explodePercent = getExplodePercent( item.getParent().getKey() );
        Point2D ofp = null;
        if( explodePercent != 0.0D )
        {
            ofp = calculateOffsetPoint( item.getParent().getMidAngle(), explodePercent, p, boi );
            g2.translate( ofp.getX(), ofp.getY() );
        }

        // p2 is passed as the lowered arc, so the corners come out as inner lowered, inner, outer,
        // outer lowered.
        Point2D[] p1res = getSectionCorners( angle1, true, p, boi, p2 );
        Point2D[] p2res = getSectionCorners( angle2, true, p, boi, p2 );
        // z is the depth: the top of the lowered hole arc minus the top of the hole ellipse.
        double z = p2.getMinY() - boi.getMinY();
        Polygon right = new Polygon();
        right.addPoint( (int)Math.round( p2res[0].getX() ), (int)Math.round( p2res[0].getY() ) );
        right.addPoint( (int)Math.round( p2res[1].getX() ), (int)Math.round( p2res[1].getY() ) );
        right.addPoint( (int)Math.round( p2res[2].getX() ), (int)Math.round( p2res[2].getY() ) );
        right.addPoint( (int)Math.round( p2res[3].getX() ), (int)Math.round( p2res[3].getY() ) );

        Polygon left = new Polygon();
        left.addPoint( (int)Math.round( p1res[0].getX() ), (int)Math.round( p1res[0].getY() ) );
        left.addPoint( (int)Math.round( p1res[1].getX() ), (int)Math.round( p1res[1].getY() ) );
        left.addPoint( (int)Math.round( p1res[2].getX() ), (int)Math.round( p1res[2].getY() ) );
        left.addPoint( (int)Math.round( p1res[3].getX() ), (int)Math.round( p1res[3].getY() ) );

        // upper part
        Arc2D pUpper = new MyArc2D( Arc2D.PIE );
        pUpper.setFrame( p.getBounds2D() );
        // Arc2D.setAngles(Point2D, Point2D) passes the coordinates on to the four-double setAngles
        // overridden in MyArc2D, which sweeps counterclockwise from the outer corner at the start
        // angle to the one at the end angle.
        pUpper.setAngles( p1res[2], p2res[2] );
        Area upper = new Area( pUpper );
        upper.subtract( new Area( boi ) );

        // front part
        Area front = new Area( boi );
        // The hole ellipse extended downward by the depth, minus the lowered hole's upper half,
        // leaves the band of inner wall that is visible inside the hole.
        Rectangle2D rect = new Rectangle2D.Double( boi.getMinX(), boi.getCenterY(), boi.getWidth(), z );
        front.add( new Area( rect ) );
        Area inBox = new Area( p2 );
        front.subtract( inBox );

        // Clipped horizontally from the inner corner at the end angle to the one at the start
        // angle, because x decreases as the angle grows in this half, and vertically from the
        // outer top to just above the lowered hole's centre.
        double x = p2res[0].getX();
        double y = p.getMinY();
        double w = p1res[0].getX() - x;
        double h = (double)p2.getCenterY() - p.getMinY();
        Rectangle2D r = new Rectangle2D.Double( x, y, w, h - 0.1 );
        front.intersect( new Area( r ) );

        // middle part
        Area middle = (Area)upper.clone();
        // The transform starts as identity, so this is a pure downward shift by z.
        AffineTransform t = new AffineTransform();
        t.translate( t.getTranslateX(), t.getTranslateY() + z );
        middle.transform( t );

        // under part
        Area under = new Area( p );
        // The top ellipse plus a depth-high box below its centre line, minus the ellipse lowered
        // by the depth, leaves the outer side band.
        rect = new Rectangle2D.Double( p.getMinX(), p.getCenterY(), p.getWidth() + 1, z );
        under.add( new Area( rect ) );
        rect = p.getBounds2D();
        Ellipse2D ellipse = new Ellipse2D.Double( rect.getX(), rect.getY() + z, rect.getWidth(), rect.getHeight() );
        under.subtract( new Area( ellipse ) );
        // Clipped to the horizontal span of the outer corners, from the end angle to the start
        // angle, and to the height above the lowered hole's centre.
        x = p2res[2].getX();
        y = p.getMinY();
        w = p1res[2].getX() - x;
        h = (double)p2.getCenterY() - p.getMinY();
        under.intersect( new Area( new Rectangle2D.Double( x, y, w, h ) ) );

        g2.setColor( paint.darker() );
        g2.fill( under );

        g2.setColor( paint );
        g2.fill( middle );

        g2.setColor( paint.darker() );
        g2.fill( front );

        // A cut face is filled only on a real section edge; on an edge created by split the
        // neighbouring piece continues the ring, so no face is drawn there. The end-angle polygon
        // pairs with the second divider and the start-angle polygon with the first.
        if( !item.hasSecondDivider() )
        {
            g2.setColor( paint.darker() );
            g2.fill( right );
        }
        if( !item.hasFirstDivider() )
        {
            g2.setColor( paint.darker() );
            g2.fill( left );
        }

        // The top face is filled last so it covers the parts of the other shapes that lie beneath
        // it.
        g2.setColor( paint );
        g2.fill( upper );
        // Undoes the explode translation so the next piece starts from the unshifted origin.
        if( ofp != null )
        {
            g2.translate( -ofp.getX(), -ofp.getY() );
        }
    }

    /**
     * Paints one piece whose angles lie in 180..360, below the centre on screen. It works like
     * drawFrontSection, but the visible side is the outer wall between the top ellipse and the
     * lowered lower-half arc, and the hole band is the near inner wall under the hole's edge. The
     * fill order is hole band, lowered top face, outer wall, cut faces and finally the top face.
     */
    private void drawBackSection( DoughnutItem item, Graphics2D g2, Ellipse2D.Double p, Ellipse2D.Double boi, MyArc2D p1, MyArc2D p2 )
    {
        double angle1 = item.getStartAngle2();
        double angle2 = item.getEndAngle();
        Color paint = item.getColor();
        double explodePercent = getExplodePercent( item.getParent().getKey() );
        Point2D ofp = null;
        if( explodePercent != 0.0D )
        {
            ofp = calculateOffsetPoint( item.getParent().getMidAngle(), explodePercent, p, boi );
            g2.translate( ofp.getX(), ofp.getY() );
        }

        // With front set to false the corners come out as inner, outer, outer lowered, inner
        // lowered.
        Point2D[] p1res = getSectionCorners( angle1, false, p, boi, p2 );
        Point2D[] p2res = getSectionCorners( angle2, false, p, boi, p2 );
        // z is again the depth, measured as the bottom of the lowered outer arc minus the bottom
        // of the top ellipse.
        double z = p1.getMaxY() - p.getMaxY();
        Polygon piPiece = new Polygon();
        piPiece.addPoint( (int)Math.round( p1res[0].getX() ), (int)Math.round( p1res[0].getY() ) );
        piPiece.addPoint( (int)Math.round( p1res[1].getX() ), (int)Math.round( p1res[1].getY() ) );
        piPiece.addPoint( (int)Math.round( p1res[2].getX() ), (int)Math.round( p1res[2].getY() ) );
        piPiece.addPoint( (int)Math.round( p1res[3].getX() ), (int)Math.round( p1res[3].getY() ) );

        Polygon holePiece = new Polygon();
        holePiece.addPoint( (int)Math.round( p2res[0].getX() ), (int)Math.round( p2res[0].getY() ) );
        holePiece.addPoint( (int)Math.round( p2res[1].getX() ), (int)Math.round( p2res[1].getY() ) );
        holePiece.addPoint( (int)Math.round( p2res[2].getX() ), (int)Math.round( p2res[2].getY() ) );
        holePiece.addPoint( (int)Math.round( p2res[3].getX() ), (int)Math.round( p2res[3].getY() ) );

        // upper part
        Arc2D pUpper = new MyArc2D( Arc2D.PIE );
        pUpper.setFrame( p.getBounds2D() );
        pUpper.setAngles( p1res[1], p2res[1] );
        Area upper = new Area( pUpper );
        upper.subtract( new Area( boi ) );

        // under part
        Area under = new Area( p1 );
        // The lowered lower-half arc, closed by its chord, joined with a depth-high box under the
        // top ellipse's centre line and minus the top ellipse, is the visible outer wall.
        Rectangle2D rect = new Rectangle2D.Double( p.getMinX(), p.getCenterY(), p.getWidth() + 1, z );
        under.add( new Area( rect ) );

        under.subtract( new Area( p ) );
        // Clipped horizontally from the outer corner at the start angle to the one at the end
        // angle, because x grows with the angle in this half, and vertically from the centre line
        // to the lowest point of the lowered arc.
        double x = p1res[1].getX();
        double y = p.getCenterY();
        double w = p2res[1].getX() - x;
        double h = (double)p1.getMaxY() - p.getCenterY();
        Rectangle2D r = new Rectangle2D.Double( x, y, w, h );
        under.intersect( new Area( r ) );

        // middle
        Area middle = (Area)upper.clone();
        AffineTransform t = new AffineTransform();
        t.translate( t.getTranslateX(), t.getTranslateY() + z );
        middle.transform( t );

        // front
        rect = boi.getBounds2D();
        // The lowered hole ellipse joined with a depth-high box under the hole's centre, minus the
        // hole itself, forms the band under the hole's edge, which is then clipped to the span of
        // the inner corners.
        Ellipse2D ellipse = new Ellipse2D.Double( rect.getX(), rect.getY() + z, rect.getWidth(), rect.getHeight() );
        x = p1res[0].getX();
        y = p.getCenterY();
        w = p2res[0].getX() - x;
        h = (double)p1.getMaxY() - p.getCenterY();
        Area front = new Area( ellipse );
        rect = new Rectangle2D.Double( boi.getMinX(), boi.getCenterY(), boi.getWidth(), z );
        front.add( new Area( rect ) );
        front.subtract( new Area( boi ) );
        front.intersect( new Area( new Rectangle2D.Double( x, y, w, h ) ) );

        g2.setColor( paint.darker() );
        g2.fill( front );

        g2.setColor( paint );
        g2.fill( middle );

        g2.setColor( paint.darker() );
        g2.fill( under );

        // piPiece comes from the start-angle corners and holePiece from the end-angle corners, so
        // they pair with the first and second dividers respectively.
        if( !item.hasFirstDivider() )
        {
            g2.setColor( paint.darker() );
            g2.fill( piPiece );
        }
        if( !item.hasSecondDivider() )
        {
            g2.setColor( paint.darker() );
            g2.fill( holePiece );
        }

        g2.setColor( paint );
        g2.fill( upper );

        if( ofp != null )
        {
            g2.translate( -ofp.getX(), -ofp.getY() );
        }
    }

    // -- labels
    private void drawLabels( ArrayList items, double totalValue, Graphics2D g2, Ellipse2D.Double p, Ellipse2D.Double boi, MyArc2D p1, Rectangle2D area )
    {
        // The label paint must be a Color because of the cast.
        g2.setColor( (Color)getLabelPaint() );
        if( isShowCenterValue() )
        {
            g2.setFont( getLabelFont().deriveFont( Font.BOLD, 16 ) );
            String label = String.valueOf( totalValue );

            int labelsLength = SwingUtilities.computeStringWidth( g2.getFontMetrics(), label );
            g2.drawString( label, (int)( boi.getCenterX() - (double)( labelsLength / 2.0D ) ), (int)( boi.getCenterY() + (double)( g2.getFontMetrics().getHeight() / 2.0D ) ) );
        }
        // Without a label generator no section labels are drawn. Otherwise the unsplit sections
        // are sorted into a left and a right group, each keyed by section key with the mid angle
        // in degrees as value, and each group is laid out on its own.
        PieSectionLabelGenerator labelGenerator = getLabelGenerator();
        if( labelGenerator == null )
            return;
        g2.setFont( getLabelFont() );
        double maximalLabelsWidth = getMaximumLabelWidth() * area.getWidth();
        double totalLabelsHeight = 0f;
        DefaultKeyedValues leftKeys = new DefaultKeyedValues();
        DefaultKeyedValues rightKeys = new DefaultKeyedValues();
        for( int i = 0; i < items.size(); i++ )
        {
            DoughnutItem item = (DoughnutItem)items.get( i );
            // Left means a mid angle strictly between 90 and 270, which getPointOnShape places
            // left of the centre.
            if( item.isOnLeftSide() )
            {
                leftKeys.addValue( item.getKey(), new java.lang.Double( item.getMidAngle() ) );
            }
            else
            {
                rightKeys.addValue( item.getKey(), new java.lang.Double( item.getMidAngle() ) );
            }
        }

        drawLabelGroup( true, leftKeys, g2, p, p1, area );
        drawLabelGroup( false, rightKeys, g2, p, p1, area );
    }

    /**
     * Builds one PieLabelRecord per section with a non-null label, with its base y at the height
     * of the pie edge at the section's mid angle. JFreeChart's PieLabelDistributor then moves
     * these y values apart within a band around the doughnut. Each text box is drawn beside the
     * left or right edge of the pie, optionally linked to the pie edge.
     */
    private void drawLabelGroup( boolean onLeft, KeyedValues rightKeys, Graphics2D g2, Ellipse2D.Double p, MyArc2D p1, Rectangle2D area )
    {
        PieLabelDistributor distributor = new PieLabelDistributor( rightKeys.getItemCount() );
        for( int i = 0; i < rightKeys.getItemCount(); i++ )
        {
            Comparable key = rightKeys.getKey( i );
            double angle = Math.toRadians( rightKeys.getValue( i ).doubleValue() );
            double labelGap = area.getWidth() * getLabelGap();
            double ar = p.getHeight() / 2.0D;
            String label = getLabelGenerator().generateSectionLabel( getDataset(), rightKeys.getKey( i ) );
            // Labels are generated by section key, so a null label leaves the section out of the
            // distributor and nothing is drawn for it.
            if( label != null )
            {
                TextBlock block = TextUtilities.createTextBlock( label, getLabelFont(), getLabelPaint(), (float)( getMaximumLabelWidth() * area.getWidth() ), new G2TextMeasurer( g2 ) );
                TextBox tb = new TextBox( block );
                tb.setBackgroundPaint( getLabelBackgroundPaint() );
                tb.setOutlinePaint( getLabelOutlinePaint() );
                tb.setOutlineStroke( getLabelOutlineStroke() );
                tb.setShadowPaint( getLabelShadowPaint() );
                // Base y is where the top ellipse's edge lies at this angle: the centre for 0
                // degrees and the top for 90.
                double y = p.getCenterY() - ar * Math.sin( angle );
                double h = tb.getHeight( g2 );
                double labelXFactor;
                if( onLeft )
                {
                    labelXFactor = -Math.cos( angle );
                }
                else
                {
                    labelXFactor = +Math.cos( angle );
                }
                // The gap grows the more sideways the section points: labelGap / 2 * (1 + factor),
                // where the factor is cos for the right group and -cos for the left, and is
                // non-negative within each group's half. Example: labelGap 20 gives 20 for a right
                // label at 0 degrees and 15 at 60 degrees.
                double x = labelGap / 2.0D + labelGap / 2 * labelXFactor;
                double w = 0.0D;
                // The arguments follow JFreeChart's PieLabelRecord(key, angle, baseY, label,
                // labelHeight, gap, linkPercent), so x is the gap and w the link percent.
                PieLabelRecord ir = new PieLabelRecord( key, angle, y, tb, h, x, w );
                distributor.addPieLabelRecord( ir );
            }
        }
        // Labels may spread from the pie top to the bottom of the lowered outer arc, each end
        // widened by half the interior gap of the area height.
        double minY = p.getMinY() - area.getHeight() * getInteriorGap() / 2.0D;
        double maxY = p1.getMaxY() + area.getHeight() * getInteriorGap() / 2.0D;
        double totalLabelsHeight = maxY - minY;
        distributor.distributeLabels( minY, totalLabelsHeight );
        for( int i = 0; i < distributor.getItemCount(); i++ )
        {
            PieLabelRecord record = distributor.getPieLabelRecord( i );
            double targetX = onLeft ? p.getMinX() : p.getMaxX();
            // The anchor sits the record's gap outside the pie's left or right edge, at the y the
            // distributor allocated.
            double anchorX = ( targetX ) + ( onLeft ? -record.getGap() : record.getGap() );
            double anchorY = record.getAllocatedY();
            if( getLabelLinksVisible() )
            {
                double alpha = record.getAngle();
                double pieHeight = p.getHeight();
                double pieWidth = p.getWidth();
                double pieX = p.getCenterX();
                double pieY = p.getCenterY();
                // The link starts at the pie edge at the section angle, runs horizontally to the
                // pie's side and then diagonally to the label anchor.
                double edgePieX = pieX + Math.cos( alpha ) * pieWidth / 2.0D;
                double edgePieY = pieY - Math.sin( alpha ) * pieHeight / 2.0D;
                g2.setPaint( getLabelLinkPaint() );
                g2.setStroke( getLabelLinkStroke() );
                g2.draw( new Line2D.Double( targetX, edgePieY, edgePieX, edgePieY ) );
                g2.draw( new Line2D.Double( targetX, edgePieY, anchorX, anchorY ) );
            }
            TextBox textBox = record.getLabel();
            // Left labels are anchored at their right edge and right labels at their left, so the
            // text extends away from the pie.
            textBox.draw( g2, (float)anchorX, (float)anchorY, onLeft ? RectangleAnchor.RIGHT : RectangleAnchor.LEFT );
        }
    }

    /**
     * Returns the point on the ellipse inscribed in s's bounds at alpha degrees, measured
     * counterclockwise from the right, with y flipped for screen coordinates. Example: bounds 240
     * x 144 centred on the origin and alpha 90 give (0, -72).
     */
    private static Point2D getPointOnShape( RectangularShape s, double alpha )
    {
        Rectangle2D r = s.getBounds2D();
        alpha = Math.toRadians( alpha );
        double x = r.getCenterX() + Math.cos( alpha ) * 0.5D * r.getWidth();
        double y = r.getCenterY() - Math.sin( alpha ) * 0.5D * r.getHeight();
        return new Point2D.Double( x, y );
    }

    /**
     * Intersects the ellipse with the ray from the origin through point, so the ellipse must be
     * centred at the origin, as the ones from drawPie are. The angle is taken from |y|, x = a /
     * sqrt(1 + a² tan² / b²) solves x²/a² + (x tan)²/b² = 1, and the signs of the input are then
     * applied. Example: hole 168 x 100 and outer point (84.85, -50.91) give tan 0.6, x ≈ 59.2 and
     * y ≈ -35.5.
     */
    private static Point2D projectToEllipse( Ellipse2D.Double ellipse, Point2D point )
    {
        double x = point.getX();
        double y = point.getY();
        double absy = Math.abs( y );
        double angle = Math.toDegrees( Math.atan2( absy, x ) );
        double a = ellipse.getWidth() / 2;
        double b = ellipse.getHeight() / 2;
        if( angle == 90 )
        {
            return new Point2D.Double( 0, -b );
        }
        if( angle == -90 )
        {
            return new Point2D.Double( 0, b );
        }
        double tanAngle = Math.tan( Math.toRadians( angle ) );
        x = a / Math.sqrt( 1 + a * a * ( tanAngle * tanAngle ) / ( b * b ) );
        y = x * tanAngle;
        if( point.getX() < 0 )
        {
            x = -x;
        }
        y = Math.abs( y );
        if( point.getY() < 0 )
        {
            y = -y;
        }
        return new Point2D.Double( x, y );
    }

    /**
     * Returns the four corners of the cut face at one angle: the outer ellipse point, its radial
     * projection onto the hole, and both of these lowered by z. Callers index the result by
     * position: with front set, the inner corner is at 1 and the outer at 2; otherwise inner is at
     * 0 and outer at 1.
     */
    private Point2D[] getSectionCorners( double angle, boolean front, Ellipse2D.Double p, Ellipse2D.Double boi, MyArc2D p1 )
    {
        Point2D[] res = new Point2D.Double[4];
        // point on the outer ellipse and its projection on the inner ellipse
        Point2D outer = getPointOnShape( p, angle );
        Point2D inner = projectToEllipse( boi, outer );

        // z is the depth, taken from the lowered hole arc passed in as p1.
        double z = p1.getMinY() - boi.getMinY();
        if( front )
        {
            res[0] = new Point2D.Double( inner.getX(), inner.getY() + z );
            res[1] = inner;
            res[2] = outer;
            res[3] = new Point2D.Double( outer.getX(), outer.getY() + z );
        }
        else
        {
            res[0] = inner;
            res[1] = outer;
            res[2] = new Point2D.Double( outer.getX(), outer.getY() + z );
            res[3] = new Point2D.Double( inner.getX(), inner.getY() + z );
        }
        return res;
    }

    /** An arc whose angles can be set from points on its ellipse. */
    static final class MyArc2D extends Arc2D.Double
    {
        MyArc2D( int type )
        {
            super( type );
        }

        MyArc2D( Rectangle2D ellipseBounds, double startAngle, double arcExtent, int type )
        {
            super( ellipseBounds, startAngle, arcExtent, type );
        }

        /**
         * Sets the start angle of the arc by giving a point on the parent ellipse.
         * 
         * @param p A point on the parent ellipse. Only x and y are used.
         */
        public final void setAngleStart( Point2D p )
        {
            double pX = p.getX();
            double pY = p.getY();
            double w = getWidth();
            double h = getHeight();
            double x0 = getCenterX();
            double y0 = getCenterY();
            // Scaling each offset by the opposite dimension turns a point (cx + a cos t, cy - b
            // sin t) into a vector at angle t, the frame-relative angle Arc2D uses; the y offset
            // is taken downwards here, so the result is negated.
            double x = h * ( pX - x0 );
            double y = w * ( pY - y0 );
            double angleStart = Math.atan2( y, x );
            setAngleStart( -Math.toDegrees( angleStart ) );
        }

        /**
         * Sets the start and extent angles of the arc by giving 2 points on the parent ellipse and the extent angle is
         * calculated automatically.
         * 
         * @param pX Point 1 x.
         * @param pY Point 1 y.
         * @param qX Point 2 x.
         * @param qY Point 2 y.
         */
        public final void setAngles( double pX, double pY, double qX, double qY )
        {
            double x0 = getCenterX();
            double y0 = getCenterY();
            double w = getWidth();
            double h = getHeight();
            // The same scaling as in setAngleStart, but with y measured upwards, so no negation is
            // needed.
            double y = w * ( y0 - pY );
            double x = h * ( pX - x0 );
            double angleStart = Math.atan2( y, x );

            y = w * ( y0 - qY );
            x = h * ( qX - x0 );
            double angleEnd = Math.atan2( y, x );
            double angleExtent = angleEnd - angleStart;

            // The extent is kept in (0, 360] degrees, always counterclockwise from p to q, and
            // equal points give a full circle. Example: start 350 and end 10 give -340 + 360 = 20.
            if( angleExtent <= 0 )
                angleExtent = 2 * Math.PI + angleExtent;

            setAngleStart( Math.toDegrees( angleStart ) );
            setAngleExtent( Math.toDegrees( angleExtent ) );
        }
    }

    /**
     * A class that holds all info about a pie section. Allows to split sector.
     */
    static final class DoughnutItem implements Comparable
    {
        /** The start angle. */
        private double startAngle;

        /** The end angle. */
        private double endAngle;

        /** The color. */
        private Color color;
        /** the key **/
        private Comparable key;

        /** The section this part was split from. */
        private DoughnutItem parent;

        /** 0 = not split, 1 = front part, 2 = back part. */
        private int sectionType = 0;

        /** 0 = none, 1 = first, 2 = second, 3 = both dividers. */
        private int dividerState = 0;

        /**
         * Constructs a new PieItem for an arc that contains no divider.
         * 
         * @param startAngle the start angle.
         * @param endAngle the end angle.
         * @param color the item color.
         */
        DoughnutItem( double startAngle, double endAngle, Color color )
        {
            this( startAngle, endAngle, color, 0, null );
        }

        /**
         * Constructs a new PieItem for a part of a section.
         * 
         * @param from the start angle.
         * @param to the endAngle angle.
         * @param color the item/section color.
         * @param divider the section type, it must be a value between [0, 2].
         * @param parent the section this part belongs to.
         */
        private DoughnutItem( double from, double to, Color color, int divider, DoughnutItem parent )
        {
            // from must be at least 0, to at most 720 and above from, which lets a section wrap
            // past 360.
            if( from < 0.0D || to > 2 * 360 || to <= from )
            {
                throw new IllegalArgumentException( "not meet requirements: 0.0 <= from < to <= 360.0 !" );
            }
            if( divider < 0 || divider > 2 )
            {
                throw new IllegalArgumentException( "illegal state " + divider + " !" );
            }
            // normalize angles
            if( from >= 360.0D )
            {
                from -= 360.0D;
                to -= 360.0D;
            }
            startAngle = from;
            endAngle = to;
            this.color = color;
            sectionType = divider;
            this.parent = parent;
        }

        /**
         * get start angle of section
         *
         * @return start angle
         */
        public final double getStartAngle2()
        {
            return startAngle;
        }

        /**
         * get end angle of section
         *
         * @return end angle
         */
        public final double getEndAngle()
        {
            return endAngle;
        }

        /**
         * get color of section
         *
         * @return color
         */
        public final Color getColor()
        {
            return color;
        }

        /**
         * @return a value indicating if this item is in front or not.
         */
        public final boolean isInFront()
        {
            // True only for pieces that split creates in 0..180; unsplit sections have type 0 and
            // are not in front.
            if( sectionType == 1 )
                return true;
            else
                return false;
        }

        /**
         * Sets the key of the section.
         *
         * @param key the key
         */
        public final void setKey( Comparable key )
        {
            this.key = key;
        }

        /**
         * Returns the key of the section.
         *
         * @return key
         */
        public final Comparable getKey()
        {
            return key;
        }

        /**
         * @return The mid angle of the section.
         */
        public final double getMidAngle()
        {
            // Example: 300..420 averages to 360 and is returned as 0.
            double midAngle = ( getEndAngle() + getStartAngle2() ) / 2D;
            if( midAngle >= 360.0 )
            {
                return ( midAngle - 360.0 );
            }
            return midAngle;
        }

        /**
         * @return a value indicating if the mid angle of this section is between 90 and 270.
         */
        public final boolean isOnLeftSide()
        {
            double midAngle = getMidAngle();
            if( 90 < midAngle && midAngle < 270 )
            {
                return true;
            }
            return false;
        }

        /**
         * @return the parent set the sector.
         */
        public final DoughnutItem getParent()
        {
            return parent;
        }

        /**
         * Adds a divider to this PieItem.
         * 
         * @param divide 0 = none, 1 = first, 2 = second, 3 = both dividers
         */
        private void addDivider( int divide )
        {
            if( divide < 0 || divide > 3 )
            {
                throw new IllegalArgumentException( "illegal divider " + divide + " !" );
            }

            if( dividerState == 3 )
                return;

            // Setting 1 on top of 2, or 2 on top of 1, gives 3; a state of 3 never changes; any
            // other value replaces the state, so 0 clears a single divider.
            if( divide == 1 && dividerState == 2 )
                dividerState = 3;
            else if( divide == 2 && dividerState == 1 )
                dividerState = 3;
            else
                dividerState = divide;
        }

        /**
         * @return true if the section has the first divider
         */
        public final boolean hasFirstDivider()
        {
            if( dividerState == 1 || dividerState == 3 )
                return true;
            else
                return false;
        }

        /**
         * @return true if the section has the second divider
         */
        public final boolean hasSecondDivider()
        {
            if( dividerState == 2 || dividerState == 3 )
                return true;
            else
                return false;
        }

        /**
         * Compares the drawing order of two sections.
         *
         * @param o The object to be compared.
         * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater
         *         than the specified object.
         */
        public final int compareTo( Object o )
        {
            // For pieces in 0..180, the piece covering 90 sorts first and the rest by distance
            // from 90, nearest first. For the other half, the piece covering 270 sorts last and
            // the rest by distance from the nearer of 180 and 360, nearest first. Only this
            // object's half is checked, which works because drawDoughnut sorts each half
            // separately. Example in 0..180: 10..40 has distance 50 and 100..150 has 10, so
            // 100..150 is drawn first.
            int res = 0;
            DoughnutItem iOther = (DoughnutItem)o;
            double P = 0.0;
            double Q = 0.0;

            if( isInFront() )
            {
                if( startAngle <= 90.0 && endAngle >= 90.0 )
                {
                    return -1;
                }
                else if( iOther.getStartAngle2() <= 90.0 && iOther.getEndAngle() >= 90.0 )
                {
                    return 1;
                }
                else
                {
                    P = 0.0;
                    if( endAngle < 90.0 )
                        P = 90 - endAngle;
                    else
                        P = startAngle - 90;
                    Q = 0.0;
                    if( iOther.getEndAngle() < 90.0 )
                        Q = 90 - iOther.getEndAngle();
                    else
                        Q = iOther.getStartAngle2() - 90;
                }
            }
            else
            // in back
            {
                if( startAngle <= 270 && endAngle >= 270 )
                {
                    return 1;
                }
                else if( iOther.getStartAngle2() <= 270 && iOther.getEndAngle() >= 270 )
                {
                    return -1;
                }
                else
                {
                    P = 0.0;
                    if( endAngle < 270 )
                        P = startAngle - 180;
                    else
                        P = 360 - endAngle;
                    Q = 0.0;
                    if( iOther.getEndAngle() < 270 )
                        Q = iOther.getStartAngle2() - 180;
                    else
                        Q = 360 - iOther.getEndAngle();
                }
            }
            res = java.lang.Double.compare( P, Q );
            return res;
        }

        /**
         * Split current section based on divide line.
         *
         * @param section Needed to split.
         * @return ArrayList Collections that hold the split section, all has divider attached.
         */
        public static ArrayList split( DoughnutItem section )
        {
            /* Cases:
             * start <180:
             *  end <=180, no split: 1 part
             *  end > 180 <=360, split line 180: 2 parts
             *  end > 360, split line 180 & 360: 3 parts
             * start >= 180:
             *  end <=360, no split: 1 part
             *  end > 360 <=540, split line 360: 2 parts
             *  end > 540, split line 360 & 540: 3 parts
             */
            ArrayList res = new ArrayList( 1 );

            // Pieces in 0..180 get type 1 and the rest type 2, and every piece keeps the original
            // section as parent. Example: 150..400 becomes 150..180, 180..360 and 0..40, while
            // 200..250 stays whole as one lower piece with no divider.
            Color paint = section.getColor();
            double point = 180.0;
            double from = section.getStartAngle2();
            double to = section.getEndAngle();

            if( from < 180 )
            {
                if( to <= point )
                {
                    DoughnutItem part = new DoughnutItem( from, to, paint, 1, section );
                    res.add( part );
                }
                else
                {
                    DoughnutItem front = new DoughnutItem( from, point, paint, 1, section );
                    // Each edge lying on a split line gets a divider: 2 marks the end edge, 1 the
                    // start edge and 3 both edges.
                    front.addDivider( 2 );
                    res.add( front );

                    if( to <= 2 * point )
                    {
                        DoughnutItem back = new DoughnutItem( point, to, paint, 2, section );
                        back.addDivider( 1 );
                        res.add( back );
                    }
                    else
                    {
                        DoughnutItem back = new DoughnutItem( point, 360, paint, 2, section );
                        back.addDivider( 3 );
                        DoughnutItem front2 = new DoughnutItem( 0, to - 360, paint, 1, section );
                        front2.addDivider( 1 );
                        res.add( back );
                        res.add( front2 );
                    }
                }
            }
            else
            {
                if( to <= 2 * point )
                {
                    DoughnutItem back = new DoughnutItem( from, to, paint, 2, section );
                    res.add( back );
                }
                else
                {
                    DoughnutItem back = new DoughnutItem( from, 2 * point, paint, 2, section );
                    back.addDivider( 2 );
                    res.add( back );

                    if( to <= 3 * point )
                    {
                        DoughnutItem front = new DoughnutItem( 0, to - 2 * point, paint, 1, section );
                        front.addDivider( 1 );
                        res.add( front );
                    }
                    else
                    {
                        DoughnutItem front = new DoughnutItem( 0, point, paint, 1, section );
                        front.addDivider( 3 );
                        DoughnutItem back2 = new DoughnutItem( point, to - 2 * point, paint, 2, section );
                        back2.addDivider( 1 );
                        res.add( front );
                        res.add( back2 );
                    }
                }
            }
            return res;
        }

    }
}
