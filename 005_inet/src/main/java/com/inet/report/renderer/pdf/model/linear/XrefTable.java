/*
 * Writes classic cross-reference sections and their trailers for a PDF made of one or more chained
 * sections. Each table hands out consecutive object numbers through assignId. A table built from a
 * previous one shares its offset table, continues numbering where the previous one stopped, and
 * points back to it with /Prev. write looks up each object's byte offset by id, so every assigned
 * id must already be in the offset table unless offsets are omitted.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.font.FontUtils;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * The regular and linearized xref tables.
 */
public class XrefTable {

    private int                  startId = 1;
    private int                  nextId  = 1;
    private OffsetTable          offsets;
    private XrefTable            previous;

    /**
     * Byte position of this section in the file; OffsetTable.moveObject shifts it when an earlier
     * object changes length, and a following table writes it as /Prev.
     */
    private int                  offset;

    private IndirectStreamObject root;
    private byte[]               fileId;
    private int                  startXref;
    private int                  size;

    private DocumentInfo         info;

    private IndirectStreamObject encrypt;

    public XrefTable(OffsetTable offsetTable) {
        offsets = offsetTable;
    }

    public XrefTable(XrefTable previous) {
        offsets = previous.offsets;
        this.previous = previous;
        startId = nextId = previous.nextId;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setStartXref(int startxref) {
        this.startXref = startxref;
    }

    public void setRoot(IndirectStreamObject root) {
        this.root = root;
    }

    public void setInfo(DocumentInfo info) {
        this.info = info;
    }

    public void setEncrypt(IndirectStreamObject encrypt) {
        this.encrypt = encrypt;
    }

    public void setFileId(byte[] fileId2) {
        this.fileId = fileId2;
    }

    /**
     * Position just past the section's header lines, because size holds the byte count of the
     * header that write produced; it is meaningful only after write has run.
     */
    public int getTrailerOffset() {
        return size + getOffset();
    }

    public void assignId(IndirectStreamObject obj) {
        obj.setObjectNumber(nextId++);
    }

    public void write(MemoryStream memoryStream, boolean omitOffset) {
        // Only the section starting at id 1 also lists object 0 as the free entry, so its count is
        // one larger: ids 1 to 4 give the header "0 5", while a later section with ids 5 to 8
        // gives "5 4".
        boolean first = startId == 1;
        int insertAt = memoryStream.size();
        memoryStream.writeASCII("xref\n");
        if (first) {
            memoryStream.writeASCII("0 ");
        } else {
            memoryStream.writeIntAsString(startId);
            memoryStream.write(' ');
        }
        int length = nextId - startId + (first ? 1 : 0);
        memoryStream.writeIntAsString(length);
        memoryStream.write('\n');
        size = memoryStream.size() - insertAt;
        if (first) {
            memoryStream.writeASCII("0000000000 65535 f \n");
        }
        for (int id = startId; id < nextId; id++) {
            int m;
            // With omitOffset every entry is written as offset 0 and the offset table is not
            // consulted, so ids not yet in it do not throw.
            if (omitOffset) {
                m = 0;
            } else {
                m = offsets.getOffsetById(id);
            }
            memoryStream.write(FontUtils.getBytes(PdfConstants.OFFSET_FORMAT.get().format(m)));
            memoryStream.write(PdfConstants.XREF_USED_ENTRY);
        }
        memoryStream.writeASCII("trailer\n<<\n/Size ");
        // A lone table's /Size is its entry count including object 0, which equals nextId; a
        // chained table writes nextId directly, covering all numbers assigned across the chain.
        if (previous == null) {
            memoryStream.writeIntAsString(length);
            memoryStream.write('\n');
        } else {
            memoryStream.writeIntAsString(nextId);
            memoryStream.writeASCII("\n/Prev ");
            PdfWriterUtils.writeInt(memoryStream, previous.offset);
            memoryStream.write('\n');
        }
        if (root != null) {
            memoryStream.writeASCII("/Root ");
            root.writeContent(memoryStream);
        }
        if (info != null) {
            memoryStream.writeASCII("/Info ");
            info.writeContent(memoryStream);
        }
        if (encrypt != null) {
            memoryStream.writeASCII("/Encrypt ");
            encrypt.writeContent(memoryStream);
        }
        if (fileId != null) {
            memoryStream.write(PdfConstants.ID_KEY);
            memoryStream.write(FontUtils.getBytes("[<"));
            memoryStream.writeBytesAsHexString(fileId);
            memoryStream.write(FontUtils.getBytes(">\n<"));
            // The same file id fills both elements of the /ID array.
            memoryStream.writeBytesAsHexString(fileId);
            memoryStream.write(FontUtils.getBytes(">] "));
        }
        memoryStream.write(PdfConstants.STARTXREF_KEY);
        memoryStream.writeIntAsString(startXref);
        memoryStream.write(PdfConstants.EOF_MARKER);
    }
}
