package com.inet.report.logging;

/**
 * This class provides a context for each thread. The LogContext allows to set an detectable ID for log entries to find the creator.
 */
public class LogContext
{

  /**
   * Each thread has its own ID; it stays until reset or replaced.
   */
  private static final ThreadLocal<ContextId> currentId = new ThreadLocal<ContextId>();

  private static transient int counter;

  private static final char PADDING[] = { '0', '0', '0', '0', '0', '0' };

  /**
   * Get the currently set ID. If none is set, a new one is created.
   * 
   * @return the ID
   */
  public static String getID()
  {
    ContextId id = currentId.get();
    if( id == null ) {
      // The new ID is stored, so later calls on this thread return the same ID until reset.
      return createId( "#", ++counter ).id;
    }
    return id.id;
  }

  /**
   * Create an ID of prefix and sequence number and set it as the current ID
   * 
   * @param prefix to be prepended
   * @param counter2 to be appended
   * @return a client ID
   */
  public static ContextId createId( String prefix, int counter2 )
  {
    StringBuilder id = new StringBuilder();
    id.append( prefix ).append( counter2 );
    // Keeps the ID at 6 characters: "#" and 42 give "#00042". A longer ID loses leading digits
    // after the prefix: "#1234567" becomes "#34567".
    int l = 6 - id.length();
    if( l >= 0 ) {
      id.insert( prefix.length(), PADDING, 0, l );
    } else {
      id.delete( prefix.length(), prefix.length() - l );
    }

    ContextId contextId = new ContextId( id.toString() );
    currentId.set( contextId );
    return contextId;
  }

  /**
   * Set the client ID
   * 
   * @param clientID the client ID
   */
  public static void setID( String clientID )
  {
    currentId.set( new ContextId( clientID ) );
  }

  /**
   * resets the current ID, except when it was marked to keep
   */
  public static void reset()
  {
    ContextId id = currentId.get();
    if( id != null ) {
      // A kept ID survives exactly one reset; the flag is cleared so the next reset removes it.
      if( id.keep ) {
        id.keep = false;
        return;
      }
      currentId.set( null );
    }
  }

  /**
   * sets the marker to keep the current ID; creates an ID if none is set
   */
  public static void keepId()
  {
    ContextId contextId = currentId.get();
    if( contextId == null ) {
      // Without an ID, one is created first so there is something to keep.
      contextId = createId( "#", ++counter );
    }
    contextId.keep = true;
  }

  /**
   * A LogContextID class to store ID and keep information
   */
  public static class ContextId
  {
    private final String id;

    /**
     * Tells to prevent the removal by the next reset
     */
    private boolean keep;

    /**
     * Constructor
     * 
     * @param id with the String that we need
     */
    public ContextId( String id )
    {
      this.id = id;
    }

  }
}
