package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * This class handles interactive actions in PDF documents, particularly for form elements like submit buttons.
 * It extends PdfAnnotationKind to provide functionality for PDF annotation actions.
 * The class manages flags that determine the behavior of actions such as form submissions.
 *
 */
public class Action2 extends PdfAnnotationKind {

    /**
     * Flag controlling the action's behavior
     */
    private int flags;

    /**
     * Creates a new Action2 object with the specified flags.
     *
     * @param doc The PDF document this action belongs to
     * @param flags Integer value containing action behavior flags
     */
    public Action2(PdfDocument doc, int flags) {
        super(doc, ObjectType.DIRECT);
        this.flags = flags;
    }

    /**
     * Writes the action content to the provided memory stream.
     * Only writes content if flags are non-zero.
     *
     * @param ms The memory stream to write the action content to
     */
    @Override
    protected void writeContent(MemoryStream ms) {
        // Zero flags write nothing, so an action built with 0 adds no /A entry at all.
        if (this.flags != 0) {
            // The flags are written in decimal, e.g. 4 gives "/A<</Flags 4" followed by a newline.
            ms.writeASCII("/A<</Flags " + this.flags);
            ms.write(10);
        }
    }

}
