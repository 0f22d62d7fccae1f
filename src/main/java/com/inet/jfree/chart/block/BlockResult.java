package com.inet.jfree.chart.block;

import org.jfree.chart.block.EntityBlockResult;
import org.jfree.chart.entity.EntityCollection;

/**
 * A simple implementation of the {@link EntityBlockResult} interface.  The entity collection for
 * the result can be set by the block, and subsequently retrieved.
 */
public class BlockResult implements EntityBlockResult {

    private EntityCollection entities;

    /**
     * Creates a new instance.
     */
    public BlockResult() {
        // Starts empty, so getEntityCollection returns null until the block sets a collection.
        this.entities = null;
    }

    /**
     * Returns the entity collection for this result.
     *
     * @return The entity collection (possibly <code>null</code>).
     */
    public EntityCollection getEntityCollection() {
        return this.entities;
    }

    /**
     * Sets the entity collection for this result.
     *
     * @param entityCollection the collection (<code>null</code> permitted).
     */
    public void setEntityCollection(EntityCollection entityCollection) {
        // Replaces any previous collection; null clears it, and no copy is made, so later changes
        // by the caller are visible.
        this.entities = entityCollection;
    }

}
