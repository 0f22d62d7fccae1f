package com.inet.report.encode;

import com.inet.error.ErrorCode;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * A decoder to create an error image.
 * <p>
 * This is returned by {@link DecoderFactory#getDecoder(Object)} if an unknown image type is encountered
 */
public class ErrDecoder extends AbstractPicture
{
    private String errorMessage;
    private ErrorCode errorCode;

    /**
     * Default constructor for internal serialization.
     */
    public ErrDecoder()
    {
    }

    /**
     * Create a new error decoder for an error message
     * 
     * @param errMsg
     *            error message to display.
     */
    public ErrDecoder( String errMsg )
    {
        this.errorMessage = errMsg;
    }

    /**
     * Create a new error decoder with an error message and the original buffer where the failure occurred.
     * 
     * @param buffer
     *            where the error occurred
     * @param offset
     *            the offset inside the buffer
     * @param length
     *            the length of the buffer
     * @param errMsg
     *            error message to display.
     */
    public ErrDecoder( byte[] buffer, int offset, int length, String errMsg )
    {
        super( buffer, offset, length );
        this.errorMessage = errMsg;
    }

    /**
     * Create a new error decoder with an error message and the original buffer where the failure occurred.
     * 
     * @param buffer
     *            where the error occurred
     * @param offset
     *            the offset inside the buffer
     * @param length
     *            the length of the buffer
     * @param errorCode
     *            error message to display.
     */
    public ErrDecoder( byte[] buffer, int offset, int length, ErrorCode errorCode )
    {
        super( buffer, offset, length );
        this.errorCode = errorCode;
        // The message is taken from the error code, so getLocalizedMessage can translate it later.
        this.errorMessage = errorCode.getMsg();
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Returns the exception that occurred during decoding.
     * 
     * @return the exception that occurred during decoding.
     */
    public ReportException getReportException()
    {
        // An error code gives a precise exception; otherwise the free text is wrapped as a generic
        // picture error.
        if( errorCode != null )
        {
            return ReportExceptionFactory.createReportException( errorCode );
        }
        return ReportExceptionFactory.createReportException( ReportErrorCode.PictureError, errorMessage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image decodeImage( int maxWidth, int maxHeight )
    {
        return DecoderFactory.getErrorImage( getLocalizedMessage(), maxWidth, maxHeight );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBuffer()
    {
        if( buffer == null )
        {
            // With no source data, a 100 by 100 error image is rendered and its PNG bytes are
            // cached as the buffer.
            Image errorImage = getImage( 100, 100 ); // dummy
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                // The cast assumes getImage returns a BufferedImage; if the write fails the buffer
                // stays null and null is returned.
                ImageIO.write( (BufferedImage)errorImage, "PNG", baos );
                buffer = baos.toByteArray();
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        super.writeExternal( out );
        // Only the message is serialized, so after readExternal the error code is null and
        // getReportException falls back to the generic picture error.
        out.writeObject( errorMessage );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        super.readExternal( in );
        errorMessage = (String)in.readObject();
    }

    private String getLocalizedMessage()
    {
        // The stored message is used as a key for translation.
        return Msg.getMsg( errorMessage );
    }

    /**
     * Error images can always be automatically aligned, as it does not have size specific images.
     */
    @Override
    public boolean isAutoScaledAndAligned()
    {
        return true;
    }
}
