/*
 * Builds a numbered form XObject section for PDF output. It derives the form's resource name from
 * its number and writes the opening of the XObject dictionary, with its bounding box, into the
 * inherited buffer.
 */
package com.inet.report;

import com.inet.report.util.PdfBuffer;

public class PdfFormContext extends FormResourceSection {

    private int number;
    
    private byte[] data;
    
    PdfFormContext ( PdfExportWriter writer, int objNum, int lastObjNum, FormResourceSection parent, boolean newPage, int pageLen, int number ) {
        super(writer, objNum, lastObjNum, parent, newPage, pageLen);

        this.number = number;
    }
    
    
    byte[] finishStream () {
        // The name is built on the first call and cached, so later calls return the same array:
        // /Frm followed by the number as PdfBuffer.writeInt writes it.
        if ( data == null ) {
            PdfBuffer buf = new PdfBuffer();
            buf.write( BaseUtils.toBytes("/Frm"));
            buf.writeInt( number );
            data = buf.toByteArray();
        }
        
        return data;
    }


    /**
     * Writes the start of the form XObject dictionary with its bounding box (values in twips, written in points).
     */
    void writeBBox ( int leftX, int leftY, int rightX, int topY ) {
        buffer.write(BaseUtils.toBytes("<</Type/XObject/Subtype/Form"));
        buffer.write(BaseUtils.toBytes("/BBox["));
        buffer.writeDouble(leftX / 20d,  3);
        buffer.write(' ');
        buffer.writeDouble(leftY / 20d,  3);
        buffer.write(' ');
        buffer.writeDouble(rightX / 20d,  3);
        buffer.write(' ');
        buffer.writeDouble(topY / 20d,  3);
        // Only the BBox array is closed; the dictionary opened with << stays open, so more entries
        // can follow it.
        buffer.write(']');
    }
}
