package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Iterator that allows to go through every <PersistenceEntry> in user
 * node hierarchy branches and extracts InputStreams for .binary files.
 */
@InternalApi
public class NodeBinaryDataIterator implements Iterator<Map.Entry<String, InputStream>>
{

  private Iterator<PersistenceEntry> entries;

  private AbstractMap.SimpleEntry<String, InputStream> nextEntry;

  /**
   * Creates an iterator that will go through all PersistenceEntry nodes from provided branches.
   * 
   * @param dirWithBranches <PersistenceEntry> with branches
   * @param accountID id of an account that will be checked
   */
  public NodeBinaryDataIterator( PersistenceEntry dirWithBranches, @Nonnull GUID accountID )
  {
    Objects.requireNonNull( accountID, "accountID" );
    // The pattern matches .binary files directly inside the account's folder, under any branch
    // folder whose name is an underscore plus three characters.
    entries = dirWithBranches.search( "_???/" + accountID.toString() + "/*.binary" ).iterator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasNext()
  {
    // The next entry is read ahead and kept, so repeated hasNext calls without next never skip an
    // entry.
    while( nextEntry == null && entries.hasNext() )
    {
      PersistenceEntry pe = entries.next();
      String name = pe.getName();
      // This cuts the seven characters of ".binary" from the end, so the entry key is the bare
      // file name.
      String cutName = name.substring( 0, name.length() - 7 );
      nextEntry = new AbstractMap.SimpleEntry<String, InputStream>( cutName, pe.getInputStream() );
    }
    return nextEntry != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map.Entry<String, InputStream> next()
  {
    if( hasNext() )
    {
      // The cached entry is cleared before it is returned, so the following call moves on to the
      // next match.
      AbstractMap.SimpleEntry<String, InputStream> e = nextEntry;
      nextEntry = null;
      return e;
    }
    else
    {
      throw new NoSuchElementException();
    }
  }
}
