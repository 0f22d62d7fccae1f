package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.error.ExceptionData;

/**
 * Error data object for master worker communication
 */
@JsonData
@InternalApi
public final class ErrorData implements Chunk {

  /**
   * The error happened before pdf parsing
   */
  public static final int PREPARE = 0;

  /**
   * The error occurred while parsing the first Pdf
   */
  public static final int FIRST_PDF = 1;

  /**
   * The error occurred while parsing the second Pdf
   */
  public static final int SECOND_PDF = 2;

  /**
   * The error occurred while comparing both pdfs
   */
  public static final int COMPARE = 3;

  /**
   * Filled only through the constructor or by JSON deserialization.
   */
  private ExceptionData error;

  /**
   * Holds one of PREPARE, FIRST_PDF, SECOND_PDF or COMPARE. The value is not checked, so any int
   * passes through.
   */
  private int source;

  private boolean isInterrupt;

  /**
   * This flag is never set by the constructor. It only turns true through setLogged and is never
   * reset.
   */
  private boolean logged;

  /**
   * For JSON deserializer
   */
  private ErrorData() { //NOSONAR
    super();
  }

  /**
   * Create a new {@link ErrorData} message
   *
   * @param error the {@link ExceptionData}
   * @param source the source {@link #PREPARE}, {@link #FIRST_PDF} or {@link #SECOND_PDF}.
   * @param interrupt if true the process will be interrupted
   */
  public ErrorData( ExceptionData error, int source, boolean interrupt ) {
    this.error = error;
    this.source = source;
    this.isInterrupt = interrupt;
  }

  /**
   * Get the occurred error
   *
   * @return the {@link ExceptionData} or null
   */
  public ExceptionData getError() {
    return error;
  }

  /**
   * Source of the error
   *
   * @return #PREPARE, {@link #FIRST_PDF} or {@link #SECOND_PDF}
   */
  public int getSource() {
    return source;
  }

  /**
   * True if the process was interrupted after the error otherwise false.
   *
   * @return isInterrupt
   */
  public boolean isInterrupt() {
    return isInterrupt;
  }

  /**
   * Marks the error object as logged.
   */
  public void setLogged() {
    logged = true;
  }

  /**
   * Checks if the error is already logged.
   *
   * @return true if logged
   */
  public boolean isLogged() {
    return logged;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.error;
  }

}
