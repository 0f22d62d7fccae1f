/*
 * Writes the linearization parameter dictionary body with one key per line: /Linearized 1.0, then
 * /L, /H, /O, /E, /N and /T. Their values come from the setters. Nothing is computed here, and
 * every number is 0 until its setter is called, so the written body reflects whatever values are
 * set at the moment writeBody runs.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.EncodingObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * The linearization parameter dictionary.
 */
public class LinearizedDictionary extends EncodingObject {

    /**
     * Each field is written under one key: length as /L, hintOffset and hintLength together as /H,
     * firstPageObject as /O, endOffset as /E, pageCount as /N and trailerOffset as /T.
     */
    private int length;
    private int hintOffset;
    private int hintLength;
    private int firstPageObject;
    private int endOffset;
    private int pageCount;
    private int trailerOffset;

    /**
     * @param doc File
     */
    public LinearizedDictionary(PdfDocument doc) {
        super(doc, IndirectStreamObject.IndirectKind.INDIRECT);
    }

    @Override
    protected void writeBody(MemoryStream memoryStream) {
        memoryStream.writeASCII("/Linearized 1.0\n");
        memoryStream.writeASCII("/L ");
        PdfWriterUtils.writeInt(memoryStream, length);
        memoryStream.write('\n');
        // The hint entry is an array of offset then length; e.g. offset 1200 and length 340 give
        // "/H [ 1200 340]", with no space before the closing bracket.
        memoryStream.writeASCII("/H [ ");
        PdfWriterUtils.writeInt(memoryStream, hintOffset);
        memoryStream.write(' ');
        PdfWriterUtils.writeInt(memoryStream, hintLength);
        memoryStream.write(']');
        memoryStream.write('\n');
        memoryStream.writeASCII("/O ");
        PdfWriterUtils.writeInt(memoryStream, firstPageObject);
        memoryStream.write('\n');
        memoryStream.writeASCII("/E ");
        PdfWriterUtils.writeInt(memoryStream, endOffset);
        memoryStream.write('\n');
        memoryStream.writeASCII("/N ");
        PdfWriterUtils.writeInt(memoryStream, pageCount);
        memoryStream.write('\n');
        memoryStream.writeASCII("/T ");
        PdfWriterUtils.writeInt(memoryStream, trailerOffset);
        memoryStream.write('\n');
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTrailerOffset(int trailerOffset) {
        this.trailerOffset = trailerOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public void setFirstPageObject(int firstPageObject) {
        this.firstPageObject = firstPageObject;
    }

    public void setPageCount(int pageTreeObject) {
        this.pageCount = pageTreeObject;
    }

    public void setHintLength(int hintLength) {
        this.hintLength = hintLength;
    }

    public void setHintOffset(int offset) {
        this.hintOffset = offset;
    }
}
