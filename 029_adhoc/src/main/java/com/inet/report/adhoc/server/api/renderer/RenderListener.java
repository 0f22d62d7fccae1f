package com.inet.report.adhoc.server.api.renderer;

import javax.annotation.Nonnull;

/**
 * Render listener to get informed about the render process.
 */
public interface RenderListener
{

  /**
   * Use this to inform about an error.
   *
   * @param error the error that occurs during the rendering
   */
  void onError( @Nonnull Throwable error );

  /**
   * Use this to inform the user about the render process.
   *
   * @param message the message to send
   * @param isError true if this is an error, false if it is a message or a warning
   */
  void onMessage( @Nonnull String message, boolean isError );

  /**
   * Update the progress bar.
   *
   * @param progress value between 0 and 1
   */
  void onProgress( double progress );
}
