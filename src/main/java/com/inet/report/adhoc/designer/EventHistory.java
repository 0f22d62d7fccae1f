package com.inet.report.adhoc.designer;

import com.inet.report.adhoc.designer.events.DesignEvent;
import com.inet.report.adhoc.designer.events.TextContentChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * An ordered list of events to manage undo and redo operations.<br>
 * <br>
 * {@link #append(String, DesignEvent) Newly appended} events are {@link #getActiveEvents() active}.<br>
 * {@link #undo(String)} disables the most recent active event of a component, {@link #redo(String)} enables its earliest inactive event.
 */
public class EventHistory
{

  /**
   * A list of all changes applied.
   */
  @Nonnull
  private List<@Nonnull HistoryEntry> entries;

  /**
   * Creates a new instance.
   */
  public EventHistory()
  {
    entries = new ArrayList<>();
  }

  /**
   * Appends an event.
   *
   * @param designerId the component id the event applies to
   * @param event the event
   */
  public void append( @Nonnull String designerId, @Nonnull DesignEvent event )
  {
    // A new change discards the undone changes of the component, they can no longer be redone.
    entries.removeIf( entry -> Objects.equals( designerId, entry.getKey() ) && !entry.isActive() );
    entries.add( new HistoryEntry( designerId, event ) );
  }

  /**
   * Appends or replaces an event.<br>
   * <br>
   * If the event is a text content change and the most recent event for the component id is active and
   * can be replaced by it, the event of that entry is replaced.<br>
   * <br>
   * Otherwise the event is appended.
   *
   * @param designerId the component id the event applies to
   * @param event the event
   * @return true if the event was replaced or false if the event was appended
   */
  public boolean appendOrReplace( @Nonnull String designerId, @Nonnull DesignEvent event )
  {
    // Only text content changes are merged; every other event is always appended.
    if( event instanceof TextContentChangeEvent event1 )
    {
      // Only the latest entry of the component is checked; the loop stops at the first match
      // whether or not it was replaced.
      for( int i = entries.size() - 1; i >= 0; i-- )
      {
        HistoryEntry historyEntry = entries.get( i );
        if( Objects.equals( designerId, historyEntry.getKey() ) )
        {
          if( historyEntry.isActive() )
          {
            DesignEvent historyEvent = historyEntry.getEvent();
            if( historyEvent instanceof TextContentChangeEvent && ((TextContentChangeEvent)historyEvent).canBeReplacedBy( event1 ) )
            {
              // Merging keeps a run of typing as one undo step.
              historyEntry.setEvent( event1 );
              return true;
            }
          }
          break;
        }
      }
    }
    append( designerId, event );
    return false;
  }

  /**
   * Undoes the last active change for a component
   *
   * @param designerId the component id
   */
  public void undo( @Nonnull String designerId )
  {
    // Undo searches backwards for the newest active entry of the component; with none it does
    // nothing.
    for( int i = entries.size() - 1; i >= 0; i-- )
    {
      HistoryEntry historyEntry = entries.get( i );
      if( Objects.equals( designerId, historyEntry.getKey() ) )
      {
        if( historyEntry.isActive() )
        {
          historyEntry.setActive( false );
          return;
        }
      }
    }
  }

  /**
   * Redoes the earliest undone change for a component
   *
   * @param designerId the component id
   */
  public void redo( @Nonnull String designerId )
  {
    // Redo re-enables the oldest inactive entry, so undone changes return in their first order.
    for( int i = 0; i < entries.size(); i++ )
    {
      HistoryEntry historyEntry = entries.get( i );
      if( Objects.equals( designerId, historyEntry.getKey() ) && !historyEntry.isActive() )
      {
        historyEntry.setActive( true );
        return;
      }
    }
  }

  /**
   * Returns all active events.
   *
   * @return all active events
   */
  @Nonnull
  public List<@Nonnull DesignEvent> getActiveEvents()
  {
    // Inactive entries stay in the list and are only filtered out, so redo can bring them back in
    // place.
    return entries.stream().filter( HistoryEntry::isActive ).map( HistoryEntry::getEvent ).collect( Collectors.toList() );
  }

  /**
   * Returns true if there is an active change for the component id.
   *
   * @param designerId the component id
   * @return true if there is an active change for the component id
   */
  public boolean hasUndo( @Nonnull String designerId )
  {
    for( int i = entries.size() - 1; i >= 0; i-- )
    {
      HistoryEntry historyEntry = entries.get( i );
      if( Objects.equals( designerId, historyEntry.getKey() ) && historyEntry.isActive() )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if there is an inactive change for the component id.
   *
   * @param designerId the component id
   * @return true if there is an inactive change for the component id
   */
  public boolean hasRedo( @Nonnull String designerId )
  {
    for( int i = 0; i < entries.size(); i++ )
    {
      HistoryEntry historyEntry = entries.get( i );
      if( Objects.equals( designerId, historyEntry.getKey() ) && !historyEntry.isActive() )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds an event that can be undone
   */
  private static class HistoryEntry
  {

    /**
     * The component id
     */
    @Nonnull
    private String key;

    /**
     * The event
     */
    @Nonnull
    private DesignEvent event;

    /**
     * Is the event active
     */
    private boolean active;

    /**
     * Creates a new instance.
     *
     * @param key the component id
     * @param event the event
     */
    public HistoryEntry( @Nonnull String key, @Nonnull DesignEvent event )
    {
      this.key = key;
      this.event = event;
      // New entries always start active.
      this.active = true;
    }

    /**
     * Returns the component id.
     *
     * @return the component id
     */
    @Nonnull
    public String getKey()
    {
      return key;
    }

    /**
     * Returns the event.
     *
     * @return the event
     */
    @Nonnull
    public DesignEvent getEvent()
    {
      return event;
    }

    /**
     * Resets the event.
     *
     * @param event the new event
     */
    public void setEvent( @Nonnull DesignEvent event )
    {
      this.event = event;
    }

    /**
     * Returns true of this change is active.
     *
     * @return true of this change is active
     */
    public boolean isActive()
    {
      return active;
    }

    /**
     * Sets the activation status.
     *
     * @param active true of this change is active
     */
    public void setActive( boolean active )
    {
      this.active = active;
    }
  }
}
