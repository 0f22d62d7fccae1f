/*
 * Builds the hint stream bytes of a linearized PDF. build first lets every page look up its shared
 * objects in a new shared object table. It then bit-packs the page offset table followed by the
 * shared object table into memory. The byte position where the second table starts is written as
 * the /S entry, and getData hands the packed bytes to the base stream class.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.ByteStreamObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.BitWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Hint stream containing the page offset and the shared object hint tables.
 */
public class LinearHintStream extends ByteStreamObject {

    /**
     * Packed table bytes; this stays null until build has run.
     */
    private byte[] data;
    private int    hintOffset;

    /**
     * @param doc        File
     */
    public LinearHintStream(PdfDocument doc) {
        super(doc, IndirectStreamObject.IndirectKind.INDIRECT);
    }

    public void build(List<LinearPage> pages, OffsetTable offsets, Collection<IndirectStreamObject> sharedObjects) {
        SharedObjectHints sharedObjectHints = new SharedObjectHints(offsets, pages.get(0), sharedObjects);
        for (LinearPage page : pages) {
            // This must run before PageOffsetHints is created, because that constructor sizes its
            // bit fields from each page's shared index list.
            page.computeSharedIndices(sharedObjectHints);
        }

        PageOffsetHints pageOffsetHints = new PageOffsetHints(pages, offsets.getOffset(pages.get(0).getPageTree()));

        MemoryStream memoryStream = new MemoryStream();
        BitWriter hintStream = new BitWriter(memoryStream);
        try {
            pageOffsetHints.write(hintStream);
            hintStream.flush();
            // Taken after the flush, so the shared object table starts on a byte boundary; e.g. a
            // 37-byte page table gives "/S 37".
            hintOffset = memoryStream.size();
            sharedObjectHints.write(hintStream);
            hintStream.flush();
        } catch (IOException ex) {
            // memory only
            throw new RuntimeException(ex);
        }
        data = memoryStream.toByteArray();
    }

    @Override
    protected void writeExtraEntries(MemoryStream memoryStream) {
        super.writeExtraEntries(memoryStream);
        memoryStream.writeASCII("/S " + hintOffset + "\n");
    }

    @Override
    protected byte[] getData() {
        return data;
    }
}
