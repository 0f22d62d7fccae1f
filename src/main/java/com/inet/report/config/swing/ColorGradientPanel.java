package com.inet.report.config.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * JPanel with a background that is filled with a color gradient. The
 * orientation of the gradient is specified by a {@link GradientPosition}
 * object. Specific {@link GradientPosition}s for panel sides and diagonals are
 * provided:
 * <ul>
 * <li>{@link ColorGradientPanel#CENTER}
 * <li>{@link ColorGradientPanel#EAST}
 * <li>{@link ColorGradientPanel#NORTH}
 * <li>{@link ColorGradientPanel#SOUTH}
 * <li>{@link ColorGradientPanel#SOUTH_EAST}
 * <li>{@link ColorGradientPanel#SOUTH_WEST}
 * <li>{@link ColorGradientPanel#WEST}
 * <li>{@link ColorGradientPanel#NORTH_EAST}
 * <li>{@link ColorGradientPanel#NORTH_WEST}
 * </ul>
 * Specific versions of {@link BorderGradientPosition} have been designed for
 * easier usage.
 * <br/>
 * Here are some examples:
 * <code>
 * // panel with a horizontal gradient between 10 pixels from each side of the panel
 * ColorGradientPanel gradiantPanel = ColorGradientPanel.createLimitedBorderGradientPanel(Color.BLACK, Color.WHITE, WEST, EAST, CENTER, 10);
 * <br/>
 * // panel with a vertical gradient that is extended beyond the south border
 * ColorGradientPanel gradiantPanel = ColorGradientPanel.createHalfBorderGradientPanel(Color.BLACK, Color.WHITE, NORTH, SOUTH, SOUTH);
 * </code>
 */
public class ColorGradientPanel extends JPanel {

  /** reference identifier for the west border */
  public final static int WEST = 0x1;

  /** reference identifier for the east border */
  public final static int EAST = 0x2;

  /** reference identifier for the north border */
  public final static int NORTH = 0x10;

  /** reference identifier for the south border */
  public final static int SOUTH = 0x20;

  /** reference identifier for the center of the panel */
  public final static int CENTER = 0x0;

  /** reference identifier for the north-west border */
  public final static int NORTH_WEST = NORTH | WEST;

  /** reference identifier for the north-east border */
  public final static int NORTH_EAST = NORTH | EAST;

  /** reference identifier for the south-west border */
  public final static int SOUTH_WEST = SOUTH | WEST;

  /** reference identifier for the south-east border */
  public final static int SOUTH_EAST = SOUTH | EAST;

  /** position of the gradient. By default its horizontal. */
  private GradientPosition position = new BorderGradientPosition( WEST, EAST );

  /** color at the beginning of the gradient path */
  private Color startColor = Color.WHITE;

  /** color at the end of the gradient path */
  private Color endColor = Color.BLACK;

  /** padding between panel and the gradient border */
  private Insets padding = new Insets( 0, 0, 0, 0 );

  /**
   * Creates a new {@link ColorGradientPanel} with the given gradient colors and
   * with an horizontal gradient position.
   * 
   * @param startColor the color in the beginning of the gradient.
   * @param endColor the color at the end of the gradient.
   */
  private ColorGradientPanel ( Color startColor, Color endColor ) {
    // The field initializer has already created a default horizontal position. It must be bound to
    // this panel before any paint, because computeX/computeY read panel.
    this.startColor = startColor;
    this.endColor = endColor;
    // Non-opaque, so the area outside the padding is not filled by the default background
    // painting.
    setOpaque( false );
    position.panel = this;
  }

  /**
   * Creates a new {@link ColorGradientPanel} with the given gradient colors and
   * gradient position.
   * 
   * @param startColor the color in the beginning of the gradient.
   * @param endColor the color at the end of the gradient.
   * @param position the orientation of the gradient within the panel.
   */
  private ColorGradientPanel ( Color startColor,
                               Color endColor,
                               GradientPosition position ) {
    this(startColor, endColor);
    // Replaces the default position. It must be linked back to this panel as well, otherwise its
    // coordinate computation has no size source.
    this.position = position;
    position.panel = this;
  }


  /**
   * Sets the color at the beginning of the gradient.
   * 
   * @param startColor the color at the beginning of the gradient.
   */
  public void setStartColor( Color startColor ) {
    this.startColor = startColor;
  }

  /**
   * @return the start color of the gradient.
   * @see #setStartColor(Color)
   */
  public Color getStartColor() {
    return startColor;
  }

  /**
   * @return the end color of the gradient.
   * @see #setEndColor(Color)
   */
  public Color getEndColor() {
    return endColor;
  }

  /**
   * Sets the color at the end of the gradient path.
   * 
   * @param endColor the color at the end of the gradient.
   */
  public void setEndColor( Color endColor ) {
    this.endColor = endColor;
  }

  /** @see java.awt.Component#paint(java.awt.Graphics) */
  public void paint( Graphics g ) {
    // Fill in the gradient
    Graphics2D g2d = (Graphics2D)g;
    // Points are recomputed on every paint from the current panel size, so the gradient follows
    // resizing.
    Point start = position.getStartPoint();
    Point end = position.getEndPoint();
    g2d.setPaint( new GradientPaint( start.x, start.y, startColor, end.x, end.y, endColor ) );
    // Only the area inside the padding is filled. GradientPaint repeats the end colors beyond the
    // start and end points.
    g2d.fillRect(padding.left,
                 padding.top,
                 getWidth()  - padding.left - padding.right,
                 getHeight() - padding.top - padding.bottom);
    // add normal things over the gradient
    super.paint( g );
  }

  /**
   * Factory method to create a limited gradient panel between two sides of the
   * panel and with an offset.
   * 
   * @param startColor the color in the beginning of the gradient.
   * @param endColor the color at the end of the gradient.
   * @param startSide the starting border reference.
   * @param endSide the ending border reference.
   * @param excludedSide excluded side.
   * @param offset the offset between the start and end borders.
   * @return a limited gradient panel.
   */
  public final static ColorGradientPanel createLimitedBorderGradientPanel( Color startColor, Color endColor,
                                                                           int startSide,
                                                                           int endSide,
                                                                           int excludedSide,
                                                                           int offset ) {
    LimitedBorderGradientPosition position = new LimitedBorderGradientPosition( startSide, endSide, excludedSide, offset );
    return new ColorGradientPanel( startColor, endColor, position );
  }
  
  /**
   * Builds a gradient whose path is doubled on the given side; see HalfBorderGradientPosition.
   */
  public final static ColorGradientPanel createHalfBorderGradientPanel( Color startColor, Color endColor,
                                                                        int startSide, int endSide, int side ) {
    HalfBorderGradientPosition position = new HalfBorderGradientPosition( startSide, endSide, side );
    return new ColorGradientPanel( startColor, endColor, position );
  }
  
  /**
   * The implementation describes a path for a half gradient. For example and
   * half South-East gradient should have the following path:
   * <code>
   *   +------+
   *   |_     |
   *   | \_   |
   *   |   \_ |
   *   |     \|
   *   |      |
   *   |      |
   *   ;------;
   * </code>
   */
  public final static class HalfBorderGradientPosition extends BorderGradientPosition {

    /** the side base for the gradient path. */
    private int side;

    /**
     * Creates a half border gradient with the given start and end sides (see
     * {@link ColorGradientPanel} for more details.
     * 
     * @param startSide the side reference of the starting point in the path.
     * @param endSide the side reference of the ending point in the path.
     * @param side the side base for the gradient path.
     * @see GradientPosition
     */
    HalfBorderGradientPosition( int startSide, int endSide, int side ) {
      super( startSide, endSide );
      this.side = side;
    }

    /** @see com.inet.report.config.swing.ColorGradientPanel.BorderGradientPosition#getStartPoint() */
    public final Point getStartPoint() {
        // The start is pushed back only when side is the start side; otherwise it is the plain
        // border point.
        if( startSide != side)
            return super.getStartPoint();
        // offset start
        Point p1 = super.getStartPoint();
        Point p2 = super.getEndPoint();
        int dx = p2.x  - p1.x;
        int dy = p2.y - p1.y;
        // Mirrors the end point through the start. For example, start (0,0) and end (100,0) give
        // (-100,0), so the start border shows the midpoint color.
        return new Point( p1.x - dx, p1.y - dy );

      }

      /** @see com.inet.report.config.swing.ColorGradientPanel.BorderGradientPosition#getEndPoint() */
      public final Point getEndPoint() {
        // The end is pushed outward only when side is the end side.
        if( endSide != side)
            return super.getEndPoint();
        // offset end
        Point p1 = super.getStartPoint();
        Point p2 = super.getEndPoint();
        int dx = p2.x  - p1.x;
        int dy = p2.y - p1.y;
        // Extends past the end point by the full path. For example, start (100,0) and end (0,0)
        // give (-100,0).
        return new Point( p2.x + dx, p2.y + dy );
      }
  }

  /**
   * The implementation describes a path for a limited gradient with an offset.
   * For example and horizontal gradient (East-West) should have the following
   * path (in this case the offset is set to 10):
   * <code>
   * ___________
   * |         |
   * |---------|
   * |         |
   * </code>
   */
  public final static class LimitedBorderGradientPosition extends BorderGradientPosition {

    /** side between the start and end points. */
    private int excludedSide;

    /** offset between the start and end points. */
    private int offset;

    /**
     * Creates a limited border gradient with the given start and end sides, and
     * the given offset (see {@link ColorGradientPanel} for more details.
     * 
     * @param startSide the side reference of the starting point in the path.
     * @param endSide the side reference of the ending point in the path.
     * @param excludedSide excluded side (between start and end side).
     * @param offset the offset between the start and end points.
     * @see GradientPosition
     */
    public LimitedBorderGradientPosition( int startSide, int endSide, int excludedSide, int offset ) {
      super( startSide, endSide );
      this.excludedSide = excludedSide;
      this.offset = offset;
    }

    /** @see com.inet.report.config.swing.ColorGradientPanel.BorderGradientPosition#getStartPoint() */
    public final Point getStartPoint() {
      // The excluded side keeps its plain border point; only the other end is moved by offset.
      if( startSide == excludedSide ) return super.getStartPoint();
      // offset start
      Point p1 = super.getStartPoint();
      Point p2 = super.getEndPoint();
      switch( startSide ) {
        case WEST:
          // Places the start offset pixels before the end point. For example, end x=400 and offset
          // 170 give a start at x=230.
          p1.x = p2.x - offset;
          break;
        case EAST:
          // The offset is measured from the left or top edge (0), not from the start point.
          p1.x = offset;
          break;
        case NORTH:
          p1.y = offset;
          break;
        case SOUTH:
          p1.y = p2.y - offset;
          break;
        // Corner or center sides match no case and keep the unmodified border point.
        default:
      }
      return p1;
    }

    /** @see com.inet.report.config.swing.ColorGradientPanel.BorderGradientPosition#getEndPoint() */
    public final Point getEndPoint() {
      if( endSide == excludedSide ) return super.getEndPoint();
      // offset end
      Point p1 = super.getStartPoint();
      Point p2 = super.getEndPoint();
      switch( endSide ) {
        case WEST:
          // Places the end offset pixels to the left of the start point.
          p2.x = p1.x - offset;
          break;
        case EAST:
          p2.x = offset;
          break;
        case NORTH:
          p2.y = offset;
          break;
        case SOUTH:
          p2.y = p1.y - offset;
          break;
        default:
      }
      return p2;
    }
  }

  /**
   * Window border gradient position. Border positions and points are described
   * by using one or several of the border reference constants:
   * <ul>
   * <li>{@link ColorGradientPanel#WEST}
   * <li>{@link ColorGradientPanel#EAST}
   * <li>{@link ColorGradientPanel#NORTH}
   * <li>{@link ColorGradientPanel#SOUTH}
   * <li>{@link ColorGradientPanel#SOUTH_EAST}
   * <li>{@link ColorGradientPanel#SOUTH_WEST}
   * <li>{@link ColorGradientPanel#NORTH_EAST}
   * <li>{@link ColorGradientPanel#NORTH_WEST}
   * <li>{@link ColorGradientPanel#CENTER}
   * </ul>
   */
  public static class BorderGradientPosition extends GradientPosition {

    /** reference site of the starting point of the gradient path. */
    int startSide;

    /** reference site of the ending point of the gradient path. */
    int endSide;

    /**
     * Creates a border gradient with the given start and end sides (see
     * {@link ColorGradientPanel} for more details.
     * 
     * @param startSide the side reference of the starting point in the path.
     * @param endSide the side reference of the ending point in the path.
     * @see GradientPosition
     */
    public BorderGradientPosition( int startSide, int endSide ) {
      this.startSide = startSide;
      this.endSide = endSide;
    }

    /** @see com.inet.report.config.swing.ColorGradientPanel.GradientPosition#getStartPoint() */
    public Point getStartPoint() {
      return new Point( computeX( startSide ), computeY( startSide ) );
    }

    /** @see com.inet.report.config.swing.ColorGradientPanel.GradientPosition#getEndPoint() */
    public Point getEndPoint() {
      return new Point( computeX( endSide ), computeY( endSide ) );
    }

    /** compute a side reference into a X coordinate. */
    private int computeX( int startSide ) {
      // West is tested before east, so a side value with both bits set maps to x=0. The same
      // precedence applies to north over south.
      if( ( startSide & WEST ) != 0 ) return 0;
      if( ( startSide & EAST ) != 0 ) return panel.getWidth();
      // With no horizontal bit set, the point lies on the vertical center line. Integer division
      // rounds down, so a width of 101 gives 50.
      return panel.getWidth() / 2;
    }

    /** compute a side reference into a Y coordinate. */
    private int computeY( int startSide ) {
      if( ( startSide & NORTH ) != 0 ) return 0;
      if( ( startSide & SOUTH ) != 0 ) return panel.getHeight();
      return panel.getHeight() / 2;
    }

  }

  /**
   * {@link GradientPosition} describes the gradient path, i.e. the direction of
   * the gradient color gradient between the panel borders.
   */
  public static abstract class GradientPosition {

    /** parent panel for common properties. */
    ColorGradientPanel panel;

    /** @return absolute coordinates of the start point of the gradient path. */
    public abstract Point getStartPoint();

    /** @return absolute coordinates of the end point of the gradient path. */
    public abstract Point getEndPoint();

  }
}
