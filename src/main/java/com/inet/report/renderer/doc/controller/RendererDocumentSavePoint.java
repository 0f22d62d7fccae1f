package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.base.RendererSavePoint;

import java.util.List;

/**
 * Save point of the {@link RendererDocument}: besides the base renderer state it keeps the number
 * of operations recorded so far, so a restore drops every operation written after the save point,
 * and the state of the fixed layout strategy.
 */
class RendererDocumentSavePoint extends RendererSavePoint {

    /** the lowest section bottom on the current page at the time of the save point */
    int maxYOffset;

    /** the current section start at the time of the save point */
    StartSection sectionStart;

    /** the number of operations at the time of the save point */
    private int operationCount;

    /**
     * Stores the current size of the operation list.
     *
     * @param operations the operations recorded so far
     */
    void updateSavePoint( List<DocumentOperation> operations ) {
        operationCount = operations.size();
    }

    /**
     * Removes all operations that were added after the save point was updated.
     *
     * @param operations the operations recorded so far
     */
    void restoreSavePoint( List<DocumentOperation> operations ) {
        for( int i = operations.size() - 1; i >= operationCount; i-- ) {
            operations.remove( i );
        }
    }
}
