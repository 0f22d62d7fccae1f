package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Objects;

/**
 * <p>SearchID class.</p>
 */
@InternalApi
public class SearchID
{

  private final Object idObject;

  /**
   * Timestamp is ignored by equals and hashCode, so the same ID made at different times is equal.
   */
  private final long timestamp;

  /**
   * <p>Constructor for SearchID.</p>
   *
   * @param id a {@link java.lang.Object} object.
   */
  public SearchID( Object id )
  {
    this( id, System.currentTimeMillis() );
  }

  /**
   * <p>Constructor for SearchID.</p>
   *
   * @param id a {@link java.lang.Object} object.
   * @param timestamp timestamp
   */
  public SearchID( Object id, long timestamp )
  {
    // ID must be non null because equals and hashCode call it directly.
    this.idObject = Objects.requireNonNull( id );
    this.timestamp = timestamp;
  }

  /**
   * The time as {@link System#currentTimeMillis()} to this ID was created.
   *
   * @return the time as long value
   */
  public long getTimestamp()
  {
    return timestamp;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    // Exact class match is required, so subclasses never equal a plain SearchID.
    return idObject.equals( ((SearchID)obj).idObject );
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return idObject.hashCode();
  }
}
