package com.inet.lib.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread class which handles a stream, which get the content from the stream and returns it as string.
 *
 */
public class StreamConsumer extends Thread {

  /** The stream is of the type error. */
  public static final int TYPE_ERROR = 0;

  /** The stream is of the type stdout. */
  public static final int TYPE_STANDARD_OUT = 1;

  /**
   * The stream to consume.
   */
  private InputStream stream;

  /**
   * The stream type.
   */
  private int type;

  /**
   * The stream contents.
   */
  private StringBuffer contents = new StringBuffer();

  /**
   * Determines if the consumer is running.
   */
  private volatile boolean running;

  /**
   * Creates a new stream consumer.
   *
   * @param stream The stream to consume.
   * @param type The stream type (either {@link #TYPE_ERROR} or {@link #TYPE_STANDARD_OUT}).
   */
  public StreamConsumer( InputStream stream, int type ) {
    // Default thread name "StreamConsumer".
    this( stream, type, "StreamConsumer" );
  }

  /**
   * Creates a new stream consumer.
   *
   * @param stream The stream to consume.
   * @param type The stream type (either {@link #TYPE_ERROR} or {@link #TYPE_STANDARD_OUT}).
   * @param name The thread name of the consumer thread.
   */
  public StreamConsumer( InputStream stream, int type, String name ) {
    super( name );

    if( stream == null ) {
      throw new IllegalArgumentException( "input stream may not be null" );
    } else if( type != TYPE_ERROR && type != TYPE_STANDARD_OUT ){
      throw new IllegalArgumentException( "illegal stream type!" );
    }

    this.stream = stream;
    this.type = type;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Set inside run, so between start and run isRunning may still report false.
    running = true;

    try {
      InputStreamReader isr = new InputStreamReader( stream );
      BufferedReader br = new BufferedReader( isr );
      String line = null;
      while( (line = br.readLine()) != null ) {
        // readLine removes line terminators, so the lines are joined with no separator.
        contents.append( line );
      }
      running = false;
    } catch( IOException ieo ) {
      // exit
    } finally {
      running = false;
    }
  }

  /**
   * Returns the stream type.
   *
   * @return The stream type.
   */
  public int getType() {
    return type;
  }

  /**
   * Returns the stream contents.
   *
   * @return The stream contents.
   */
  public String getStreamContents() {
    // StringBuffer is synchronized, so reading from another thread while this one appends is
    // allowed.
    return contents.toString();
  }

  /**
   * Clears all stream contents.
   */
  public void clearStreamContents() {
    // Clearing while the thread runs keeps only lines appended afterwards.
    contents.setLength( 0 );
  }

  /**
   * Determines if the consumer is running.
   *
   * @return <code>true</code> if the consumer is running, <code>false</code> otherwise.
   */
  public boolean isRunning() {
    return running;
  }
}
