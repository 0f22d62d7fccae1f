package com.inet.report.renderer.xlsx;

/**
 * The parts that belong to one worksheet besides its cells: a drawing part and a comments part.
 */
class SheetInfo
{
    private boolean hasDrawing;

    private boolean hasComments;

    /**
     * @return true if the sheet has a drawing part
     */
    boolean hasDrawing()
    {
        return hasDrawing;
    }

    /**
     * @param hasDrawing true if the sheet has shapes or pictures
     */
    void setHasDrawing( boolean hasDrawing )
    {
        this.hasDrawing = hasDrawing;
    }

    /**
     * @return true if the sheet has a comments part
     */
    boolean hasComments()
    {
        return hasComments;
    }

    /**
     * @param hasComments true if cells of the sheet have comments
     */
    void setHasComments( boolean hasComments )
    {
        this.hasComments = hasComments;
    }
}
