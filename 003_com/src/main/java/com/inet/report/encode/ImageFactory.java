package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.GraphicsUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ImageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * This factory decodes a blob into an image. During this process the type of
 * blob is analyzed and a suitable Object is returned that will display this
 * image.
 */
public abstract class ImageFactory {

    /**
     * If this variable is true the pixbuf image library will be used for
     * decoding.
     */
    private static boolean usePixbuf = false;

    /**
     * This class reference is a speed optimization so Class.forName will not be
     * called each image.
     */
    private static Class pixbufDecoderClass;

    /**
     * Return a component that can be used for creating images and other awt
     * elements.
     *
     * @return a component
     */
    public static Component getDefaultComponent() {
        return ImageUtil.DEFAULT_COMPONENT;
    }

    /**
     * @param s the error message
     * @return BlobImage
     */
    public static BlobImage createErrorImage(String s) {
        return new ErrorImage(s);
    }

    /**
     * Creates either a <code>BlobImage</code> instance or <code>null</code>.
     *
     * @param blob must be either a byte[] or a <code>Blob</code> object
     * @exception ReportException thrown when <var>blob</var> is not
     *            <code>null</code> and has no instance of a supported blob type
     * @return a new BlobImage instance or <code>null</code>
     */
    public static BlobImage fromObject(Object blob) throws ReportException {
        // A null value yields null rather than an error image, so callers must treat null as "no
        // picture".
        if (blob == null) {
            return null;
        }

        if (blob instanceof byte[]) {
            return decodeBytes((byte[])blob, 0, ((byte[])blob).length);
        } else if (blob instanceof java.sql.Blob) {
            Blob blobObj = (java.sql.Blob)blob;

            try {
                // JDBC blob positions start at 1. The cast to int limits a blob to
                // Integer.MAX_VALUE bytes; a longer length wraps around.
                byte[] bytes = blobObj.getBytes(1, (int)blobObj.length());
                return decodeBytes(bytes, 0, bytes.length);
            } catch (SQLException e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e.getMessage());
                }
                // A failed read becomes a visible error image instead of an exception, so the
                // report keeps rendering.
                return createErrorImage(e.getMessage());
            }
        }
        // Only byte[] and java.sql.Blob are accepted; any other non-null type fails here.
        throw ReportExceptionFactory.createReportException(ErrorCode.UnknownBlobType, blob
            .getClass().getName());
    }

    /**
     * Creates a <i>BlobImage</i> interface from the given bytes. The bytes are
     * decoded to identify the apropriate encoding. If there is no decoder
     * available or the image is corrupt the returned image contains a error
     * message.
     *
     * @param buffer a buffer that contains the bytes of the image
     * @param offset the start offset of the image
     * @param length lenght of the decoded image
     * @return a new BlobImage
     */
    public static BlobImage decodeBytes(byte[] buffer, int offset, int length) {
        // An empty range is treated like a missing image and yields null, not an error image.
        if (length == 0) {
            return null;
        }
        // The decoders get their own copy starting at 0, so later changes to the caller's buffer
        // cannot affect a decoded image.
        byte[] newBuffer = new byte[length];
        System.arraycopy(buffer, offset, newBuffer, 0, length);
        // Once the pixbuf decoder throws, usePixbuf is cleared for the whole JVM, and every later
        // call goes straight to the built-in decoders.
        if (usePixbuf) { //true: use the pixbuf library
            try {
                if (pixbufDecoderClass == null) {
                    pixbufDecoderClass = BaseUtils.classForName("com.inet.report.encode.ImageDecoderPixbuf");
                }
                ImageDecoder decoder = (ImageDecoder)pixbufDecoderClass.newInstance();
                BlobImage id = decoder.decode(newBuffer);
                // A pixbuf result without an image is not returned; decoding falls through to the
                // built-in decoders below.
                if (id.getImage() != null) {
                    return id;
                }
            } catch (Throwable e) {
                usePixbuf = false;
            }//if pixbuf fails continue with our own decoder
        }
        try {
            // The format is chosen from the first two bytes. A one-byte buffer makes the
            // second-byte check throw, which the catch below turns into an error image.
            switch (newBuffer[0]) {
                case (byte)0x72: { // Raw RGB or CMYK encoded Image
                    if ('a' == newBuffer[1]) {
                        return new RawImageDecoder(newBuffer, 0, length);
                    }
                    break;
                }
                case (byte)0x15: { // OLE embedded image or OLE independant image
                    // Only the second byte is checked for this OLE type, so OLE data with any
                    // other value falls to the unknown-image result.
                    if (28 == newBuffer[1]) {//the OLE title record includes the ColorData record. So it is a bitmap
                        return new OleDecoder(newBuffer, 0, length);
                    }
                    break;
                }
                case (byte)0x42: { // Windows Bitmap
                    if (0x4d == newBuffer[1]) { // 'B'<<8 | 'M'
                        return new BmpDecoder(newBuffer, 0, length);
                    }
                    break;
                }
                case (byte)0xd7: { // Windows Metafile
                    if ((byte)0xcd == newBuffer[1]) {
                        return new WmfDecoder(newBuffer, 0, length);
                    }
                    break;
                }
                // Any unrecognised leading byte is handed to the standard decoder, which returns
                // null when it cannot decode the data.
                default: {
                    ImageDecoder id = new StandardImage(newBuffer, 0, length);
                    if (id.getImage() != null) {
                        return id;
                    }
                    break;
                }
            }
        } catch (Exception exc) {
            BaseUtils.printStackTrace(exc);
            return createErrorImage(exc.toString());
        }
        // Reached when a signature byte matched but the second byte did not, or when the standard
        // decoder found no image.
        return new ErrorImage(ErrorCode.UnknownImage);
    }

    /**
     * Returns a image with the given text
     *
     * @param msg text to display
     * @return new image instance
     */
    public static Image createErrorText(String msg) {
        msg = String.valueOf(msg);
        // A 1x1 scratch image only supplies font metrics so the real image can be sized to the
        // text.
        FontMetrics fontM = GraphicsUtils.createImage(1, 1).getGraphics().getFontMetrics();

        // Two extra pixels around the text. The text starts at x=1, and the baseline sits at the
        // ascent.
        int w = fontM.stringWidth(msg) + 2;
        int h = fontM.getHeight() + 2;

        Image ret = GraphicsUtils.createImage(w, h);
        Graphics g = ret.getGraphics();
        g.setColor(Color.red);
        g.drawString(msg, 1, fontM.getAscent());

        return ret;
    }

    /**
     * Returns a image with the given text in a box with the given size
     *
     * @param s text to display
     * @param width of the image
     * @param height of the image
     * @return new image instance
     */
    public static Image createTextImage(String s, int width, int height) {
        s = String.valueOf(s); // null-->"null"
        Image img = GraphicsUtils.createImage(width, height);
        Graphics g0 = img.getGraphics();
        FontMetrics fontM = g0.getFontMetrics();

        s = GraphicsUtils.wrapText(s, fontM, width);

        Graphics g = img.getGraphics();
        g.setColor(Color.lightGray);
        // The gray box and diagonals frame the placeholder, and the red text is drawn on top.
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawLine(0, 0, width, height);
        g.drawLine(width, 0, 0, height);
        g.setColor(Color.red);
        int ypos = fontM.getAscent();
        int fheight = fontM.getHeight();
        int start = 0;
        // Each newline inserted by wrapText starts a new line one font height lower. Text past the
        // bottom edge is clipped.
        int p = s.indexOf('\n', start);
        while (p >= 0) {
            g.drawString(s.substring(start, p), 1, ypos);
            start = p + 1;
            ypos += fheight;
            p = s.indexOf('\n', start);
        }
        // The text after the last newline, or the whole text when there is none.
        g.drawString(s.substring(start), 1, ypos);
        return img;
    }
}
