package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * data for one Difference in a difference group
 *
 */
@JsonData
public class Diff {

    private GroupType diffType;

    private String message;
    private ArrayList<PageDiffRectangle> firstRects = new ArrayList<>();
    private ArrayList<PageDiffRectangle> secondRects = new ArrayList<>();
    private boolean visible = true;
    /**
     * gIdx and mIdx are the group index and the modification index of this difference.
     */
    private int gIdx;
    private int mIdx;

    @SuppressWarnings("unused")
    private Diff() {

    }

    /**
     * create a new Diff
     *
     * @param diffType type
     * @param message message
     * @param visible is visible
     * @param gIdx groupindex
     * @param mIdx modindex
     */
    public Diff( GroupType diffType, String message, boolean visible, int gIdx, int mIdx ) {
        super();
        this.diffType = diffType;
        this.message = message;
        this.visible = visible;
        this.gIdx = gIdx;
        this.mIdx = mIdx;
    }

    /**
     *
     * @param first if first
     * @param bounds bounds of the difference
     * @param pageIdx page index of the difference
     */
	public void addBounds( boolean first, Rectangle bounds, int pageIdx ) {
        // first selects the rectangle list of the first document, false the second.
        ArrayList<PageDiffRectangle> boundsArr = first ? this.firstRects : this.secondRects;
        // Stored as corner points rather than width and height; for example x 10, y 20, width 5,
        // height 8 gives (10,20) to (15,28).
        boundsArr.add( new PageDiffRectangle( pageIdx, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height) );
    }

    /**
     * @return the firstRects
     */
    public ArrayList<PageDiffRectangle> getFirstRects() {
        return firstRects;
    }

    /**
     * @return the secondRects
     */
    public ArrayList<PageDiffRectangle> getSecondRects() {
        return secondRects;
    }

}
