package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * Error message in an image.<br>
 * Change the {@link #getImage()} method to change image representation
 */
public class ErrorImage implements BlobImage {

    private static final long serialVersionUID = -982286061940295031L;

    /**
     * Holds either the literal error text or the formatted error code message. It is displayed
     * as is.
     */
    private String errorMessage;

    /**
     * Used from {@link ErrorImage#toException()} to create an exception. <code>null</code> => errorMessage is used instead
     */
    private ErrorCode errorCode;

    /**
     * cache for the Array representation of the image
     */
    private byte[] buffer = null;

    /**
     * for Externalizable
     */
    public ErrorImage() {
    }

    /**
     * @param errorMsg the errorMessage
     */
    public ErrorImage(String errorMsg) {
        errorMessage = errorMsg;
    }

    /**
     * Crate a ErrorImage with an error id. Calling {@link #toException()} create an Exception with this id
     *
     * @param errorCode a known type to {@link ErrorImage#toException()}, default exception type is
     *            {@link ErrorCode#PictureError}
     */
    public ErrorImage(ErrorCode errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = ReportExceptionFactory.formatMsg(errorCode);
    }

    /**
     * @return errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return a exception
     */
    public ReportException toException() {
        // A stored code gives the more specific exception. Otherwise the message is wrapped as
        // PictureError.
        if (errorCode != null) {
            return ReportExceptionFactory.createReportException(errorCode);
        }
        return ReportExceptionFactory.createReportException(ErrorCode.PictureError, errorMessage);
    }

    /**
     * @return image
     */
    public Image getImage() {
        return ImageFactory.createErrorText(resolveMessage());
    }

    /**
     * @param width
     * @param height
     * @return image
     */
    public Image getImage(int width, int height) {
        return ImageFactory.createTextImage(resolveMessage(), width, height);
    }

    /**
     * Returns internal buffer, will contain a text message in a PNG image
     *
     * @return internal buffer, lazy created.
     */
    public byte[] getBuffer() {
        // The PNG is built once and cached. An IOException returns null and leaves the cache
        // empty, so the next call tries again.
        if (buffer == null) { // convert to a png blob that have the message as text
            Image img = getImage();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The cast relies on createErrorText returning a BufferedImage.
                ImageIO.write((BufferedImage)img, "PNG", baos);
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
                return null;
            }
            buffer = baos.toByteArray();
        }
        return buffer;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the message is serialized. Any cached PNG buffer and error code are rebuilt or lost
        // on read.
        out.writeObject(errorMessage);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        errorMessage = (String)in.readObject();
    }

    /**
     * Get an scaled image
     *
     * @param width dest width of the image
     * @param height dest height of the image
     * @return the image
     */
    public Image getScaledImage(int width, int height) {
        return ImageFactory.createTextImage(resolveMessage(), width, height);
    }

    private String resolveMessage() {
        // The stored text is already final, whether it came from an error code or a plain message.
        return errorMessage;
    }

    /** @see com.inet.report.encode.BlobImage#getResolutionScaleX() */
    public double getResolutionScaleX() {
        return 1.0;
    }

    /** @see com.inet.report.encode.BlobImage#getResolutionScaleY() */
    public double getResolutionScaleY() {
        return 1.0;
    }
}
