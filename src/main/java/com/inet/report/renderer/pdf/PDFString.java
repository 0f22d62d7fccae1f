/*
 * Writes the wrapped text into a PDF stream as a name object: a '/' followed by the bytes
 * WriteUtil.writeNameAsBytes produces for the text.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PDFWritableDirect;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

public class PDFString implements PDFWritableDirect {

    private String text;

    public PDFString(String text) {
        this.text = text;
    }

    @Override
    public void writeDirect(MemoryStream out) {
        out.write('/');
        WriteUtil.writeNameAsBytes(text, out);
    }
}
