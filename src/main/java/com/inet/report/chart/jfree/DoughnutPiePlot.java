/*
 * Renders a pie dataset as a tilted 3D ring whose faces are painted through a replaceable
 * StandardDoughnutPainter. drawPie sizes the top and bottom ellipses and moves the graphics origin
 * to the ring centre. drawSections turns the values into Section2 angle ranges, cuts them at 180
 * and 360 degrees, and sorts each half so pieces nearer the viewer are painted later and overlap
 * those behind. Upper pieces go through drawSection and lower ones through drawSectionReversed,
 * then labels are placed beside the ring with a PieLabelDistributor. The geometry helpers all
 * assume the origin-centred coordinates that drawPie sets up and restores.
 */
package com.inet.report.chart.jfree;

import com.inet.jfree.chart.plot.InetPiePlot;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PlotRenderingInfo;
import com.inet.jfree.chart.plot.StandardDoughnutPainter;
import com.inet.jfree.chart.renderer.category.Face;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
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
 * Shows a 3D pie chart on a {@link Graphics2D} device.
 */
public class DoughnutPiePlot extends InetPiePlot {

    /**
     * Default painter; every face of every section is filled through it in paintFace, and
     * setPainter refuses null, so one is always present.
     */
    private StandardDoughnutPainter painter = new StandardDoughnutPainter();

    /**
     * Creates a new plot for the specified dataset.
     * 
     * @param dataset
     *            the dataset
     */
    public DoughnutPiePlot( PieDataset dataset ) {
        super( dataset );
    }

    /**
     * A section of the pie between a start and an end angle, possibly a part
     * of a section that was split at the half circle.
     */
    static class Section2 implements Comparable {

        /**
         * Angles are in degrees, counterclockwise from three o'clock as in Arc2D; the constructor
         * keeps the start in [0, 360), while the end may pass 360 for a section that wraps, up to
         * 720.
         */
        private double startAngle;

        private double endAngle;

        private Comparable key;

        /**
         * The unsplit section this piece was cut from; it is set on every piece made by
         * splitAtHalfCircle and null otherwise. The draw methods use it for the explode direction
         * and the top face's reference points, so all pieces of one data item move and are painted
         * as one.
         */
        private Section2 parent;

        /** 0=not split, 1=first half (0..180), 2=second half (180..360). */
        private int state = 0;

        /** bit mask: 1 start divider, 2 end divider. */
        private int divider = 0;

        /**
         * Creates an unsplit section (state 0, no parent), as buildSections does for each positive
         * data value.
         */
        Section2( double startAngle, double endAngle, Comparable key ) {
            this( startAngle, endAngle, 0, null, key );
        }

        Section2( double startAngle, double endAngle, int state, Section2 parent, Comparable key ) {
            // Rejects a negative start, an end above 720 and an empty or reversed range; a
            // full-turn section such as 90..450 is accepted.
            if( startAngle < 0.0 || endAngle > 720.0 || endAngle <= startAngle ) {
                throw new IllegalArgumentException( "not meet requirements: 0.0 <= from < to <= 360.0 !" );
            }
            if( state < 0 || state > 2 ) {
                throw new IllegalArgumentException( "illegal state " + state + " !" );
            }
            if( key == null ) {
                throw new IllegalArgumentException( "The item key is null" );
            }
            // Folds a start of 360 or more back by one turn, keeping the span: 400..450 becomes
            // 40..90, so the split and sort code only sees starts below 360.
            if( startAngle >= 360.0 ) {
                startAngle -= 360.0;
                endAngle -= 360.0;
            }
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            this.state = state;
            this.parent = parent;
            this.key = key;
        }

        public double getStartAngle2() {
            return this.startAngle;
        }

        public double getEndAngle() {
            return this.endAngle;
        }

        public boolean isFirstHalf() {
            return state == 1;
        }

        public Comparable getKey() {
            return this.key;
        }

        /**
         * Averages the two angles and wraps once below 360; for 300..420 the average 360 becomes
         * 0, so a section spanning three o'clock still reports a middle on the right.
         */
        public double getMidAngle() {
            double middle = ( getEndAngle() + getStartAngle2() ) / 2;
            if( middle >= 360 ) {
                middle = middle - 360;
            }
            return middle;
        }

        public boolean isRight() {
            return !isLeft();
        }

        /**
         * Left means the middle lies strictly between 90 and 270; a middle of exactly 90 or 270
         * counts as right. drawLabels uses this to pick the label side, and the draw methods use
         * it to order the two cut faces.
         */
        public boolean isLeft() {
            double middle = getMidAngle();
            return 90.0 < middle && middle < 270.0;
        }

        public Section2 getParent() {
            return this.parent;
        }

        /**
         * Accepts 0 to 3 as a bit mask. Adding the other single bit completes the mask to 3, and
         * once 3 is reached later calls change nothing; any other value replaces the current one,
         * so adding 0 clears a single divider. Dividers mark edges made by splitAtHalfCircle,
         * where no cut face or edge line is drawn.
         */
        public void addDivider( int divider ) {
            if( divider < 0 || divider > 3 ) {
                throw new IllegalArgumentException( "illegal divider " + divider + " !" );
            }

            if( this.divider == 3 ) {
                return;
            }
            if( divider == 1 && this.divider == 2 ) {
                // Start to end
                this.divider = 3;
            } else if( divider == 2 && this.divider == 1 ) {
                // end to start
                this.divider = 3;
            } else {
                this.divider = divider;
            }

        }

        public boolean hasStartDivider() {
            return divider == 1 || divider == 3;
        }

        public boolean hasEndDivider() {
            return divider == 2 || divider == 3;
        }

        @Override
        public int compareTo( Object o ) {
            Section2 other = (Section2)o;

            double start;
            double end;

            // Upper-half key: the distance of the nearer edge from 90 degrees, the back of the
            // ring. A piece containing 90 gets a negative key, e.g. 60..120 gives 60 - 90 = -30,
            // so it sorts first and pieces towards 0 or 180 are painted over it. Only this
            // section's state is checked, which holds because drawSections compares pieces of one
            // half only.
            if( isFirstHalf() ) {
                if( endAngle <= 90 ) {
                    end = 90 - endAngle;
                } else {
                    end = startAngle - 90;
                }
                if( other.getEndAngle() <= 90 ) {
                    start = 90 - other.getEndAngle();
                } else {
                    start = other.getStartAngle2() - 90;
                }
            } else {
                // Lower-half key: how far the piece reaches from the horizon at 180 or 360 towards
                // the front point at 270, the larger of two edge distances. For 200..250 the key
                // is 20, for 300..350 it is 10, and for 250..300 it is max(60, 70) = 70, so the
                // piece holding 270 sorts last and is painted in front.
                if( endAngle <= 270 ) {
                    end = startAngle - 180;
                } else {
                    end = 360 - endAngle;
                }
                if( startAngle <= 270 ) {
                    end = Math.max( end, startAngle - 180 );
                } else {
                    end = Math.max( end, 360 - endAngle );
                }
                if( other.getEndAngle() <= 270 ) {
                    start = other.getStartAngle2() - 180;
                } else {
                    start = 360 - other.getEndAngle();
                }
                if( other.startAngle <= 270 ) {
                    start = Math.max( start, other.startAngle - 180 );
                } else {
                    start = Math.max( start, 360 - other.endAngle );
                }

            }
            // Ascending by key, so smaller keys are drawn first and the piece nearest the viewer
            // ends up on top.
            return Double.compare( end, start );
        }

        /**
         * Cuts a section into one to three pieces lying in 0..180 (state 1) or 180..360 (state 2),
         * each keeping the original as parent. Edges made by the cut get dividers: 1 on a piece's
         * start, 2 on its end, 3 on both.
         */
        public static ArrayList<Section2> splitAtHalfCircle( Section2 section ) {
            ArrayList<Section2> sections = new ArrayList<Section2>( 1 );
            Comparable key = section.getKey();
            double start = section.getStartAngle2();
            double end = section.getEndAngle();
            if( start < 180 ) {
                if( end <= 180 ) {
                    sections.add( new Section2( start, end, 1, section, key ) );
                } else {
                    // Starts in the upper half and crosses 180: 150..250 becomes 150..180 with an
                    // end divider and 180..250 with a start divider.
                    Section2 section1 = new Section2( start, 180, 1, section, key );
                    section1.addDivider( 2 );
                    sections.add( section1 );
                    if( end <= 360 ) {
                        Section2 section2 = new Section2( 180, end, 2, section, key );
                        section2.addDivider( 1 );
                        sections.add( section2 );
                    } else {
                        // Wraps past 360 as well: 150..400 gives 150..180, the whole lower half
                        // 180..360 with dividers on both edges, and 0..40 with a start divider.
                        Section2 section3 = new Section2( 180, 360, 2, section, key );
                        section3.addDivider( 3 );
                        Section2 section4 = new Section2( 0, end - 360, 1, section, key );
                        section4.addDivider( 1 );
                        sections.add( section3 );
                        sections.add( section4 );
                    }
                }
            } else {
                // Starts in the lower half; a piece ending by 360 stays whole, otherwise the part
                // beyond 360 is moved back one turn, e.g. 300..400 gives 300..360 and 0..40.
                if( end <= 360 ) {
                    sections.add( new Section2( start, end, 2, section, key ) );
                } else {
                    Section2 section1 = new Section2( start, 360, 2, section, key );
                    section1.addDivider( 2 );
                    sections.add( section1 );
                    if( end <= 540 ) {
                        Section2 section2 = new Section2( 0, end - 360, 1, section, key );
                        section2.addDivider( 1 );
                        sections.add( section2 );
                    } else {
                        // Reaches past 540, beyond the next 180: 300..600 gives 300..360, the
                        // whole upper half 0..180 with both dividers, and 180..240.
                        Section2 section3 = new Section2( 0, 180, 1, section, key );
                        section3.addDivider( 3 );
                        Section2 section4 = new Section2( 180, end - 360, 2, section, key );
                        section4.addDivider( 1 );
                        sections.add( section3 );
                        sections.add( section4 );
                    }

                }
            }
            return sections;
        }

    }

    /**
     * Converts the positive values into consecutive sections laid out clockwise (decreasing angle)
     * from the plot's start angle, each spanning its share of 360 degrees. Null, zero and negative
     * values produce no section. The running percentage in sum makes each section start where the
     * previous one ended.
     */
    private ArrayList<Section2> buildSections( PieDataset dataset, double total ) {
        int keyCount = dataset.getItemCount();
        ArrayList<Section2> sections = new ArrayList<Section2>( keyCount );
        // Brings the start angle into [0, 360), so that no section starts below 0 and 360 plus the
        // start stays under the 720 limit of Section2.
        double startAngle = ( ( getStartAngle() % 360 ) + 360 ) % 360;
        double sum = 0D;
        for( int i = 0; i < keyCount; i++ ) {
            Number potentiallyNegativeValue = dataset.getValue( i );
            // A null value becomes -1, so the check below skips it like a negative one.
            double currentValue = - 1;
            if( potentiallyNegativeValue != null ) {
                currentValue = potentiallyNegativeValue.doubleValue();
            }
            // negative or zero values are ignored
            if( currentValue <= 0 ) {
                continue;
            }
            double percentage;
            // The last item takes the remaining percentage, so rounding in the earlier divisions
            // cannot leave a gap or overlap at the closing edge; this applies only when the last
            // item is itself positive.
            if( i == keyCount - 1 ) {
                percentage = 100.0 - sum;
            } else {
                percentage = currentValue * 100 / total;
            }
            // With a start of 90 and values 25 and 75, the first section is 360..450 (folded to
            // 0..90 by Section2), and the second, taking the remaining 75 percent, is 90..360.
            double currentAngle = 360 - ( sum + percentage ) * 3.6;
            double nextAngle = 360 - sum * 3.6;
            currentAngle += startAngle;
            nextAngle += startAngle;
            Comparable key = dataset.getKey( i );
            Section2 section = new Section2( currentAngle, nextAngle, key );
            // Called with autoPopulate true for its side effect of resolving a paint for each key
            // in dataset order; the return value is not used here.
            lookupSectionPaint( key, true );
            sections.add( section );
            sum += percentage;
        }

        return sections;
    }

    /**
     * Offset for an exploded section: the ring's thickness on the top face (inner top minus outer
     * top) times explodePercent, along midAngle. A thickness of 25 at 0.4 gives 10 pixels, which
     * at 0 degrees is (10, 0).
     */
    private Point2D explodeOffset( double midAngle, double explodePercent, Ellipse2D o, Ellipse2D i ) {
        double explodeSize = ( i.getMinY() - o.getMinY() ) * explodePercent;
        double dcalcX = explodeSize * Math.cos( Math.toRadians( midAngle ) );
        double dcalcY = explodeSize * Math.sin( Math.toRadians( midAngle ) );
        // Y is negated because angles grow counterclockwise while the Java2D y axis points down,
        // so 90 degrees moves the section up.
        return new Point2D.Double( dcalcX, - dcalcY );
    }

    /**
     * Rounds an odd value up to the next even one (7 to 8; 8 stays 8). drawPie evens its sizes so
     * halving them with integer division is exact and the ellipses sit centred on the origin,
     * which projectOntoEllipse relies on.
     */
    private int makeEven( int x ) {
        return x + ( x & 1 );
    }

    /**
     * Returns percentToCalculate percent of x, e.g. percentOf(276, 60) = 165.6, which drawPie
     * truncates to 165.
     */
    private double percentOf( double x, double percentToCalculate ) {
        return x * percentToCalculate / 100D;
    }

    /**
     * Must the center text be displayed.
     * 
     * @return <code>false</code>
     */
    public boolean isCenterLabelVisible() {
        return false;
    }

    /**
     * Draws the plot.
     * 
     * @param g2
     *            the graphics device.
     * @param area
     *            the plot area (in Java2D space).
     * @param info
     *            collects chart drawing information (<code>null</code>
     *            permitted).
     */
    protected void drawPie( Graphics2D g2, Rectangle2D area, PlotRenderingInfo info ) {

        int pieW;
        int pieH;
        double pieLabelOuterWdt;
        // Below 50 pixels in either direction nothing is drawn and the graphics state is left
        // untouched.
        if( Math.min( area.getWidth(), area.getHeight() ) < 50 ) {
            return;
        }
        // estimate the amount of space needed for labels...
        pieLabelOuterWdt = 0;
        if( this.getLabelGenerator() != null ) {
            // Label gap, maximum label width and link margin are fractions of the plot width, so
            // their sum is taken from the width fraction the pie may use.
            pieLabelOuterWdt = this.getLabelGap() + this.getMaximumLabelWidth() + this.getLabelLinkMargin();
        }
        pieW = (int)( ( area.getWidth() ) * ( 1 - this.getInteriorGap() - pieLabelOuterWdt ) );
        pieH = (int)( ( area.getHeight() ) * ( 1 - this.getInteriorGap() ) );

        double maxDepth = 0.65;
        int cX = (int)area.getCenterX();
        int cY = (int)area.getCenterY();

        int diameterX = pieW;
        // Limits diameterX so that 0.65 of it fits in pieH. Example: a 400x200 area with interior
        // gap 0.1 and no labels gives pieW 360 and pieH 180; 360 * 0.65 = 234 exceeds 180, so
        // diameterX becomes (int)(180 / 0.65) = 276.
        if( pieH < diameterX * maxDepth ) {
            diameterX = (int)( pieH / maxDepth );
        }
        // Continuing the example: o is 276 wide and OuterDiameterX = 165 tall, the hole is
        // OuterDiameterFrontX = 193 wide and InnerDiameterX = (int)115.5 = 115 tall, and depthY,
        // the ring's drop, is 34 percent of 165 - 115, which is 17. After makeEven these are 166,
        // 194, 116 and 18.
        int OuterDiameterX = (int)percentOf( diameterX, 60 );
        int OuterDiameterFrontX = (int)percentOf( diameterX, 70 );
        int InnerDiameterX = (int)percentOf( OuterDiameterX, 70 );
        int depthY = (int)percentOf( OuterDiameterX - InnerDiameterX, 34 );
        OuterDiameterX = makeEven( OuterDiameterX );
        OuterDiameterFrontX = makeEven( OuterDiameterFrontX );
        InnerDiameterX = makeEven( InnerDiameterX );
        depthY = makeEven( depthY );
        cX = makeEven( cX );
        cY = makeEven( cY );
        diameterX = makeEven( diameterX );
        // Moves the origin to the even-rounded centre, raised by half the depth so the top
        // ellipses and their lowered copy sit centred in the area; every shape below is built
        // around (0, 0).
        g2.translate( cX, cY - depthY / 2 );
        Rectangle2D rectangle = area.getBounds2D();
        // The caller's area is reframed into the translated coordinates, same size with its centre
        // at y = depthY / 2, near where the old centre now lies, for the label layout; it is
        // restored from the saved bounds at the end.
        area.setFrame( - rectangle.getWidth() / 2.0D, ( - rectangle.getHeight() + depthY ) / 2.0D, rectangle
                .getWidth(), rectangle.getHeight() );

        // Top face: o, diameterX by OuterDiameterX, is the outer rim and i, OuterDiameterFrontX by
        // InnerDiameterX, the hole, both centred on the origin.
        Ellipse2D.Double o = new Ellipse2D.Double( - diameterX / 2, - OuterDiameterX / 2, diameterX, OuterDiameterX );
        Ellipse2D.Double i = new Ellipse2D.Double( - OuterDiameterFrontX / 2, - InnerDiameterX / 2, OuterDiameterFrontX,
                InnerDiameterX );
        // Frames of the same two ellipses moved down by depthY, the bottom of the ring.
        final Rectangle2D.Double minorOuter = new Rectangle2D.Double( - diameterX / 2, - OuterDiameterX / 2 + depthY,
                diameterX, OuterDiameterX );
        final Rectangle2D.Double minorInner = new Rectangle2D.Double( - OuterDiameterFrontX / 2, - InnerDiameterX / 2
                + depthY, OuterDiameterFrontX, InnerDiameterX );

        // Open arcs on the lowered frames: outerSlice is the lower half (180..360) of the bottom
        // outer ellipse, the front rim, and innerSlice the upper half (0..180) of the bottom hole
        // ellipse, seen through the hole. The draw methods read the depth from these frames, so
        // their offset has to stay equal to depthY.
        Arc2D outerSlice = new Arc2D.Double( minorOuter, 180.0, 180.0, 0 );
        Arc2D innerSlice = new Arc2D.Double( minorInner, 0, 180.0, 0 );

        drawSections( g2, o, i, outerSlice, innerSlice, area );

        // Undoes the translation exactly, since the same even values are subtracted.
        g2.translate( -cX, -cY + depthY / 2 );
        area.setFrame( rectangle );
    }

    /**
     * Iterates one after the other through the different Sections. Only
     * sections with a positive value are drawn.
     * 
     * @param g2
     *            the graphics device
     * @param o
     *            outer ellipse
     * @param i
     *            inner ellipse
     * @param minorOuter
     *            outer slice
     * @param minorInner
     *            inner slice
     * @param plotArea
     *            the plot area
     */
    protected void drawSections( Graphics2D g2, Ellipse2D.Double o, Ellipse2D.Double i, Arc2D minorOuter,
            Arc2D minorInner, Rectangle2D plotArea ) {
        List<Section2> firstHalfSections = new ArrayList<Section2>( 5 );
        List<Section2> secondHalfSections = new ArrayList<Section2>( 5 );

        PieDataset dataset = this.getDataset();
        double total = DatasetUtilities.calculatePieDatasetTotal( dataset );
        ArrayList<Section2> sections = buildSections( dataset, total );
        // Pieces are split before sorting because each half is ordered and drawn on its own; the
        // unsplit list is kept for labels so each data item gets one label.
        for( int n = 0; n < sections.size(); n++ ) {
            // split each section at its 180 deg position if it crosses it
            ArrayList<Section2> subSections = Section2.splitAtHalfCircle( sections.get( n ) );
            // fill the first and second half
            for( int j = 0; j < subSections.size(); j++ ) {
                Section2 currentSubSection = subSections.get( j );
                if( currentSubSection.isFirstHalf() ) {
                    firstHalfSections.add( currentSubSection );
                } else {
                    secondHalfSections.add( currentSubSection );
                }
            }
        }
        // Sort the two half pies
        Collections.sort( firstHalfSections );
        // Sorting uses Section2.compareTo, putting back pieces first within each half.
        Collections.sort( secondHalfSections );
        // Draw each of the half pies
        for( int n = 0; n < firstHalfSections.size(); n++ ) {
            // The whole upper half is drawn before any lower piece, since in this view the lower
            // half lies in front of it.
            this.drawSection( firstHalfSections.get( n ), g2, o, i, minorOuter, minorInner );
        }
        for( int n = 0; n < secondHalfSections.size(); n++ ) {
            this.drawSectionReversed( secondHalfSections.get( n ), g2, o, i, minorOuter, minorInner );
        }

        // reset the composite to plain source-over
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER ) );

        // Labels use the unsplit sections and are drawn after every face so nothing covers them.
        drawLabels( sections, total, g2, o, i, minorOuter, minorInner, plotArea );

    }

    /**
     * Draws the slice.
     * 
     * @param section
     *            the section, which also contains information for
     *            compare-methods
     * @param g2
     *            the graphics device
     * @param o
     *            outer ellipse
     * @param i
     *            inner ellipse
     * @param s1
     *            outer slice
     * @param s2
     *            inner slice
     */
    protected void drawSection( Section2 section, Graphics2D g2, Ellipse2D.Double o, Ellipse2D.Double i, Arc2D s1,
            Arc2D s2 ) {

        // Outline paint and stroke are requested from the drawing supplier once per piece.
        boolean drawOutlineValues = getSectionOutlinesVisible();
        Paint outlinePaint = getDrawingSupplier().getNextOutlinePaint();
        Stroke outlineStroke = getDrawingSupplier().getNextOutlineStroke();
        Stroke originalStroke = g2.getStroke();

        Comparable key = section.getKey();
        double beginAngle = section.getStartAngle2();
        double endAngle = section.getEndAngle();

        double explodePercent = getExplodePercent( key );
        Point2D translated = null;
        if( explodePercent != 0 ) {
            // Uses the parent's middle, not the piece's, so all pieces of a split section move by
            // the same offset; every drawn piece has a parent because drawSections only draws
            // output of splitAtHalfCircle.
            translated = explodeOffset( section.getParent().getMidAngle(), explodePercent, o, i );
            g2.translate( translated.getX(), translated.getY() );
        }

        // prepare boundaries
        Point2D[] start = sectionCorners( beginAngle, true, o, i, s1, s2 );
        // With endPart true each array holds the lower inner, upper inner, upper outer and lower
        // outer corners of the radial cut at that angle.
        Point2D[] end = sectionCorners( endAngle, true, o, i, s1, s2 );
        // Vertical depth of the ring, the gap between the hole ellipse and its lowered copy; with
        // the arcs from drawPie this equals depthY.
        double differenceY = s2.getMinY() - i.getMinY();

        // Calculate the 3D surfaces

        // from inside to outside.
        Shape endSurface = createPolygon( end[0], end[1], end[2], end[3] );
        // The two radial cut faces, each a quadrilateral through the four corners of its edge.
        Shape beginSurface = createPolygon( start[0], start[1], start[2], start[3] );

        // Top face: the pie wedge of o between the upper outer corners, minus the hole. setAngles
        // with points sweeps counterclockwise from start to end, matching the section's direction.
        Arc2D outsideBounds = new Arc2D.Double( Arc2D.PIE );
        outsideBounds.setFrame( o.getBounds2D() );
        outsideBounds.setAngles( start[2], end[2] );
        Area sidesBack = new Area( outsideBounds );
        sidesBack.subtract( new Area( i ) );
        Area insideBack = new Area( i );
        // Visible wall of the hole behind the section: the hole plus a band of the depth below its
        // centre line, minus the region enclosed by the lowered hole's upper arc and its chord.
        Rectangle2D.Double intersectShape = new Rectangle2D.Double( i.getMinX(), i.getCenterY(), i.getWidth(),
                differenceY );
        insideBack.add( new Area( intersectShape ) );
        // remove back arc
        insideBack.subtract( new Area( s2 ) );
        // intersect roughly with first quadrant
        double tX = end[0].getX();
        // Clips to the horizontal span between the lower inner corners (in the upper half the end
        // lies left of the start) and from o's top to 0.1 above the lowered hole's centre line.
        double tY = o.getMinY();
        double tWidth = start[0].getX() - tX;
        double tHeight = s2.getCenterY() - o.getMinY();
        intersectShape = new Rectangle2D.Double( tX, tY, tWidth, tHeight - 0.1 );
        insideBack.intersect( new Area( intersectShape ) );

        // Bottom face: a copy of the top face moved down by the depth.
        Area pieShapeBottom = (Area)sidesBack.clone();
        AffineTransform tLower = new AffineTransform();
        tLower.translate( tLower.getTranslateX(), tLower.getTranslateY() + differenceY );
        pieShapeBottom.transform( tLower );

        // Outer wall strip: the outer ellipse plus a band below its centre, minus the lowered
        // outer ellipse, later clipped to the span between the upper outer corners.
        Area outerBack = new Area( o );
        intersectShape = new Rectangle2D.Double( o.getMinX(), o.getCenterY(), o.getWidth() + 1, differenceY );
        outerBack.add( new Area( intersectShape ) );

        Rectangle2D outerBounds = o.getBounds2D();
        Ellipse2D.Double oLower = new Ellipse2D.Double( outerBounds.getX(), outerBounds.getY() + differenceY,
                outerBounds.getWidth(), outerBounds.getHeight() );
        outerBack.subtract( new Area( oLower ) );

        tX = end[2].getX();
        tY = o.getMinY();
        tWidth = start[2].getX() - tX;
        tHeight = s2.getCenterY() - o.getMinY();
        Area empty = new Area( new Rectangle2D.Double( tX, tY, tWidth, tHeight ) );
        outerBack.intersect( empty );

        // back face
        Point2D startPoint = outsideBounds.getStartPoint();
        Point2D endPoint = outsideBounds.getEndPoint();
        // Painting order matters: back wall, bottom, cut faces, hole wall, then top, so each later
        // face covers the parts of earlier ones it hides.
        paintFace( g2, outerBack, key, Face.Back, startPoint, endPoint );

        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            // Edges made by the half-circle split are not real section boundaries, so their lines
            // and cut faces are skipped.
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[2], start[3] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[2], end[3] ) );
            }
            g2.setStroke( originalStroke );
        }

        paintFace( g2, pieShapeBottom, key, Face.Bottom, startPoint, endPoint );

        // draw bottom arc
        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[3], start[0] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[3], end[0] ) );
            }
            Arc2D outsideArc = new Arc2D.Double( Arc2D.OPEN );
            Rectangle2D outerFrame = o.getFrame();
            outsideArc.setFrame( new Rectangle2D.Double( outerFrame.getX(), outerFrame.getY() + differenceY,
                    outerFrame.getWidth(), outerFrame.getHeight() ) );
            outsideArc.setAngles( start[3], end[3] );
            g2.draw( outsideArc );
            g2.setStroke( originalStroke );
        }

        // Part which leads from outer to inner ring
        if( section.isRight() ) {
            // The cut face nearer 90 degrees, the back, is painted first: for a right-hand piece
            // that is the end face, for a left-hand piece the start face.
            if( section.hasEndDivider() == false ) {
                paintFace( g2, endSurface, key, Face.Left, null, null );
            }
            if( section.hasStartDivider() == false ) {
                paintFace( g2, beginSurface, key, Face.Right, null, null );
            }
        } else {
            if( section.hasStartDivider() == false ) {
                paintFace( g2, beginSurface, key, Face.Right, null, null );
            }
            if( section.hasEndDivider() == false ) {
                paintFace( g2, endSurface, key, Face.Left, null, null );
            }
        }

        // draw inside arc
        paintFace( g2, insideBack, key, Face.Front, startPoint, endPoint );

        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[1], start[0] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[1], end[0] ) );
            }
            // draw bottom arc
            Arc2D tempArc = new Arc2D.Double( Arc2D.OPEN );
            tempArc.setFrame( s2.getFrame() );
            tempArc.setAngles( start[0], end[0] );
            g2.draw( tempArc );
            g2.setStroke( originalStroke );
        }
        // For a split piece the points handed to the painter are the parent's upper outer corners,
        // so every piece of one section gets the same reference points for its top face.
        if( section.hasEndDivider() || section.hasStartDivider() ) {
            Section2 parent = section.getParent();
            Point2D[] startParent = sectionCorners( parent.getStartAngle2(), true, o, i, s1, s2 );
            Point2D[] endParent = sectionCorners( parent.getEndAngle(), true, o, i, s1, s2 );
            startPoint = startParent[2];
            endPoint = endParent[2];
        }
        paintFace( g2, sidesBack, key, Face.Top, startPoint, endPoint );

        // outline of the top face
        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            Arc2D innerArc = new Arc2D.Double( Arc2D.OPEN );
            innerArc.setFrame( i.getFrame() );
            innerArc.setAngles( start[1], end[1] );
            Arc2D outerArc = new Arc2D.Double( Arc2D.OPEN );
            outerArc.setFrame( o.getFrame() );
            outerArc.setAngles( start[2], end[2] );
            g2.draw( innerArc );
            g2.draw( outerArc );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[1], start[2] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[1], end[2] ) );
            }
            g2.setStroke( originalStroke );
        }

        // Restores the origin so the next piece starts from the unexploded position.
        if( translated != null ) {
            // Translate back
            g2.translate( -translated.getX(), -translated.getY() );
        }
    }

    /**
     * Builds a closed path through the points in the given order; at least one point is required,
     * and coordinates are narrowed to float.
     */
    private Shape createPolygon( Point2D... points ) {
        GeneralPath poly = new GeneralPath();
        Point2D point = points[0];
        poly.moveTo( (float)point.getX(), (float)point.getY() );
        for( int i = 1; i < points.length; i++ ) {
            point = points[i];
            poly.lineTo( (float)point.getX(), (float)point.getY() );
        }
        poly.closePath();
        return poly;
    }

    /**
     * Draws the slice in the reversed order.
     * 
     * @param section
     *            the section, which also contains information for
     *            compare-methods
     * @param g2
     *            the graphics device
     * @param o
     *            outer ellipse
     * @param i
     *            inner ellipse
     * @param s1
     *            outer slice
     * @param s2
     *            inner slice
     */
    protected void drawSectionReversed( Section2 section, Graphics2D g2, Ellipse2D.Double o, Ellipse2D.Double i,
            Arc2D s1, Arc2D s2 ) {

        boolean drawOutlineValues = getSectionOutlinesVisible();
        Paint outlinePaint = getDrawingSupplier().getNextOutlinePaint();
        Stroke outlineStroke = getDrawingSupplier().getNextOutlineStroke();
        Stroke originalStroke = g2.getStroke();

        Comparable key = section.getKey();
        double beginAngle = section.getStartAngle2();
        double endAngle = section.getEndAngle();

        double explodePercent = getExplodePercent( key );
        Point2D translated = null;
        if( explodePercent != 0 ) {
            // As in drawSection, the parent's middle keeps all pieces of a split section together.
            translated = explodeOffset( section.getParent().getMidAngle(), explodePercent, o, i );
            g2.translate( translated.getX(), translated.getY() );
        }

        // prepare boundaries, ordered for the lower half (second parameter
        // ==false)
        Point2D[] start = sectionCorners( beginAngle, false, o, i, s1, s2 );
        // With endPart false each array holds the upper inner, upper outer, lower outer and lower
        // inner corners, so indices differ from drawSection.
        Point2D[] end = sectionCorners( endAngle, false, o, i, s1, s2 );
        // Depth from the lowered outer arc's frame; with the arcs from drawPie it also equals
        // depthY.
        double differenceY = s1.getMaxY() - o.getMaxY();

        // Calculate the 3D surfaces

        // from inside to outside.
        Shape endSurface = createPolygon( end[0], end[1], end[2], end[3] );
        Shape beginSurface = createPolygon( start[0], start[1], start[2], start[3] );

        // Top face again, built here from the upper outer corners, which are index 1 in this
        // ordering.
        Arc2D insideBounds = new Arc2D.Double( Arc2D.PIE );
        insideBounds.setFrame( o.getBounds2D() );
        insideBounds.setAngles( start[1], end[1] );
        Area sidesBack = new Area( insideBounds );
        sidesBack.subtract( new Area( i ) );

        // Front outer wall: the lower half of the lowered outer ellipse plus a band below o's
        // centre, minus o, clipped to the span between the upper outer corners; in the lower half
        // the start lies left of the end.
        Area innerBack = new Area( s1 );
        Rectangle2D.Double intersectShape = new Rectangle2D.Double( o.getMinX(), o.getCenterY(), o.getWidth() + 1,
                differenceY );
        innerBack.add( new Area( intersectShape ) );
        innerBack.subtract( new Area( o ) );
        double tX = start[1].getX();
        double tY = o.getCenterY();
        double tWidth = end[1].getX() - tX;
        double tHeight = s1.getMaxY() - o.getCenterY();
        intersectShape = new Rectangle2D.Double( tX, tY, tWidth, tHeight );
        innerBack.intersect( new Area( intersectShape ) );

        Area pieShapeBottom = (Area)sidesBack.clone();
        AffineTransform tLower = new AffineTransform();
        tLower.translate( tLower.getTranslateX(), tLower.getTranslateY() + differenceY );
        pieShapeBottom.transform( tLower );

        Rectangle2D iBounds = i.getBounds2D();
        Ellipse2D.Double iLower = new Ellipse2D.Double( iBounds.getX(), iBounds.getY() + differenceY, iBounds
                .getWidth(), iBounds.getHeight() );
        tX = start[0].getX();
        tY = o.getCenterY();
        tWidth = end[0].getX() - tX;
        tHeight = s1.getMaxY() - o.getCenterY();
        // Hole wall in front: the lowered hole plus a band below the hole's centre, minus the
        // hole, clipped to the span between the upper inner corners.
        Area outerBack = new Area( iLower );
        intersectShape = new Rectangle2D.Double( i.getMinX(), i.getCenterY(), i.getWidth(), differenceY );
        outerBack.add( new Area( intersectShape ) );
        outerBack.subtract( new Area( i ) );
        Area empty = new Area( new Rectangle2D.Double( tX, tY, tWidth, tHeight ) );
        outerBack.intersect( empty );

        // back face
        Point2D startPoint = insideBounds.getStartPoint();
        Point2D endPoint = insideBounds.getEndPoint();
        // Same order as drawSection, with the hole wall painted as Back and the outer wall later
        // as Front.
        paintFace( g2, outerBack, key, Face.Back, startPoint, endPoint );

        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[0], start[3] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[0], end[3] ) );
            }
            // At exactly 180 or 360 the ring's left or right silhouette gets a vertical line of
            // the wall's height; the inner one is drawn here and the outer one after the front
            // wall.
            if( section.getStartAngle2() == 180.0 ) {
                g2.draw( new Line2D.Double( i.getMinX(), i.getCenterY(), i.getMinX(), i.getCenterY() + differenceY ) );
            }
            if( section.getEndAngle() == 360.0 ) {
                g2.draw( new Line2D.Double( i.getMaxX(), i.getCenterY(), i.getMaxX(), i.getCenterY() + differenceY ) );
            }
            g2.setStroke( originalStroke );
        }
        paintFace( g2, pieShapeBottom, key, Face.Bottom, startPoint, endPoint );

        // draw bottom arc
        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[3], start[2] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[3], end[2] ) );
            }
            Arc2D outsideArc = new Arc2D.Double( Arc2D.OPEN );
            Rectangle2D outerFrame = i.getFrame();
            outsideArc.setFrame( new Rectangle2D.Double( outerFrame.getX(), outerFrame.getY() + differenceY,
                    outerFrame.getWidth(), outerFrame.getHeight() ) );
            outsideArc.setAngles( start[3], end[3] );
            g2.draw( outsideArc );
            g2.setStroke( originalStroke );
        }

        // Part which leads from outer to inner ring
        if( section.isLeft() ) {
            // The cut face farther from 270 degrees, the front, is painted first: the start face
            // for a piece on the 180..270 side, the end face for one on the 270..360 side.
            if( section.hasStartDivider() == false ) {
                paintFace( g2, beginSurface, key, Face.Left, null, null );
            }
            if( section.hasEndDivider() == false ) {
                paintFace( g2, endSurface, key, Face.Right, null, null );
            }
        } else {
            if( section.hasEndDivider() == false ) {
                paintFace( g2, endSurface, key, Face.Right, null, null );
            }
            if( section.hasStartDivider() == false ) {
                paintFace( g2, beginSurface, key, Face.Left, null, null );
            }
        }

        // draw outside arc
        paintFace( g2, innerBack, key, Face.Front, startPoint, endPoint );

        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            // side faces... (dark)
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[1], start[2] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[1], end[2] ) );
            }
            // draw bottom arc
            Arc2D tempArc = new Arc2D.Double( Arc2D.OPEN );
            tempArc.setFrame( s1.getFrame() );
            tempArc.setAngles( start[2], end[2] );
            g2.draw( tempArc );

            if( section.getStartAngle2() == 180.0 ) {
                g2.draw( new Line2D.Double( o.getMinX(), o.getCenterY(), o.getMinX(), o.getCenterY() + differenceY ) );
            }
            if( section.getEndAngle() == 360.0 ) {
                g2.draw( new Line2D.Double( o.getMaxX(), o.getCenterY(), o.getMaxX(), o.getCenterY() + differenceY ) );
            }
            g2.setStroke( originalStroke );
        }

        if( section.hasEndDivider() || section.hasStartDivider() ) {
            Section2 parent = section.getParent();
            // endPart true is used so index 2 is the upper outer corner, the same points
            // drawSection hands over for the parent.
            Point2D[] startParent = sectionCorners( parent.getStartAngle2(), true, o, i, s1, s2 );
            Point2D[] endParent = sectionCorners( parent.getEndAngle(), true, o, i, s1, s2 );
            startPoint = startParent[2];
            endPoint = endParent[2];
        }
        paintFace( g2, sidesBack, key, Face.Top, startPoint, endPoint );

        // outline of the top face
        if( drawOutlineValues ) {
            g2.setPaint( outlinePaint );
            g2.setStroke( outlineStroke );
            Arc2D i1 = new Arc2D.Double( Arc2D.OPEN );
            i1.setFrame( i.getFrame() );
            i1.setAngles( start[0], end[0] );
            Arc2D o1 = new Arc2D.Double( Arc2D.OPEN );
            o1.setFrame( o.getFrame() );
            o1.setAngles( start[1], end[1] );
            g2.draw( i1 );
            g2.draw( o1 );
            if( section.hasStartDivider() == false ) {
                g2.draw( new Line2D.Double( start[0], start[1] ) );
            }
            if( section.hasEndDivider() == false ) {
                g2.draw( new Line2D.Double( end[0], end[1] ) );
            }
            g2.setStroke( originalStroke );
        }

        if( translated != null ) {
            // Translate back
            g2.translate( -translated.getX(), -translated.getY() );
        }
    }

    /**
     * Draw the center and outside labels.
     * 
     * @param sections
     *            the sections of the pie
     * @param total
     *            the total of the dataset
     * @param g2
     *            the graphics device
     * @param o
     *            outer ellipse
     * @param i
     *            inner ellipse
     * @param s1
     *            outer slice
     * @param s2
     *            inner slice
     * @param plotArea
     *            the plot area
     */
    protected void drawLabels( ArrayList sections, double total, Graphics2D g2, Ellipse2D.Double o, Ellipse2D.Double i,
            Arc2D s1, Arc2D s2, Rectangle2D plotArea ) {

        // Paint for the centre text; the outside labels carry their own paint in their text
        // blocks.
        g2.setPaint( getLabelPaint() );

        // Always false in this class, so the centre total is skipped unless a subclass overrides
        // isCenterLabelVisible.
        if( isCenterLabelVisible() ) {
            g2.setFont( getLabelFont().deriveFont( Font.BOLD, 16 ) );

            String s = String.valueOf( total );
            FontMetrics fm = g2.getFontMetrics();
            int width = SwingUtilities.computeStringWidth( fm, s );
            int height = g2.getFontMetrics().getHeight();
            int rightPos = (int)( i.getCenterX() - ( (double)width / 2 ) );
            int upperPos = (int)( i.getCenterY() + ( (double)height / 2 ) );
            g2.drawString( s, rightPos, upperPos );
        }

        // Without a label generator no outside labels are drawn.
        if( this.getLabelGenerator() == null ) {
            return;
        }

        // draw external labels..
        g2.setFont( this.getLabelFont() );

        // Maximum label width in pixels, a fraction of the plot width.
        float SecLabelMaxWidth = (float)( this.getMaximumLabelWidth() * plotArea.getWidth() );

        DefaultKeyedValues rightValues = new DefaultKeyedValues();
        DefaultKeyedValues leftValues = new DefaultKeyedValues();

        // Sections whose middle lies on the left go into rightValues, drawn with right true: those
        // labels sit left of the ring, anchored at their right edge. Values are middle angles in
        // degrees keyed by section key.
        for( int n = 0; n < sections.size(); n++ ) {
            Section2 section = (Section2)sections.get( n );
            if( section.isLeft() ) {
                rightValues.addValue( section.getKey(), new Double( section.getMidAngle() ) );
            } else {
                leftValues.addValue( section.getKey(), new Double( section.getMidAngle() ) );
            }
        }

        drawLabelGroup( true, rightValues, SecLabelMaxWidth, total, g2, o, s1, plotArea );
        drawLabelGroup( false, leftValues, SecLabelMaxWidth, total, g2, o, s1, plotArea );

    }

    protected void drawLabelGroup( boolean right, KeyedValues keyedValues, float SecLabelMaxWidth, double total,
            Graphics2D g2, Ellipse2D.Double o, Arc2D s1, Rectangle2D plotArea ) {

        // One distributor per side, sized for every key; keys whose label is null add no record.
        PieLabelDistributor labelDistributor = new PieLabelDistributor( keyedValues.getItemCount() );

        for( int n = 0; n < keyedValues.getItemCount(); n++ ) {
            Comparable key = keyedValues.getKey( n );
            double midEnd = keyedValues.getValue( n ).doubleValue();
            midEnd = Math.toRadians( midEnd );
            double angle = midEnd;

            double labelXX = plotArea.getWidth() * this.getLabelGap();

            double ly = o.getHeight() / 2.0D;
            String pcLabel = getLabelGenerator().generateSectionLabel( getDataset(), keyedValues.getKey( n ) );
            if( pcLabel == null ) {
                continue;
            }

            TextBlock block = TextUtilities.createTextBlock( pcLabel, getLabelFont(), getLabelPaint(),
                    (float)( this.getMaximumLabelWidth() * plotArea.getWidth() ), new G2TextMeasurer( g2 ) );
            TextBox label = new TextBox( block );
            label.setBackgroundPaint( getLabelBackgroundPaint() );
            label.setOutlinePaint( getLabelOutlinePaint() );
            label.setOutlineStroke( getLabelOutlineStroke() );
            label.setShadowPaint( getLabelShadowPaint() );
            // Preferred Y is the height of the point at this angle on o's outline; ey is the label
            // height reserved for it.
            double my = o.getCenterY() - Math.sin( angle ) * ly;
            double ey = label.getHeight( g2 );
            labelXX *= 0.5;
            // The gap starts as half of labelGap times the plot width and grows by the outward
            // share of the cosine, up to the full gap at the ring's side. With width 400 and gap
            // 0.05 the base is 10, and a middle of 180 degrees in the left group gives 10 + 10 * 1
            // = 20.
            double labelX = Math.cos( angle );
            if( right ) {
                labelXX = labelXX + labelXX * ( -labelX );
            } else {
                labelXX = labelXX + labelXX * labelX;
            }

            // Records carry the angle in radians, the preferred Y, the label, its height and the
            // gap; the link percent is 0.
            labelDistributor.addPieLabelRecord( new PieLabelRecord( key, angle, my, label, ey, labelXX, 0.0 ) );
        }

        // Labels are spread over the plot height minus the interior gap, split equally above and
        // below.
        double top = plotArea.getMinY() + plotArea.getHeight() * getInteriorGap() / 2.0;
        double bottom = plotArea.getMaxY() - plotArea.getHeight() * getInteriorGap() / 2.0;
        double labelHeight = bottom - top;

        // Assigns each record an allocated Y inside that band, used below as the label's anchor
        // height.
        labelDistributor.distributeLabels( top, labelHeight );

        for( int m = 0; m < labelDistributor.getItemCount(); m++ ) {
            PieLabelRecord record = labelDistributor.getPieLabelRecord( m );
            // Labels hang off the ring's leftmost x for the right-anchored group and its rightmost
            // x otherwise, pushed out by the record's gap.
            double mx = right ? o.getMinX() : o.getMaxX();
            double ax = mx + ( right ? -record.getGap() : record.getGap() );
            double ay = record.getAllocatedY();
            if( getLabelLinksVisible() ) {
                // draw the pointer
                double angle = record.getAngle();

                // The link is a horizontal line, at the height of the edge point, from the ring's
                // extreme x to that point, plus a line from there to the label anchor.
                double lx = o.getCenterX() + Math.cos( angle ) * o.getWidth() / 2.0;
                double ly = o.getCenterY() - Math.sin( angle ) * o.getHeight() / 2.0;
                double my = ly;

                g2.setPaint( getLabelLinkPaint() );
                g2.setStroke( getLabelLinkStroke() );
                g2.draw( new Line2D.Double( mx, my, lx, ly ) );
                g2.draw( new Line2D.Double( mx, my, ax, ay ) );
            }

            // draw the label
            record.getLabel().draw( g2, (float)ax, (float)ay, right ? RectangleAnchor.RIGHT : RectangleAnchor.LEFT );
        }

    }

    /**
     * Point on the outline of shape's bounds at the angle, counterclockwise from three o'clock
     * with y flipped for Java2D: on bounds centred at the origin with height 100, 90 degrees gives
     * (0, -50). The angle is applied per axis, so on a non-circular ellipse the point's direction
     * from the centre differs from it except at multiples of 90.
     */
    Point2D pointOnEdge( RectangularShape shape, double degrees ) {
        Rectangle2D bounds = shape.getBounds2D();
        degrees = Math.toRadians( degrees );
        double x = bounds.getCenterX() + Math.cos( degrees ) * 0.5D * bounds.getWidth();
        double y = bounds.getCenterY() - Math.sin( degrees ) * 0.5D * bounds.getHeight();
        return new Point2D.Double( x, y );
    }

    /**
     * Intersects the ray from the origin through posalt with the smaller ellipse, so the inner
     * corner lies on the straight line from the centre through the outer corner; this holds only
     * for an origin-centred ellipse, as drawPie's translation provides.
     */
    Point2D projectOntoEllipse( Ellipse2D.Double larger, Ellipse2D.Double smaller, Point2D posalt ) {
        double x = posalt.getX();
        double y = posalt.getY();
        // The ray's angle is taken from |y|, giving 0 to 180; the signs are restored at the end.
        double degrees = Math.toDegrees( Math.atan2( Math.abs( y ), x ) );
        double rx = smaller.getWidth() / 2;
        double ry = smaller.getHeight() / 2;
        // Straight up the tangent has no finite value, so the top of the ellipse is returned
        // directly.
        if( degrees == 90.0D ) {
            return new Point2D.Double( 0, -ry );
        }
        if( degrees == -90.0D ) {
            return new Point2D.Double( 0, ry );
        }
        double tan = Math.tan( Math.toRadians( degrees ) );
        // Solves x^2/rx^2 + (x tan)^2/ry^2 = 1. With rx 50, ry 25 and a 45 degree ray, x = 50 /
        // sqrt(5), about 22.36, and y = 22.36, and 0.2 + 0.8 = 1 confirms the point lies on the
        // ellipse.
        double outerX = rx / Math.sqrt( 1 + ( rx * rx * ( tan * tan ) ) / ( ry * ry ) );
        double outerY = outerX * tan;
        // Puts the point back on the side of posalt, both horizontally and vertically.
        if( x < 0 ) {
            outerX = -outerX;
        }
        outerY = Math.abs( outerY );
        if( y < 0 ) {
            outerY = -outerY;
        }
        return new Point2D.Double( outerX, outerY );
    }

    /**
     * Calculates the corner points for the specified angle of this slice.
     * 
     * @param angle
     *            the angle in degrees
     * @param endPart
     *            selects the order of the corners
     * @param o
     *            outer ellipse
     * @param i
     *            inner ellipse
     * @param s1
     *            outer slice
     * @param s2
     *            inner slice
     * 
     * @return the four corners of the section edge
     */
    Point2D[] sectionCorners( double angle, boolean endPart, Ellipse2D.Double o, Ellipse2D.Double i, Arc2D s1, Arc2D s2 ) {
        Point2D[] corners = new Point2D.Double[4];
        // oP is on the outer ellipse and iP on the hole along the same ray; the lower corners are
        // both moved down by the depth taken from s2's frame.
        Point2D oP = pointOnEdge( o, angle );
        // project point onto the inner ellipse
        Point2D iP = projectOntoEllipse( o, i, oP );

        // iP and oP are on the same "layer", now calculate the location of all
        // four edges
        double differenceY = s2.getMinY() - i.getMinY();

        // For endPart true the order is lower inner, inner, outer, lower outer; for false it is
        // inner, outer, lower outer, lower inner. Both orders walk round the cut face, which
        // createPolygon needs to get a proper quadrilateral.
        if( endPart ) {
            Point2D lowInner = new Point2D.Double( iP.getX(), iP.getY() + differenceY );
            Point2D lowOuter = new Point2D.Double( oP.getX(), oP.getY() + differenceY );
            corners[0] = lowInner;
            corners[1] = iP;
            corners[2] = oP;
            corners[3] = lowOuter;
        } else {
            Point2D lowOuter = new Point2D.Double( oP.getX(), oP.getY() + differenceY );
            Point2D lowInner = new Point2D.Double( iP.getX(), iP.getY() + differenceY );
            corners[0] = iP;
            corners[1] = oP;
            corners[2] = lowOuter;
            corners[3] = lowInner;
        }

        return corners;
    }

    private void paintFace( Graphics2D g, Shape shape, Comparable key, Face face, Point2D startPoint, Point2D endPoint ) {
        // Hands this plot to the painter together with the key, shape and face; startPoint and
        // endPoint are null for the cut faces.
        getPainter().paintSection( g, this, key, shape, face, startPoint, endPoint );
    }

    /**
     * Returns the painter.
     * 
     * @return the painter
     */
    public StandardDoughnutPainter getPainter() {
        return this.painter;
    }

    /**
     * Sets the painter.
     * 
     * @param painter
     *            the painter
     */
    public void setPainter( StandardDoughnutPainter painter ) {
        // A null painter is refused, so paintFace always has one to call.
        if( painter == null ) {
            throw new IllegalArgumentException( "Parameter 'painter' is null" );
        }
        this.painter = painter;
    }

}
