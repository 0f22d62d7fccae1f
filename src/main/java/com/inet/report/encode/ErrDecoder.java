package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * Will store the error to show this as an image.
 */
public class ErrDecoder extends AbstractDecoder {

    /**
     * Text drawn into the error image; it is passed through Msg.getMsg before drawing.
     */
    private String errorMessage;

    /**
     * Set only by the ErrorCode constructor and not serialized, so after readExternal
     * getReportException falls back to PictureError with the message.
     */
    private ErrorCode errorCode;

    /**
     * Dummy constructor for serialization
     */
    public ErrDecoder() {
        super();
    }

    /**
     * The resulting decoder will show this error message as decoded image.
     *
     * @param message the error message
     */
    public ErrDecoder( String message ) {
        super();
        // No buffer is given; getBuffer then renders the error image and stores it as PNG.
        errorMessage = message;
    }

    public ErrDecoder( byte[] b, int offset, int length, String message ) {
        super( b, offset, length );
        errorMessage = message;
    }

    public ErrDecoder( byte[] b, int offset, int length, ErrorCode errorCode ) {
        super( b, offset, length );
        this.errorCode = errorCode;
        errorMessage = ReportExceptionFactory.formatMsg( errorCode );
    }

    /**
     * Get the error message.
     *
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns a {@link com.inet.report.ReportException} that can be thrown when
     * the image is printed within a report
     *
     * @return ReportException
     */
    public ReportException getReportException() {
        if( errorCode != null ) {
            return ReportExceptionFactory.createReportException( errorCode );
        }
        return ReportExceptionFactory.createReportException( ErrorCode.PictureError, errorMessage );
    }

    @Override
    public Image decodeImage( int width, int height ) {
        return DecoderFactory.getErrorImage( getMsg(), width, height );
    }

    @Override
    public byte[] getBuffer() {
        // Created lazily only when there is no stored data, so an ErrDecoder built from blob bytes
        // returns those original bytes, not an image.
        if( buffer == null ) {
            // render the error image and store it as PNG
            Image image = getImage( 100, 100 );
            ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
            try {
                // The cast assumes getImage gives a BufferedImage, as getErrorImage creates
                // through ImageUtils.newBufferedImage. On IOException the buffer stays null and
                // the next call tries again.
                ImageIO.write( (BufferedImage)image, "PNG", myOutput );
                buffer = myOutput.toByteArray();
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        return buffer;
    }

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        super.writeExternal( out );
        // Written after the base class data; readExternal must read in the same order.
        out.writeObject( this.errorMessage );
    }

    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        super.readExternal( in );
        errorMessage = (String)in.readObject();
    }

    private String getMsg() {
        return Msg.getMsg( errorMessage );
    }

    @Override
    public boolean isAutoScaledAndAligned() {
        // Error images are scaled and aligned automatically.
        return true;
    }
}
