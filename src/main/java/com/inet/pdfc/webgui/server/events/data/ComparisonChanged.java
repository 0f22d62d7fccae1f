package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.model.Comparison;

/**
 * Websocket message if a comparison was changed that a user has started.
 *
 */
@JsonData
public class ComparisonChanged
{

    /**
     * Set only by the two-argument constructor; the empty constructor leaves it null and removed
     * false.
     */
    private Comparison comparison;

    /**
     * True means the client should drop the comparison instead of updating it.
     */
    private boolean removed;

    /**
     * Create a websocket message if a comparison was changed that a user has started.
     */
    public ComparisonChanged()
    {

    }

    /**
     *
     * @param comparison comparison
     * @param removed true if comparison was removed
     */
    public ComparisonChanged(Comparison comparison, boolean removed)
    {
        this.comparison = comparison;
        this.removed = removed;
    }

    /**
     * Get the comparison which was changed
     *
     * @return the comparison
     */
    public Comparison getComparison()
    {
        return comparison;
    }

    /**
     * @return true, if the comparison was removed
     */
    public boolean isRemoved()
    {
        return removed;
    }
}
