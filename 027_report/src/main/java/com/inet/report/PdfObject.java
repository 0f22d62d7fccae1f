/*
 * Accumulates the bytes of one PDF indirect object in a ByteWriter. The constructor writes the
 * object header and caches the reference bytes, callers append content through the write methods
 * and collect children, and finish() closes the object according to objType, turning the children
 * into stream data or an array of references. Stream children are PdfDocument.PDFElement entries,
 * while array and outline children are PdfObject entries; once an object is closed its children
 * list is dropped. When streamRef is set, appendStreamTo reads the data from the owning document's
 * stream storage instead of the buffer.
 */
package com.inet.report;

import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Container for a PDF object and the bytes written for it.
 */
public class PdfObject implements Serializable {
    /**
     * &lt;&lt;Length in objects without filter
     */
    private static final byte[] lengthPrefix = ReportViewerSupport.stringToBytes(" <</Length ");
    /**
     * objectnumber 0 obj
     */
    private static final byte[] objStart = ReportViewerSupport.stringToBytes(" 0 obj");
    /**
     * &gt;&gt; end of dictionary
     */
    private static final byte[] dictEnd = ReportViewerSupport.stringToBytes(">>\nendobj\n");
    /**
     * objectnumber 0 R
     */
    private static final byte[] refSuffix = ReportViewerSupport.stringToBytes(" 0 R ");
    /**
     * end of the object
     */
    private static final byte[] endObj = ReportViewerSupport.stringToBytes("\nendobj\n");
    /**
     * objectnumber 0 obj null
     */
    private static final byte[] nullObj = ReportViewerSupport.stringToBytes(" 0 obj null endobj\n");
    /**
     * ends any stream object and the PDF dictionary for the stream
     */
    static final byte[] endStreamBytes = ReportViewerSupport.stringToBytes("\nendstream\nendobj\n");
    /**
     * /Filter /FlateDecode 
     */
    static final byte[] flateFilter = ReportViewerSupport.stringToBytes("/Filter /FlateDecode ");
    /**
     * &lt;&lt; /Filter /FlateDecode /Length 
     */
    static final byte[] flateDictStart = ReportViewerSupport.stringToBytes(" << /Filter /FlateDecode /Length ");
    /**
     * /Filter /FlateDecode /Length 
     */
    static final byte[] flateLengthKey = ReportViewerSupport.stringToBytes(" /Filter /FlateDecode /Length ");
    /**
     * Start of stream object
     */
    static final byte[] streamStart;
    /**
     * Closes a dictionary
     */
    static final byte[] dictEndSuffix;
    /**
     * The PdfObject has a StreamRef Index the position from where the data can be retrieved.
     */
    int streamRef = -1;
    /**
     * Set once the object has been finished.
     */
    private boolean finished = false;
    /**
     * Indicates if the object has been written.
     */
    boolean written = false;
    /**
     * Owning document; it supplies the compress and delegateStreams settings, the shared deflated
     * buffer, the stream storage and string writing.
     */
    PdfDocument document;
    /**
     * Object number in the document.
     */
    int objNum;
    /**
     * Object type
     */
    int objType;
    /**
     * Byte array for reference to objNum.
     */
    byte[] refBytes;
    /**
     * Parent in the outline tree; writeOutline writes the title, siblings and destination only
     * when it is set, and treats a null parent as the outline root.
     */
    PdfObject parent;
    /**
     * An Object[] with valueCount slots, or null when valueCount is 0 or less; writeOutline reads
     * slot 1 as the target page, slot 2 as the y position and slot 3 as the title.
     */
    Object values;
    /**
     * The children elements of this object.
     */
    ObjectList children;
    /**
     * Buffer of bytes for holding text associated with an object.
     */
    ByteWriter buffer;
    private boolean hidden = false;

    static {
        ReportViewerSupport.stringToBytes("\n/Length1 ");
        streamStart = ReportViewerSupport.stringToBytes(" >> stream\n");
        dictEndSuffix = ReportViewerSupport.stringToBytes(" >>");
    }

    /**
     * Constructor for a PDF object.
     * @param document
     * @param objNum
     * @param objType
     * @param parent
     * @param doArrayList Initialize this object with a children list?
     * @param valueCount  Size of object values
     */
    PdfObject(PdfDocument document, int objNum, int objType, PdfObject parent, boolean doArrayList, int valueCount) {
        this.document = document;
        this.objNum = objNum;
        this.objType = objType;
        if (doArrayList) {
            this.children = new ObjectList();
        }
        // The buffer is used twice: first to produce refBytes, then cleared with setSize(0) and
        // refilled with the header, so for object 7 refBytes holds "7 0 R " and the buffer starts
        // with "7 0 obj".
        this.buffer = new ByteWriter();
        this.buffer.writeNumber(this.objNum);
        this.buffer.write(refSuffix);
        this.refBytes = this.buffer.toByteArray();
        this.buffer.setSize(0);
        this.buffer.writeNumber(this.objNum);
        this.buffer.write(objStart);
        this.parent = parent;
        if (valueCount > 0) {
            this.values = new Object[valueCount];
        }
    }

    /**
     * Frees the children list and the buffer.
     */
    final void release() {
        // children is null after a finish or when no list was requested, so it is checked before
        // clearing.
        if (this.children != null) {
            this.children.clear();
        }
        if (this.buffer != null) {
            this.buffer.reset();
        }
    }

    /**
     * Chooses the closing form by objType: 5 becomes a stream, 10 a bare reference array, and 23
     * and 44 a reference array followed by " >>". Any other type leaves the buffer as callers
     * wrote it.
     */
    final void finish() {
        switch (this.objType) {
            case 5: {
                this.finishStream();
                return;
            }
            case 10: {
                this.finishArray(false);
                return;
            }
            case 23: {
                this.finishArray(true);
                return;
            }
            case 44: {
                this.finishArray(true);
                return;
            }
            default: {
                return;
            }
        }
    }

    private void finishStream() {
        // The finished flag makes closing happen once; a second call would otherwise append
        // another stream body.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // A stream without children gets PdfDocument's empty stream form followed by endobj.
        if (this.children == null || this.children.size() <= 0) {
            if (this.objType == 5) {
                PdfDocument.writeEmptyStream(this.buffer);
            } else {
                PdfDocument.writeEmptyValue(this.buffer);
            }
            this.buffer.write(endObj);
        } else {
            // Children write themselves into a separate buffer first, so their total size is known
            // before the /Length entry is written.
            ByteWriter childBuf = new ByteWriter();
            for (int i = 0; i < this.children.size(); i++) {
                PdfDocument.PDFElement pdfe;
                if ((pdfe = (PdfDocument.PDFElement) this.children.get(i)) != null) {
                    pdfe.writeTo(childBuf);
                } else if (ReportViewerSupport.isDetailEnabled()) {
                    ReportViewerSupport.logDebug((Object) ("pdf export:: objNum=" + this.objNum + "  element id = " + i + "   element: " + pdfe));
                }
            }
            // With delegateStreams set, the document writes the dictionary and the data itself,
            // using the header in buffer and the collected bytes.
            if (this.document.delegateStreams) {
                this.document.writeStream(this.buffer, childBuf, this.objNum, 0, true);
            } else {
                boolean useFlate = this.document.compress;
                if (useFlate) {
                    // When compressing, the length is taken after deflating, because /Length must
                    // match the bytes that actually follow "stream".
                    this.buffer.write(flateDictStart);
                    this.document.deflate(childBuf);
                    childBuf = this.document.deflated;
                    this.buffer.writeNumber(childBuf.size());
                } else {
                    this.buffer.write(lengthPrefix);
                    this.buffer.writeNumber(childBuf.size());
                }
                this.buffer.write(streamStart);
                childBuf.writeTo(this.buffer);
                // The shared deflated buffer is reset only after its bytes are copied, because
                // childBuf may be that same buffer; the reset leaves it empty for the next stream.
                this.document.deflated.reset();
                this.buffer.write(endStreamBytes);
            }
        }
        // Dropping the list frees the children; the finished flag keeps later finish calls from
        // touching the null list.
        this.children = null;
    }

    private void finishArray(boolean isDict) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        if (this.children == null || this.children.size() <= 0) {
            PdfDocument.writeEmptyValue(this.buffer);
        } else {
            // Bytes 91 and 93 are '[' and ']'. Each child must be a PdfObject, and because each
            // refBytes ends in a space, children 3 and 4 give "[3 0 R 4 0 R ]".
            this.buffer.write(91);
            for (int i = 0; i < this.children.size(); i++) {
                PdfObject kid = (PdfObject) this.children.get(i);
                this.buffer.write(kid.refBytes);
            }
            this.buffer.write(93);
        }
        // " >>" closes the dictionary around the array for types 23 and 44.
        if (isDict) {
            this.buffer.write(dictEndSuffix);
        }
        this.buffer.write(endObj);
        this.children = null;
    }

    /**
     * Appending the Bytes to the StreamObject.
     * @param bw     Buffer for appending the bytes (from PdfObject)
     * @return int   Number of bytes written to stream
     */
    final int appendStreamTo(ByteWriter bw) {
        // get the data from the stream storage or from the own buffer
        byte[] data = null;
        int nBytes = 0;
        // A streamRef of -1 means the bytes live in this object's buffer; otherwise they are
        // fetched from the document's stream storage by that index.
        if (this.streamRef != -1) {
            data = this.document.streamStorage.getData(this.streamRef);
            nBytes = data.length;
        } else {
            data = this.buffer.getBuffer();
            // Only the first size() bytes of the backing array count as written data.
            nBytes = this.buffer.size();
        }
        if (data != null) {
            bw.write(data, 0, nBytes);
        } else {
            ReportViewerSupport.logMessage((Object) ("append to stream: data not found in " + this.objType));
        }
        return nBytes;
    }

    /**
     * The list is created on first use, so objects constructed without one can still collect
     * children.
     */
    final void addElement(Object o) {
        if (this.children == null) {
            this.children = new ObjectList();
        }
        this.children.add(o);
    }

    final void addUniqueElement(Object o) {
        if (this.children == null) {
            this.children = new ObjectList();
        } else if (this.children.indexOf(o) != -1) {
            return;
        }
        this.children.add(o);
    }

    final void truncateElements(int depth) {
        // Removes at most one element, the last one, and only when more than depth children are
        // present; with 5 children and depth 3, one call leaves 4.
        if (this.children != null && this.children.size() > depth) {
            this.children.remove(this.children.size() - 1);
        }
    }

    final Object getElement(int id) {
        // Returns null when no children list exists.
        return this.children == null ? null : this.children.get(id);
    }

    final void setValue(int id, Object v) {
        Object[] vals = (Object[]) this.values;
        vals[id] = v;
    }

    final Object getValue(int id){
        Object[] vals = (Object[]) this.values;
        return vals[id];
    }

    final void writeBytes(byte[] b) {
        this.buffer.write(b);
    }

    final void writeByte(byte b) {
        this.buffer.write(b);
    }

    final void writeNumber(int n) {
        this.buffer.writeNumber(n);
    }

    final void writeNullObject() {
        // Discards everything written so far and replaces the object with a null body, so object 9
        // becomes "9 0 obj null endobj".
        this.buffer.setSize(0);
        this.buffer.writeNumber(this.objNum);
        this.buffer.write(nullObj);
    }

    final boolean isActive() {
        return !this.hidden;
    }

    final void writeOutline(PdfObject prev, PdfObject next) {
        // Title, parent, siblings and destination are written only for items with a parent; the
        // root gets only its /First and /Last entries.
        if (this.parent != null) {
            this.buffer.write(ReportViewerSupport.stringToBytes(" /Title "));
            String title = (String) getValue(3);
            byte[] titleBytes = null;
            boolean unicode = true;
            try {
                // The title is encoded as UTF-16BE after the FE FF byte order mark, which is the
                // PDF form of a Unicode text string; "A" becomes FE FF 00 41.
                titleBytes = title.getBytes("UTF-16BE");
                byte[] b = new byte[2 + titleBytes.length];
                b[0] = (byte) 0xFE;
                b[1] = (byte) 0xFF;
                System.arraycopy(titleBytes, 0, b, 2, titleBytes.length);
                titleBytes = b;
            } catch (UnsupportedEncodingException e) {
                unicode = false;
            }
            // If the UTF-16BE charset is unavailable, the title falls back to stringToBytes.
            if (!unicode) {
                titleBytes = ReportViewerSupport.stringToBytes(title);
            }
            this.document.writeString(titleBytes, this.buffer, this, 0);
            this.buffer.write(ReportViewerSupport.stringToBytes(" /Parent "));
            this.buffer.write(this.parent.refBytes);
            if (prev != null) {
                this.buffer.write(ReportViewerSupport.stringToBytes(" /Prev "));
                this.buffer.write(prev.refBytes);
            }
            if (next != null) {
                this.buffer.write(ReportViewerSupport.stringToBytes(" /Next "));
                this.buffer.write(next.refBytes);
            }
            PdfObject page = (PdfObject) getValue(1);
            // The destination is written as /XYZ 0 y 0: left 0, top y and zoom 0, which in PDF
            // keeps the viewer's current zoom.
            int y = ((Integer) getValue(2)).intValue();
            this.buffer.write(ReportViewerSupport.stringToBytes(" /Dest ["));
            this.buffer.write(page.refBytes);
            this.buffer.write(ReportViewerSupport.stringToBytes(" /XYZ 0 "));
            this.buffer.writeNumber(y); // top
            this.buffer.write(ReportViewerSupport.stringToBytes(" 0]\n"));
        }
        // /First and /Last point to the first and last children; a child that is null or has no
        // refBytes is logged and its entry is left out.
        if (this.children != null && this.children.size() > 0) {
            PdfObject first = (PdfObject) this.children.get(0);
            PdfObject last = (PdfObject) this.children.get(this.children.size() - 1);
            if (first != null && first.refBytes != null) {
                this.buffer.write(ReportViewerSupport.stringToBytes(" /First "));
                this.buffer.write(first.refBytes);
            } else {
                ReportViewerSupport.logMessage((Object) ("PDF Export first elem=" + first + " obj ID=" + new String(this.refBytes)));
            }
            if (last != null && last.refBytes != null) {
                this.buffer.write(ReportViewerSupport.stringToBytes(" /Last "));
                this.buffer.write(last.refBytes);
            } else {
                ReportViewerSupport.logMessage((Object) ("PDF Export last elem=" + last + " obj ID=" + new String(this.refBytes)));
            }
        }
        // The closing ">>" and endobj are written for root and items alike, and written then marks
        // the object as done.
        this.buffer.write(dictEnd);
        this.written = true;
    }

    /**
     * Replaces the buffer with a complete placeholder object made of the header, an empty value
     * and endobj; earlier content is discarded along with the old buffer.
     */
    final void resetBuffer() {
        this.buffer = new ByteWriter();
        this.buffer.writeNumber(this.objNum);
        this.buffer.write(objStart);
        PdfDocument.writeEmptyValue(this.buffer);
        this.buffer.write(endObj);
    }

    /**
     * Appends po's children after this object's own; the element objects are shared between both
     * lists.
     */
    final void addChildrenOf(PdfObject po) {
        if (po.children == null) {
            return;
        }
        if (this.children == null) {
            this.children = new ObjectList();
        }
        this.children.addAll(po.children);
    }

    /**
     * Builds a new list with po's children first and this object's children after them, so po [a,
     * b] and this [c] give [a, b, c]; nothing changes when po has no children.
     */
    final void prependChildrenOf(PdfObject po) {
        if (po.children == null || po.children.size() <= 0) {
            return;
        }
        ObjectList list = new ObjectList();
        list.addAll(po.children);
        if (this.children != null && this.children.size() != 0) {
            list.addAll(this.children);
        }
        this.children = list;
    }

    final int getChildCount() {
        return this.children == null ? 0 : this.children.size();
    }
}
