/*
 * Represents a marked-content child by its MCID, written as a decimal number plus a trailing space
 * so consecutive references stay separated.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.util.MemoryStream;

public class MarkedContentItem implements IStructNode {

    /**
     * mcid identifier of marked content
     */
    private int mcid;

    public MarkedContentItem( int mcid ) {
        this.mcid = mcid;
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        stream.writeIntAsString( mcid );
        stream.write( ' ' );
    }
}
