package com.inet.html.views.layouts;

/**
 * A view whose children are placed by a {@link Layout}. The steps of a layout run in this order: the pre layout
 * measures the minimum and preferred width, the width layout takes the width from the parent and the layout places
 * the children and computes the height.
 */
public interface ILayouted {

    /**
     * The layout that places the children of the view.
     * @return the layout
     */
    public Layout getLayout();

    /**
     * Measure the minimum and preferred width of the content.
     */
    public void performPreLayout();

    /**
     * Take the width of the view from the width of the parent and the width style.
     */
    public void performLayoutWidth();

    /**
     * Set a width the view can expect before the layout of the parent ran.
     * @param parentWidth the width of the parent's content
     */
    public void predictWidth( int parentWidth );

    /**
     * Move the content inside a box that is higher than the content, e.g. a table cell that is higher than its text.
     * @param alignmentBaseLine the baseline of the row the view is in
     */
    public void performLayoutVAlign( int alignmentBaseLine );

    /**
     * The baseline of the first line, measured from the top of the box.
     * @return the baseline
     */
    public int getFirstLineBaseLine();
}
