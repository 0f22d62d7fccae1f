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
 * Fills the error text in the given image.
 */
public class ErrDecoder extends AbstractEncodedPicture {

  private String errorMessage;

  private ErrorCode errorCode;

  /**
   * Create an empty ErrDecoder
   */
  public ErrDecoder() {
  }

  /**
   * Create an ErrDecoder
   *
   * @param errMsg the errorMessage
   */
  public ErrDecoder( String errMsg ) {
    errorMessage = errMsg;
  }

  /**
   * Create an ErrDecoder
   *
   * @param buffer the buffer with the image data
   * @param offset the start offset
   * @param length the data length
   * @param errMsg the errorMessage
   */
  public ErrDecoder( byte[] buffer, int offset, int length, String errMsg ) {
    super( buffer, offset, length );
    errorMessage = errMsg;
  }

  /**
   * Create an ErrDecoder
   *
   * @param buffer the buffer with the image data
   * @param offset the start offset
   * @param length the data length
   * @param errCode the errorCode
   */
  public ErrDecoder( byte[] buffer, int offset, int length, ErrorCode errCode ) {
    super( buffer, offset, length );
    errorCode = errCode;
    errorMessage = ReportExceptionFactory.formatMsg( errCode );
  }

  /**
   * Gets the error message
   *
   * @return String with the message
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  public ReportException getReportException() {
    if( errorCode != null ) {
      return ReportExceptionFactory.createReportException( errorCode );
    }
    return ReportExceptionFactory.createReportException( ErrorCode.PictureError, errorMessage );
  }

  /**
   * Draws the error message into an image.
   *
   * @param width image width
   * @param height image height
   * @return the error image.
   * @see DecoderFactory#getErrorImage(String, int, int)
   */
  @Override
  public Image decodeImage( int width, int height ) {
    return DecoderFactory.getErrorImage( getMsg(), width, height );
  }

  @Override
  public byte[] getBuffer() {
    // Without source data a 100x100 error image is rendered and kept as PNG bytes; on a write
    // error the buffer stays null.
    if( buffer == null ) {
      Image img = getImage( 100, 100 ); // any size
      // convert to byte[]
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
        // The cast assumes getImage returns a BufferedImage here.
        ImageIO.write( (BufferedImage)img, "PNG", buffer );
        this.buffer = buffer.toByteArray();
      } catch( IOException e ) {
        BaseUtils.printStackTrace( e );
      }
    }
    return buffer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeExternal( ObjectOutput out ) throws IOException {
    super.writeExternal( out );
    // Only the message is serialized; errorCode is lost, so after reading getReportException uses
    // the generic picture error.
    out.writeObject( errorMessage );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
    super.readExternal( in );
    errorMessage = (String)in.readObject();
  }

  /**
   * Gets the error message.
   * 
   * @return String with the message
   */
  private String getMsg() {
    // The stored message is passed through Msg before it is drawn.
    return Msg.getMsg( errorMessage );
  }

  /**
   * @return always true. the error image will scaled to the current width/height.
   */
  @Override
  public boolean isAutoScaledAndAligned() {
    return true;
  }

}
