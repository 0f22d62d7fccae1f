/*
 * Writes an action entry carrying a flags number into the dictionary it is written into, as a
 * direct object with no object number of its own.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

public class ActionAnnotation extends PdfObject {

    private int flags;

    public ActionAnnotation(PdfDocument document, int format) {
        super(document, ObjectKind.DIRECT);
        flags=format;
    }

    @Override
    protected void writeBody(MemoryStream os) {
        // A flags value of 0 writes nothing at all, so no action entry appears.
        if(flags != 0){
            os.writeASCII("/A<</Flags "+flags);
            os.write('\n');    
        }
    }
}
