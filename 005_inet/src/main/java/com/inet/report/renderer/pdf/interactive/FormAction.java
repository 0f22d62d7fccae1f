/*
 * Holds an action flag value and writes it as an /A entry inside the dictionary of whatever object
 * writes it, such as a push button.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class FormAction extends IndirectStreamObject {

    private int flags;

    /**
     * @param doc the PDF document
     * @param flag the action flags
     */
    public FormAction( PdfDocument doc, int flag ) {
        super( doc, IndirectKind.DIRECT );
        this.flags = flag;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( MemoryStream out ) {
        // A zero flag value writes nothing, leaving no /A entry.
        if( flags != 0 ) {
            out.writeASCII( "/A<</Flags " + flags ); //$NON-NLS-1$
            out.write( '\n' );
        }
    }

}
