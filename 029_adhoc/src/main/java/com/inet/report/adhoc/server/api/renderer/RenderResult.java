package com.inet.report.adhoc.server.api.renderer;

import com.inet.report.ReportException;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Interface to the result of a render process.
 */
public interface RenderResult
{

  /**
   * @return true: if writeTo can be called, false otherwise
   */
  boolean isReady();

  /**
   * @return the name of the extension of the file.
   */
  @Nonnull
  String getExtensionName();

  /**
   * True, if the result defines an intentionally empty result (an empty data set).
   *
   * @return true if no data was intentionally be produced
   */
  boolean isEmpty();

  /**
   * Write the result to a OutputStream.
   *
   * @param out the stream to save the result to
   * @throws IOException throw to abort the process and transfer the error
   */
  void writeTo( @Nonnull OutputStream out ) throws IOException;

  /**
   * Write the result as an inet Report to the output stream
   *
   * @param outputStream the stream to save the result to
   * @throws IOException throw to abort the process and transfer the error
   * @throws ReportException throws if the rendering fails
   */
  void writeReportTo( @Nonnull OutputStream outputStream ) throws IOException, ReportException;
}
