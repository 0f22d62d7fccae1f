/*
 * Picks a decoder for an image byte range by its leading bytes and offers helpers that draw error
 * text into images. createDecoder copies the range and may first try a pixbuf decoder loaded by
 * reflection. It then dispatches on the first two bytes to the WMF, OLE, BMP or raw decoder, or to
 * a generic decoder for any other first byte. Exceptions from the dispatch become a MessageImage
 * holding the exception text, and unmatched data becomes one saying UnknownImage. OleDecoder calls
 * back into createDecoder for its embedded payload.
 */
package com.inet.report.encode;

import com.inet.report.ImageUtil;
import com.inet.report.ReportLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public abstract class ImageDecoders {

    /**
     * Shared by all callers; the first failure of the pixbuf path turns it off for good.
     */
    public static boolean usePixbuf = false;

    /**
     * Cached after the first lookup so the class is loaded only once.
     */
    static Class pixbufDecoderClass;

    public static Component getComponent() {
        return ImageUtil.dummyComponent;
    }

    public static EncodedImage createErrorDecoder(String msg) {
        return new MessageImage(msg);
    }

    public static EncodedImage createDecoder(byte[] bytes, int start, int length) {
        // Zero length means no image at all rather than an error image.
        if (length == 0) {
            return null;
        }
        // The decoders work on their own copy indexed from 0, so later changes to the caller's
        // array do not reach them.
        byte[] img = new byte[length];
        System.arraycopy(bytes, start, img, 0, length);
        if (usePixbuf) {
            try {
                if (pixbufDecoderClass == null) {
                    pixbufDecoderClass = ReportLogger.loadClassByName("com.inet.report.encode.ImageDecoderPixbuf");
                }
                BinaryImage decoder = (BinaryImage) pixbufDecoderClass.newInstance();
                decoder = decoder.withBytes(img);
                if (decoder.getImage() != null) {
                    return decoder;
                }
            } catch (Throwable e) {
                usePixbuf = false;
            }
        }
        try {
            // detect the format from the first two bytes
            switch (img[0]) {
                case (byte) 0xD7:
                    if (img[1] == (byte) 0xCD) {
                        return new WmfDecoder(img, 0, length);
                    }
                    break;
                case 0x15:
                    if (img[1] == 0x1C) {
                        return new OleDecoder(img, 0, length);
                    }
                    break;
                case 'B':
                    if (img[1] == 'M') {
                        return new BmpDecoder(img, 0, length);
                    }
                    break;
                case 'r':
                    if (img[1] == 'a') {
                        return new RawImageDecoder(img, 0, length);
                    }
                    break;
                default:
                    GenericImageDecoder fallback = new GenericImageDecoder(img, 0, length);
                    if (fallback.getImage() != null) {
                        return fallback;
                    }
                    break;
            }
        } catch (Exception e) {
            ReportLogger.logTrace(e);
            return createErrorDecoder(e.toString());
        }
        return createErrorDecoder("UnknownImage");
    }

    public static Image createTextImage(String text) {
        // A null text is drawn as "null".
        text = String.valueOf(text);
        // A 1×1 image supplies font metrics so the text can be measured before the real image is
        // sized.
        Image dummyImg = ImageUtil.createBlankImage(1, 1);
        Graphics g2 = dummyImg.getGraphics();
        FontMetrics fm = g2.getFontMetrics();
        int tw = fm.stringWidth(text);
        // Leaves one pixel of margin on each side.
        Image img = ImageUtil.createBlankImage(tw + 2, fm.getHeight() + 2);
        Graphics g = img.getGraphics();
        g.setColor(Color.red);
        g.drawString(text, 1, fm.getAscent());
        return img;
    }

    public static Image createTextBox(String text, int width, int height) {
        text = String.valueOf(text);
        Image img = ImageUtil.createBlankImage(width, height);
        Graphics g2 = img.getGraphics();
        FontMetrics fm = g2.getFontMetrics();
        text = ImageUtil.wrapText(text, fm, width);
        g2 = img.getGraphics();
        g2.setColor(Color.lightGray);
        // A light gray frame and cross mark the placeholder area.
        g2.drawRect(0, 0, width - 1, height - 1);
        g2.drawLine(0, 0, width, height);
        g2.drawLine(width, 0, 0, height);
        g2.setColor(Color.red);
        int y = fm.getAscent();
        int idx2 = 0;
        int idx = text.indexOf('\n', idx2);
        // Each line ending at '\n' is drawn one font height below the previous; the text after the
        // last newline is drawn after the loop.
        while (idx >= 0) {
            g2.drawString(text.substring(idx2, idx), 1, y);
            y += fm.getHeight();
            idx2 = idx + 1;
            idx = text.indexOf('\n', idx2);
        }
        g2.drawString(text.substring(idx2), 1, y);
        return img;
    }

}
