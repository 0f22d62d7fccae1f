package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.DifferenceImageCache;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;

import java.awt.Color;

/**
 * Abstract Model which holds the common properties for exports.
 */
@PublicApi
public abstract class ExportPresenter extends BasePresenter implements Cloneable
{
    /**Only paint left site. This is a bitmask to be used with the paintSides value.*/
    public static final byte PAINT_LEFT = 0x01;

    /**Only paint right site. This is a bitmask to be used with the paintSides value.*/
    public static final byte PAINT_RIGHT = 0x02;

    /**Paint both sides. This is a bitmask to be used with the paintSides value.*/
    public static final byte PAINT_BOTH = PAINT_LEFT | PAINT_RIGHT;

    private Color backgroundColor;

    private float overlapAlpha = 0.5f;

    private boolean paintOverlap;

    private byte paintSides = PAINT_BOTH;

    /**
     * Create and prepare a print painter for the export.
     * 
     * @return a print painter.
     */
    protected PrintPainter createAndSetupPrintPainter()
    {
        ResultModel model = getModel();
        // prepare the paint
        MarkerManager markerManager = new MarkerManager( model );
        // The layers are updated before the painter is built so it sees the current layer state.
        ScrollController scroller = new LayerManager( model );
        scroller.updateLayers( false, true );
        DifferenceImageCache imageCache = new DifferenceImageCache( model );
        PrintPainter printPainter = new PrintPainter( markerManager, scroller, model, imageCache );
        // All four paint options are applied on every call, so each export gets a fresh painter
        // with the presenter's current values.
        printPainter.setBackgroundColor( backgroundColor );
        printPainter.setOverlapAlpha( overlapAlpha );
        printPainter.setPaintOverlap( paintOverlap );
        printPainter.setPaintSides( paintSides );
        return printPainter;
    }

    /**
     * Set the background color, or null for a transparent background.
     * 
     * @param backgroundColor result document background color.
     */
    public void setBackgroundColor( Color backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set whether to paint left, right or both sides.
     * <p>
     * Default is both sides (paint All).
     * 
     * @param sides bitmask of which sides to paint
     * @see #PAINT_BOTH
     * @see #PAINT_LEFT
     * @see #PAINT_RIGHT
     */
    public void setPaintSides( byte sides )
    {
        this.paintSides = sides;
    }

    /**
     * Enable or disable the painting of the A/B overlap.
     * 
     * @param paintOverlap true, enable the painting; else paint only the differences
     */
    public void setPaintOverlap( boolean paintOverlap )
    {
        this.paintOverlap = paintOverlap;
    }

    /**
     * Set the alpha for painting the optional A/B overlap (see {@link #setPaintOverlap(boolean)}).
     * @param overlapAlpha the alpha value that is used to draw the overlap of both documents between 0 meaning
     *            fully transparent and 1 fully opaque
     */
    public void setOverlapAlpha( float overlapAlpha )
    {
        // The non-short-circuit or still evaluates both comparisons; NaN passes this check since
        // both comparisons are false.
        if( overlapAlpha > 1 | overlapAlpha < 0 )
        {
            throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + overlapAlpha );
        }
        this.overlapAlpha = overlapAlpha;
    }
}
