package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FixedSink;

/**
 * FixedLayoutOperation that start a new formated text box.
 *
 */
public class StartTextbox extends FixedLayoutOperation {

    /**
     * Only x, top, width and height are mutable, so the box can be moved or resized after
     * creation; the style, clipping, rotation and flip stay fixed.
     */
    private int                  top;

    private final boolean        clipped;

    private final DocStyle       borderStyle;

    private int                  width;

    private int                  height;

    private final int            flip;

    private final int            rotation;

    private int                  x;

    private String               url;

    private String               linkTarget;

    private boolean              anchored;

    /**
     * @param x the x starting position
     * @param y the y starting position
     * @param width the rectangle width
     * @param height the rectangle height
     * @param clipped true if the rectangle parts overlap the paper should be
     *            rendered.
     * @param borderStyle the style to draw the rectangle border and fill
     *            background.
     * @param rotation if the box is rotated
     * @param flip if the image is flipped
     * @param url a potential URL
     * @param linkTarget the target window to open this URL
     */
    public StartTextbox( int x, int y, int width, int height, boolean clipped, DocStyle borderStyle, int rotation, int flip, String url,
                         String linkTarget ) {
        // Delegates with anchored set to false.
        this( x, y, width, height, clipped, borderStyle, rotation, flip, url, linkTarget, false );
    }

    /**
     * @param x the x starting position
     * @param y the y starting position
     * @param width the rectangle width
     * @param height the rectangle height
     * @param clipped true if the rectangle parts overlap the paper should be
     *            rendered.
     * @param borderStyle the style to draw the rectangle border and fill
     *            background.
     * @param rotation if the box is rotated
     * @param flip if the image is flipped
     * @param url a potential URL
     * @param linkTarget the target window to open this URL
     * @param anchored true, to indicate that this element is anchored
     */
    public StartTextbox( int x, int y, int width, int height, boolean clipped, DocStyle borderStyle, int rotation, int flip, String url,
                         String linkTarget, boolean anchored ) {
        this.x = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.clipped = clipped;
        this.borderStyle = borderStyle;
        this.rotation = rotation;
        this.flip = flip;
        this.url = url;
        this.linkTarget = linkTarget;
        this.anchored = anchored;
    }

    /**
     * Creates a new {@link StartTextbox} using the properties from another
     * instance.
     * <p>
     * All attributes are just copied. So changes to one instance will have no
     * effect on the other instance.
     *
     * @param other The {@link StartTextbox} to copy data from
     */
    public StartTextbox( StartTextbox other ) {
        // The geometry and flag fields are independent after the copy, but borderStyle refers to
        // the same DocStyle object as in the source instance.
        this( other.x, other.top, other.width, other.height, other.clipped, other.borderStyle, other.rotation, other.flip, other.url, other.linkTarget, other.anchored );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( FixedSink sink ) throws ReportException {
        // Every field, including the anchored flag, is handed to the sink in one call; later
        // setX/setY/setWidth/setHeight calls only take effect if they happen before write.
        sink.drawFormattedText( x, top, width, height, clipped, borderStyle, rotation, flip, url, linkTarget, anchored );
    }

    /**
     * @return the top of this string box.
     */
    public int getY() {
        // The y position is stored in the field top.
        return top;
    }

    /**
     * Sets the y position of this text block. The y position is the top of this
     * block.
     *
     * @param y the top in twip of this text block.
     */
    public void setY( int y ) {
        // Moves only the top edge; height is unchanged, so the bottom edge moves with it.
        this.top = y;
    }

    /**
     * get the width in twips.
     *
     * @return a width in twip unit.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set a new width for the text block.
     *
     * @param width the new width in twip units.
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the height of this text block in twip.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set a new height of this text block.
     *
     * @param height the new height in twip units.
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the x of this string box.
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the x position of this text block. The x position is the left of this
     * block.
     *
     * @param x the x in twip of this text block.
     */
    public void setX( int x ) {
        this.x = x;
    }

    /**
     * @return a debug string.
     */
    @Override
    public String toString() {
        // Only the geometry is printed; the style, rotation, flip and link are left out.
        return "StartTextbox[x:" + x + "|y:" + top + "|width:" + width + "|height:" + height + "]";
    }
}
