package com.inet.report.renderer.rtf;

import com.inet.report.encode.EmfEncoder;
import com.inet.report.renderer.doc.LayoutSink;

/**
 * This writer is the base for all writers.
 *
 *
 */
abstract class RtfBaseWriter implements LayoutSink
{

  /**
   * Starts at 0. resetCurrentIndex sets it to -1.
   */
  private int currentIndex;
  private XmlUtils buffer = new XmlUtils();

  /**
   * Flag whether the writer is enabled.
   *
   */
  private boolean enabled = true;

  private EmfEncoder encoder;
  private int encoderWidth;
  private int encoderHeight;

  /**
   * protected Set function
   *
   * @param value enabled
   */
  protected void setEnabled( boolean value )
  {
    enabled = value;
  }

  /**
   * protected Get function
   *
   * @return enabled
   */
  protected boolean isEnabled()
  {
    return enabled;
  }

  /**
   * protected Get function
   *
   * @return current index
   */
  protected int getCurrentIndex()
  {
    return currentIndex;
  }
  /**
   * Set function
   *
   * @param index the index to write
   */
  void setCurrentIndex( int index )
  {
    currentIndex = index;
  }

  /**
   * protected Reset function
   */
  protected void resetCurrentIndex()
  {
    currentIndex = -1;
  }


  /**
   * Is called when the page start.
   */
  protected void onPageStart()
  {

  }

  /**
   * protected get function
   *
   * @return Returns the buffer.
   */
  protected XmlUtils getBuffer()
  {
    return buffer;
  }

  /**
   * Get the 2 * Width of the current writer
   * @return the 2 * Width of the current writer
   */
  protected int getWidth2()
  {
    // Throws unless a subclass overrides it. The same holds for getHeight and getWriter.
    throw new UnsupportedOperationException();
  }

  /**
   * Get the height of the current writer
   * @return the height of the current writer
   */
  protected int getHeight()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Get the position writer.
   * @return the position writer
   */
  RtfFramePositionWriter getWriter()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * @return the encoder
   * it always create a encoder.
   */
  EmfEncoder getEncoder()
  {
    // The size is read only when the encoder is created. setEncoderSize affects an existing
    // encoder only after resetEncoder.
    if (encoder == null)
    {
      // A zero size falls back to 8000 in each dimension independently, so (0, 5000) gives 8000 x
      // 5000.
      int w = encoderWidth != 0? encoderWidth : 8000;
      int h = encoderHeight != 0? encoderHeight : 8000;
      encoder = new EmfEncoder(w, h, false);
    }
    return encoder;
  }

  /**
   * Set the size of the encoder for the graphic in twips
   * @param w the width
   * @param h the height
   */
  void setEncoderSize(int w, int h)
  {
    encoderWidth = w;
    encoderHeight = h;
  }

  /**
   * Reset the encoder
   */
  void resetEncoder()
  {
    encoder = null;
  }

  /**
   * Flush the encoder
   * @param rtf the rtf writer
   * @param x the x position
   * @param y the y position
   */
  void flushEncoder(RtfWriteContext rtf, float x, float y)
  {
    // Without an encoder, nothing is written.
    if (encoder != null)
    {

      int destWidth             = encoder.getPageWidth();
      int destHeight            = encoder.getPageHeight();
      int cropUnits             = 0;
      boolean emf8Bit           = false;
      int clipWidth             = 0;
      int clipHeight            = 0;
      int minBitmapScale        = 0;
      int maxBitmapScale        = 0;
      int maxBitmapSize         = 0;

      byte[] encoderData        = encoder.encode();
      // The cast applies before the multiplication, so x = 10.9 gives 10 * 15 = 150 plus the left
      // margin.
      rtf.getRtfWriter().writeMetafile(encoderData,
                            (int)x * 15 + rtf.getLeftMargin(),
                            (int)y * 15 + rtf.getTopMargin(),
                            destWidth,
                            destHeight,
                            cropUnits,
                            emf8Bit,
                            clipWidth,
                            clipHeight,
                            minBitmapScale,
                            maxBitmapScale,
                            maxBitmapSize);
      // The next getEncoder call creates a new encoder. The stored size is kept.
      resetEncoder();
    }
  }





}
