package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * Iterator that allows to go through every Account <PersistenceEntry> and
 * find it's UUID, basing on node structure.
 */
@InternalApi
public class NodeIdIterator implements Iterator<GUID>
{

  private Iterator<PersistenceEntry> entries;

  private GUID nextId;

  /**
   * Creates an iterator with optional additional filename, that will be used to filter specific
   * instances of PersistenceEntry. If extraFileName parameter is null then .json file of any account is
   * used. If parameter is not null - files with this name are used.
   *
   * @param dirWithBranches <PersistenceEntry> with branches
   * @param extraFileName optional file name to filter by
   */
  public NodeIdIterator( PersistenceEntry dirWithBranches, @Nullable String extraFileName )
  {
    // Each '?' matches one character. The account folder name must therefore be exactly 25
    // characters long, and without extraFileName the .json file name must be 25 characters as
    // well.
    String filter = extraFileName != null ? ( "_???/?????????????????????????/" + extraFileName )
                                          : ( "_???/?????????????????????????/?????????????????????????.json" );
    this.entries = dirWithBranches.search( filter ).iterator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasNext()
  {
    while( nextId == null && entries.hasNext() )
    {
      // The GUID comes from the name of the parent folder, not from the file name.
      String file = entries.next().getParent().getName();
      try
      {
        // A folder name that does not parse as a GUID is skipped, and the loop moves on to the
        // next entry.
        nextId = new GUID( file );
      }
      catch( Throwable t )
      {
        // skip not a guid
      }
    }
    return nextId != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID next()
  {
    if( hasNext() )
    {
      GUID e = nextId;
      nextId = null;
      return e;
    }
    else
    {
      throw new NoSuchElementException();
    }
  }
}
