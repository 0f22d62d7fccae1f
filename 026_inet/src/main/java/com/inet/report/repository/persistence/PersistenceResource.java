/*
 * Backs one named repository resource with an entry of the persistence store found below a base
 * URI. Most names become an entry name through URL-safe Base64 without padding, while names that
 * start with "." but not with ".~" are used as they stand. Content is read and written through the
 * entry's streams, and a comma-separated list of strings lives in a sibling entry named "." plus
 * the encoded name. Every lookup builds a URI string from baseUri and the current name and passes
 * it to PersistenceRepository.getEntry, so a rename changes which entries later calls reach.
 */
package com.inet.report.repository.persistence;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.ResourceBackend;
import com.inet.report.repository.i18n.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class PersistenceResource implements ResourceBackend
{
  /**
   * Not final because rename replaces it; every entry lookup derives its key from the current
   * value.
   */
  private String    name;

  private final URI baseUri;

  PersistenceResource( URI baseUri, String name )
  {
    this.baseUri = baseUri;
    this.name = name;
  }

  @Override
  public boolean rename( String newName )
  {
    boolean isInArchive = false;

    // getEntryUri encodes the name even when it starts with ".", so this lookup finds only entries
    // stored under an encoded name, such as "temp.version".
    PersistenceEntry resource = PersistenceRepository.getEntry( getEntryUri().toString() );
    PersistenceEntry parent = resource.getParent();
    String newEntryName = newName;
    // Same rule as getEntry: a target like ".version" stays as written, while "a" becomes "YQ".
    if( !newEntryName.startsWith( "." ) || newEntryName.startsWith( ".~" ) )
    {
      newEntryName = Base64.getUrlEncoder().withoutPadding().encodeToString( newEntryName.getBytes() );
    }
    PersistenceEntry newResource = parent.resolve( newEntryName );
    if( newResource.exists() )
    {
      RepositoryServerPlugin.LOGGER.warn( Messages.getMsg( "error.cclog.file.rename.exists", resource.getPath(), newResource.getPath() ) );
      return false;
    }
    // The name changes here, before any bytes are copied, so the return value, not getName, tells
    // whether the move happened.
    name = newName;
    try (InputStream in = resource.getInputStream())
    {
      // A null source stream leaves isInArchive false, so nothing is deleted and false is
      // returned.
      if( in != null )
      {
        try (OutputStream out = newResource.getOutputStream())
        {
          if( out != null )
          {
            IOFunctions.copyData( in, out );
            isInArchive = true;
          }
        }
        catch( Exception e )
        {
          RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.file.copy.write", newResource.getPath() ) );
          return false;
        }
      }
    }
    catch( IOException e )
    {
      RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.folder.ioerror", resource.getPath() ) );
      return false;
    }
    // The old value is removed only after the copy has finished, so a failed write keeps the
    // original content.
    if( isInArchive )
    {
      resource.deleteValue();

    }

    return isInArchive;
  }

  @Override
  public boolean delete()
  {

    // Success is judged by a fresh lookup, since getEntry returns null once the entry no longer
    // exists; an entry that is already missing is not deleted again.
    PersistenceEntry entry = getEntry();
    if( entry != null )
    {
      entry.deleteTree();
    }
    if( getEntry() == null )
    {
      return true;
    }
    else
    {
      RepositoryServerPlugin.LOGGER.warn( Messages.getMsg( "error.cclog.rpt.delete.resource", getName() ) );
      return false;
    }

  }

  @Override
  public boolean exists()
  {
    PersistenceEntry entry = getEntry();
    return entry != null && entry.exists();
  }

  @Override
  public long getLastModifiedTime()
  {
    return getLastModified();
  }

  @Override
  public long getLastModified()
  {
    // Encodes the name without the dot-prefix exception that getEntry applies.
    String entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( entryName ).toString() );
    return entry.lastModified();
  }

  @Override
  public void setLastModified( long lastModified )
  {
    // NA
  }

  public URI getEntryUri()
  {
    String str = baseUri.toString();
    // The separator makes the encoded name a child of the base path; URI.resolve, used by the
    // other lookups, replaces the last segment of a base that lacks a trailing slash.
    if( !str.endsWith( "/" ) )
    {
      str += "/";
    }
    str += Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    return URI.create( str );
  }

  protected PersistenceEntry getEntry()
  {
    String entryName = name;
    if( !entryName.startsWith( "." ) || entryName.startsWith( ".~" ) )
    {
      entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    }
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( entryName ).toString() );
    // A missing entry becomes null here, which delete and exists rely on.
    return entry.exists() ? entry : null;
  }

  @Override
  public InputStream getInputStream2()
  {
    String entryName = name;
    if( !entryName.startsWith( "." ) || entryName.startsWith( ".~" ) )
    {
      entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( entryName.getBytes() );
    }
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( entryName ).toString() );
    return entry.getInputStream();
  }

  @Override
  public boolean setEntries( List<String> entries )
  {
    // Dot names carry no entry list: setting is refused with false, and reading gives an empty
    // list.
    if( name.startsWith( "." ) )
    {
      return false;
    }
    String entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    // The list is kept in a sibling entry; for the name "a" that is ".YQ".
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( "." + entryName ).toString() );
    // A null or empty list removes the stored value; otherwise ["x","y"] is stored as the UTF-8
    // bytes of "x,y", with no escaping, so a comma inside a string yields two strings when read
    // back.
    if( entries != null && entries.size() != 0 )
    {
      StringBuilder sb = new StringBuilder();
      int size = entries.size();
      for( int i = 0; i < size; i++ )
      {
        sb.append( entries.get( i ) );
        if( i != size - 1 )
        {
          sb.append( "," );
        }
      }
      byte[] bytes;
      try
      {
        bytes = sb.toString().getBytes( "UTF-8" );
      }
      catch( UnsupportedEncodingException e )
      {
        // Falls back to the platform default charset.
        bytes = sb.toString().getBytes();
      }
      entry.setBytes( bytes );
    }
    else if( entry.exists() )
    {
      entry.deleteValue();
    }
    return true;
  }

  @Override
  public List<String> getEntries()
  {
    List<String> entries = new ArrayList<String>();
    if( name.startsWith( "." ) )
    {
      return entries;
    }
    String entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( "." + entryName ).toString() );
    byte[] bytes = entry.getBytes();
    if( bytes != null )
    {
      String content;
      try
      {
        content = new String( bytes, "UTF-8" );
      }
      catch( UnsupportedEncodingException e )
      {
        content = new String( bytes );
      }
      // "x,y" splits into ["x","y"]; String.split drops trailing empty strings, so "x," yields
      // only ["x"].
      String[] splittedEntries = content.split( "," );
      if( splittedEntries.length > 0 )
      {
        entries.addAll( Arrays.asList( splittedEntries ) );
      }
    }
    return entries;
  }

  @Override
  public boolean write( InputStream in ) throws IOException
  {
    String entryName = name;
    if( !entryName.startsWith( "." ) || entryName.startsWith( ".~" ) )
    {
      entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( entryName.getBytes() );
    }
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( entryName ).toString() );
    OutputStream out = entry.getOutputStream();
    // Copies the whole input, then closes both streams, so the caller's input stream is consumed
    // and closed here.
    long size = IOFunctions.copyData( in, out );
    in.close();
    out.flush();
    out.close();

    // An empty input still replaces the entry's content but reports false.
    if( size > 0 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public long getSize()
  {
    // Like getLastModified, encodes the name even when it starts with ".".
    String entryName = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
    PersistenceEntry entry = PersistenceRepository.getEntry( baseUri.resolve( entryName ).toString() );
    return entry.size();
  }

  @Override
  public String getName()
  {
    return name;
  }
}
