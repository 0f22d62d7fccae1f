package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Observer of a stored comparison. It is registered at a {@link ComparePersistence} and is notified about the changes
 * of the comparison: progress, parsed pages, found differences, documents, settings, meta data, viewers and
 * publishing. An observer that is no longer valid is removed on the next notification.
 */
@InternalApi
public interface PersistenceObserver
{
  /**
   * The type of a change with the type of the data that is sent with it.
   *
   * @param <T> the type of the event data
   */
  @InternalApi
  public static final class EventType<T>
  {
    /**
     * The comparison was created, the data is its id.
     */
    public static final EventType<com.inet.id.GUID> CREATED = new EventType<>( "CREATED" );

    /**
     * The comparison was removed, the data is its id.
     */
    public static final EventType<com.inet.id.GUID> REMOVED = new EventType<>( "REMOVED" );

    /**
     * The progress of the comparison has changed, the data is a {@link com.inet.pdfc.generator.message.ProgressState}.
     */
    public static final EventType<com.inet.pdfc.generator.message.ProgressState> PROGRESS = new EventType<>( "PROGRESS" );

    /**
     * An error occurred, the data is a {@link com.inet.pdfc.generator.message.ErrorData}.
     */
    public static final EventType<com.inet.pdfc.generator.message.ErrorData> ERROR = new EventType<>( "ERROR" );

    /**
     * The information about the compared documents is known, the data is a
     * {@link com.inet.pdfc.generator.message.InfoData}.
     */
    public static final EventType<com.inet.pdfc.generator.message.InfoData> COMPARISON_INFO = new EventType<>( "COMPARISON_INFO" );

    /**
     * A page was parsed, the data is a {@link com.inet.pdfc.generator.message.PageData}.
     */
    public static final EventType<com.inet.pdfc.generator.message.PageData> PAGE_PARSED = new EventType<>( "PAGE_PARSED" );

    /**
     * The text infos of a page were updated, the data is a {@link com.inet.pdfc.generator.message.PageData}.
     */
    public static final EventType<com.inet.pdfc.generator.message.PageData> TEXTINFO_UPDATE = new EventType<>( "TEXTINFO_UPDATE" );

    /**
     * The filters of a page are done, the data is a {@link com.inet.pdfc.generator.message.PageFilterDone}.
     */
    public static final EventType<com.inet.pdfc.generator.message.PageFilterDone> PAGE_FILTERED = new EventType<>( "PAGE_FILTERED" );

    /**
     * Differences were found, the data is a {@link com.inet.pdfc.generator.message.PartialDiffs}.
     */
    public static final EventType<com.inet.pdfc.generator.message.PartialDiffs> PARTIAL_DIFFS = new EventType<>( "PARTIAL_DIFFS" );

    /**
     * The result of the comparison was stored, the data is the id of the comparison.
     */
    public static final EventType<com.inet.id.GUID> COMPARISON_SERIALIZED = new EventType<>( "COMPARISON_SERIALIZED" );

    /**
     * The result was dropped because a document, the profile or the settings changed; the data is the id of the
     * comparison.
     */
    public static final EventType<com.inet.id.GUID> COMPARISON_RESET = new EventType<>( "COMPARISON_RESET" );

    /**
     * A document was set or removed, the data is true for the first document.
     */
    public static final EventType<Boolean> DOCUMENT_CHANGED = new EventType<>( "DOCUMENT_CHANGED" );

    /**
     * A preview image of a document was created, the data is a {@link PreviewData}.
     */
    public static final EventType<PreviewData> PREVIEW_GENERATED = new EventType<>( "PREVIEW_GENERATED" );

    /**
     * Meta properties changed, the data maps the changed keys to their new values.
     */
    public static final EventType<java.util.Map<String, Object>> META_CHANGED = new EventType<>( "META_CHANGED" );

    /**
     * Settings of the result changed, the data maps the changed keys to their new values.
     */
    public static final EventType<java.util.Map<String, String>> SETTINGS_CHANGED = new EventType<>( "SETTINGS_CHANGED" );

    /**
     * The visibility of modifications changed, the data is the list of the changes.
     */
    public static final EventType<java.util.List<VisiblityUpdate>> VISIBILITY_CHANGED = new EventType<>( "VISIBILITY_CHANGED" );

    /**
     * The users that view the comparison changed, the data is the list of the current viewers.
     */
    public static final EventType<java.util.List<UserSession>> VIEWERS_CHANGED = new EventType<>( "VIEWERS_CHANGED" );

    /**
     * The comparison was published or unpublished, the data is the new {@link ComparePersistence.PUBLICATION_MODE}.
     */
    public static final EventType<ComparePersistence.PUBLICATION_MODE> PUBLISHING_CHANGED = new EventType<>( "PUBLISHING_CHANGED" );

    /**
     * The size of the stored comparison changed, the data is the new size in bytes.
     */
    public static final EventType<Long> TOTAL_SIZE_CHANGED = new EventType<>( "TOTAL_SIZE_CHANGED" );

    private final String name;

    private EventType( @Nonnull String name )
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }

  /**
   * The data of a {@link EventType#PREVIEW_GENERATED} event.
   */
  @InternalApi
  public static class PreviewData
  {
    private final boolean first;

    private final ComparePersistence.PREVIEW_SIZE size;

    /**
     * Create the data.
     *
     * @param first true for the first document
     * @param size the size of the created preview
     */
    public PreviewData( boolean first, @Nonnull ComparePersistence.PREVIEW_SIZE size )
    {
      this.first = first;
      this.size = size;
    }

    /**
     * Returns whether the preview is of the first document.
     *
     * @return true for the first document
     */
    public boolean isFirst()
    {
      return first;
    }

    /**
     * Returns the size of the preview.
     *
     * @return the size
     */
    public ComparePersistence.PREVIEW_SIZE getSize()
    {
      return size;
    }
  }

  /**
   * The new visibility of a modification of a difference group, as it is sent to the clients.
   */
  @JsonData
  @InternalApi
  public static class VisiblityUpdate
  {
    private int groupIndex;

    private int modificationIndex;

    private boolean visible;

    /**
     * Json constructor
     */
    @SuppressWarnings( "unused" )
    private VisiblityUpdate()
    {
    }

    /**
     * Create an update.
     *
     * @param groupIndex the index of the difference group in the filtered differences
     * @param modificationIndex the index of the modification in the group
     * @param visible the new visibility
     */
    public VisiblityUpdate( int groupIndex, int modificationIndex, boolean visible )
    {
      this.groupIndex = groupIndex;
      this.modificationIndex = modificationIndex;
      this.visible = visible;
    }
  }

  /**
   * Returns whether the observer still wants notifications. An invalid observer is removed.
   *
   * @return true if valid
   */
  boolean isValid();

  /**
   * Returns whether the observer is removed once the comparison was not accessed for a while.
   *
   * @return true if it can time out
   */
  default boolean canTimeout()
  {
    return true;
  }

  /**
   * Called on a change of the comparison.
   *
   * @param type the type of the change
   * @param data the data of the change
   * @param passive true if the change was done by a background task and not by an action of a user
   * @param <T> the type of the data
   */
  <T> void changed( @Nonnull EventType<T> type, T data, boolean passive );
}
