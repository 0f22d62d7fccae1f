package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.SkipDotNetCapitalizing;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for byte-buffer image decoders: holds the encoded bytes and caches the last decoded image
 * together with the size it was decoded for.
 */
@SkipDotNetCapitalizing
public abstract class AbstractDecoder implements Decoder {

    protected byte[] buffer;
    protected int offset;
    protected int length;
    /**
     * The cached image and its size are transient and not written by writeExternal, so after
     * readExternal the first getImage call decodes again.
     */
    private transient Image image;
    private transient int imageW;
    private transient int imageH;
    private transient int hash = 0; // cached result of hashCode, 0 if not computed

    public AbstractDecoder() {
        // for externalize
    }

    AbstractDecoder(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * sets the buffering
     * 
     * @param buffer the byte buffer
     * @param offset start
     * @param length length
     */
    public void setBuffer(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Re-checks under the lock so that concurrent callers with a null image decode only once. On
     * failure it stores an error image of w x h but leaves imageW/imageH unchanged.
     */
    private synchronized void decodeImageSynchronized(int w, int h) {
        if (image == null) { // check again because maybe it is set in another thread
            try {
                image = decodeImage(w, h);
                imageW = w;
                imageH = h;
            } catch (Exception e) {
                BaseUtils.error(e);
                image = DecoderFactory.getErrorImage(e.getLocalizedMessage(), w, h);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleX() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleY() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(int w, int h) {
        // The unsynchronized check skips taking the lock when a matching image is already cached.
        if (image == null || w != imageW || h != imageH) {
            decodeImageSynchronized(w, h);
        }
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        // Measures a 100x100 request and converts pixels to twips, e.g. 80 px * 15 = 1200 twips.
        return getImage(100, 100).getWidth(null) * 15; // 15 twips per pixel
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        return getImage(100, 100).getHeight(null) * 15; // 15 twips per pixel
    }

    /**
     * Decodes an image with the given size.
     * 
     * @param w width in pixel
     * @param h height in pixel
     * @return the image
     * @throws Exception if the image loading failed
     */
    abstract Image decodeImage(int w, int h) throws Exception;

    /**
     * Writes the decoder to the external object.
     * 
     * @param output the output
     * @throws IOException if the write failed
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(buffer);
        output.writeInt(offset);
        output.writeInt(length);
    }

    /**
     * Reads the decoder from the external object.
     * 
     * @param input the input
     * @throws IOException if the read failed
     * @throws ClassNotFoundException if the read failed
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        buffer = (byte[])input.readObject();
        offset = input.readInt();
        length = input.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash covers the whole buffer array, not just the offset/length range, in the same
        // way as the String hash (h = 31*h + b).
        if (hash != 0)
            return hash;
        int h = 0;
        for (int i = 0; i < buffer.length; i++) {
            h = 31 * h + buffer[i];
        }
        hash = h;
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        AbstractDecoder dec = (AbstractDecoder)obj;
        // Different hashes reject cheaply before the byte-by-byte comparison.
        if (dec.hashCode() != hashCode())
            return false;
        if (dec.buffer.length != buffer.length)
            return false;
        for (int i = 0; i < buffer.length; i++) {
            if (dec.buffer[i] != buffer[i])
                return false;
        }
        return true;
    }

    /**
     * Defines the decoder as the single page mode.
     * 
     * @return always false
     */
    @Override
    public boolean isMultiPage() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image createThumbnail(int maxW, int maxH) {
        return scaleDownKeepAspectRatio(getImage(maxW, maxH), maxW, maxH);
    }

    /**
     * Only ever shrinks. An image that already fits is returned as is.
     */
    protected static Image scaleDownKeepAspectRatio(Image image, int maxW, int maxH) {
        int insW = image.getWidth(null);
        int w = insW;
        int h = image.getHeight(null);

        if (w <= maxW && h <= maxH) {
            return image;
        }

        // Cross-multiplication compares the aspect ratios without division. For example, 400x200
        // into 100x100 gives 40000 > 20000, so the width is bound and the result is 100x50.
        // Passing -1 keeps the aspect ratio.
        if (w * maxH > h * maxW) {
            return image.getScaledInstance(maxW, -1, Image.SCALE_DEFAULT);
        }
        return image.getScaledInstance(-1, maxH, Image.SCALE_DEFAULT);
    }

    /**
     * Defines the decoder as no auto scaling.
     * 
     * @return always false
     */
    @Override
    public boolean isAutoScaledAndAligned() {
        return false;

    }

}
