package com.inet.gwt.common.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Special {@code AsyncCallback} with default error handling
 *
 * @param <T> type of the result object received by {@code onSuccess}
 */
public abstract class ErrorHandlingCallback<T> implements AsyncCallback<T>
{

  @Override
  public final void onFailure( Throwable caught )
  {
    // Runs before handleFailure so a failed remote-interface load reloads the page; handleFailure
    // is still called afterwards.
    LoadFailureHandler.reloadOnLoadFailure( caught );
    handleFailure( caught );
  }

  /**
   * Called when an asynchronous call fails, after the default error handling.
   *
   * @param caught failure
   * @see #onFailure
   */
  public abstract void handleFailure( Throwable caught );
}
