package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Background thread for rights requests.
 */
public class ListLoader extends Thread {

  private ConcurrentLinkedQueue<RightsRequest> pending;

  /**
   * Creates a new ListLoader
   */
  public ListLoader() {
    // Not a daemon thread, so while it runs it keeps the JVM alive.
    super( "WebDavResourceQueue" );
    pending = new ConcurrentLinkedQueue<RightsRequest>();
  }

  /**
   * Enqueues a new Request
   * 
   * @param request the rights request to append
   */
  public void enqueue( RightsRequest request ) {
    if( request != null ) {
      // Requests are equal when their files are equal, so a second request for a queued file is
      // dropped and its callback never runs.
      if( !pending.contains( request ) ) {
        pending.add( request );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    while( true ) {
      try {
        while( !pending.isEmpty() ) {
          RightsRequest request = pending.poll();
          if( request != null ) {
            // The returned rights are discarded; the call is made only for its effect on the file.
            request.getFile().getRights();
            if( request.getCallback() != null ) {
              // Runs on this background thread, not the event dispatch thread.
              request.getCallback().onComplete();
            }
          }
        }
        // The queue is checked every 200 ms.
        Thread.sleep( 200 );
      } catch( InterruptedException e ) {
        break;
      } catch( Throwable t ) {
      }
    }

  }

  /**
   * Callback<br>
   * Will be called when a rights request is completed.
   */
  public interface RightsCallback {

    /**
     * Called on completion.<br>
     * 
     * Note: This method is called from a background thread, so access swing only in invokeLater!<br>
     * 
     */
    void onComplete();
  }

  /**
   * Wraps a IFile instance for a rights request.
   */
  public static class RightsRequest {

    private final IFile file;
    private final RightsCallback callback;

    /**
     * Creates a new Request
     * 
     * @param file the file to request
     * @param callback the effected callback
     */
    public RightsRequest( IFile file, RightsCallback callback ) {
      this.file = file;
      this.callback = callback;
    }

    /**
     * @return the file
     */
    public IFile getFile() {
      return file;
    }

    /**
     * @return the callback
     */
    public RightsCallback getCallback() {
      return callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
      // Only the file decides equality; the callback is ignored.
      if( obj instanceof RightsRequest ) {
        RightsRequest other = (RightsRequest)obj;
        return file.equals( other.getFile() );
      }
      return false;
    }
  }

  /**
   * Clears all pending requests.
   */
  public void reset() {
    pending.clear();
  }

}
