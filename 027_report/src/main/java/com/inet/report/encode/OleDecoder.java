/*
 * Unwraps an OLE-packaged image. renderImage checks the two-byte signature and reads the type,
 * class and program id strings, which are only logged. It then locates the embedded data block and
 * hands it back to ImageDecoders.createDecoder, returning that decoder's scaled image. All reads
 * share one cursor, offset, so the skips between them must follow the byte layout.
 */
package com.inet.report.encode;

import com.inet.report.Engine;
import com.inet.report.ReportLogger;

import java.awt.Image;

/**
 * ole parser
 */
public final class OleDecoder extends BinaryImage {

    private int offset;

    public OleDecoder() {
    }

    public OleDecoder(byte[] bytes, int start, int length) {
        super(bytes, start, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Image renderImage(int MW, int MH) {
        offset = this.start;
        // 21 and 28 are the 0x15 0x1C signature that ImageDecoders dispatches on.
        if (bytes[offset] != 21 || bytes[offset + 1] != 28) {
            fail("NoOLEObject");
        }
        offset += 2;
        int oletable = readShort();
        // The table length counts from just after its own field, and offset jumps to that end once
        // the names are read.
        int oletableEnd = offset + oletable;
        offset += 4;
        int ole_type_len = readShort();
        int ole_class_len = readShort();
        offset += 8;
        String oleType = readString(ole_type_len);
        String oleClass = readString(ole_class_len);
        ReportLogger.logMessage("oleType:" + oleType);
        ReportLogger.logMessage("oleClass:" + oleClass);
        offset = oletableEnd;
        offset += 4;
        int program_id_len = readShort();
        offset += 2;
        String oleProgId = readString(program_id_len);
        ReportLogger.logMessage("oleProgId:" + oleProgId);
        offset += 8;
        int blocksize = readInt();
        ReportLogger.logMessage("OLE format: length=" + length + " ,idx=" + offset + " ,blocksize=" + blocksize);
        // The block must end within this image's range, start plus length.
        if (blocksize + offset > this.start + length) {
            throw new RuntimeException("Error in OLE format: length=" + length + " ,idx=" + offset + " ,blocksize=" + blocksize);
        }
        // The general dispatcher decodes the payload, so it may be any supported format, including
        // another OLE wrapper.
        EncodedImage decoder = ImageDecoders.createDecoder(bytes, offset, blocksize);
        if (decoder == null) {
            errorMessage = Engine.getMsgStatic().getMsg("UnknownOleType", new Object[] {oleType, oleClass, oleProgId});
            ReportLogger.logMessage(errorMessage);
        }
        // Drops the buffer once the payload decoder holds its own copy.
        bytes = null;
        return decoder == null ? null : decoder.getScaledImage(MW, MH);
    }

    private int readShort() {
        int v = (bytes[offset] & 0xFF) + (bytes[offset + 1] << 8);
        offset += 2;
        return v;
    }

    private int readInt() {
        int v = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + (bytes[offset + 3] << 24);
        offset += 4;
        return v;
    }

    private String readString(int ole_type_len) {
        // Reads len-1 bytes in the platform default charset but advances by len, so the last
        // counted byte is skipped.
        String txt = new String(bytes, offset, ole_type_len - 1);
        offset += ole_type_len;
        return txt;
    }

}
