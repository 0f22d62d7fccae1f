package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.permissions.PathPermissionException;

/**
 * Thrown when the total page count is not available yet. Registers itself as pending
 * element of the engine and saves the current state so the element can be laid out later.
 */
public class PageTotal extends RuntimeException {

    /**
     * A field to be populated in later rendering.
     */
    Element element;

    /**
     * Saved busy state of the engine.
     */
    int savedX;

    /**
     * Total page count to use instead of the given one, or -1.
     */
    int targetY = -1;

    /**
     * The saved page number from the engine.
     */
    private int savedAlign;

    /**
     * Top position of the element when it is laid out.
     */
    private int top;

    /**
     * The saved current y position of the engine.
     */
    private int savedZ;

    /**
     * Report instance saved for later rendering
     */
    private Report engine;

    /**
     * The saved flags of the engine.
     */
    private int savedFlags;

    /**
     * Reference to the field resulting in this object's creation.
     */
    Object data;

    /**
     * Registers this object as pending element and saves the state of the engine.
     * @param source the engine
     */
    public PageTotal( Report source ) {
        // The constructor does more than build the exception: it registers the pending element and
        // snapshots the engine, so simply creating one has side effects.
        super( "Total Page Count not supported in this context." );
        // The pending list is created on first use.
        if( source.getPendingElements() == null ) {
            source.setPendingElements( new ObjectList() );
        }
        source.getPendingElements().addElement( this );

        source.setPrepared( true );
        // savedX holds busyState, savedAlign holds pageNumber and savedZ holds currentY. restore
        // writes them back in the same pairing.
        this.savedX = source.busyState;
        this.savedAlign = source.pageNumber;
        this.savedZ = source.currentY;
        this.engine = source;
        this.savedFlags = source.getCurrentFlags();
    }

    /**
     * Restores the saved state and lays out the pending element.
     * @param totalPages the total page count
     */
    void restore( int totalPages ) throws PathPermissionException {

        // Without an element nothing is restored, not even the engine state.
        if( element == null ) {
            return;
        }
        engine.busyState = savedX;
        engine.currentY = savedZ;
        engine.pageNumber = savedAlign;
        engine.setFlags( savedFlags );

        engine.renderGroupHeaderRange( engine.rowCursor, 0 );

        // targetY overrides the given total unless it is -1.
        engine.setTotalPages( targetY != -1
                                      ? targetY
                                      : totalPages );

        if( element.anchoredBottom ) {
            // For example, page height 15840, saved y 1000 and bottom offset 200 give a top of
            // 14640.
            top = engine.pageHeight - savedZ
                            - element.bottomOffset;
        } else {
            top = element.topOffset;
        }
        switch( element.elementType ) {
            case 36:
                engine.layoutField( (FieldElement) element, top );
                break;
            case 35:
                engine.layoutText( (Text) element, top );
                break;
        }
        // Elements of any other type are not laid out but are still marked as no longer pending.
        element.layoutPending = false;
    }

}
