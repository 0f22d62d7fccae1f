package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.ToUnicodeCMapWriter;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;

import javax.annotation.Nonnull;

/**
 * This object is used to map a character to another value. The data is the ToUnicode CMap of the given metrics.
 */
public class ToUnicodeStream extends PdfStream {

    private ToUnicodeCMapWriter metrics;

    /**
     * @param pdf the document
     * @param metrics the source of the CMap
     */
    public ToUnicodeStream(PdfDocument pdf, @Nonnull ToUnicodeCMapWriter metrics) {
        super(pdf, PdfObject.WriteMode.INDIRECT_FOOT);
        this.metrics = metrics;
    }

    @Override
    protected byte[] getData() {
        // The CMap is built when the data is requested, so it covers all characters reserved in
        // the metrics by then.
        return metrics.toCMap().toByteArray();
    }

    @Override
    protected boolean isIndirectStream() {
        return true;
    }
}
