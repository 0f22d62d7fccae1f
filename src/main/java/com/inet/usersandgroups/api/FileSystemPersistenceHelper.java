package com.inet.usersandgroups.api;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.persistence.MaintenanceMode;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Helper methods for the file system based persistence.
 * 
 *
 */
public class FileSystemPersistenceHelper
{
  /**
   * Serialize non null value as JSON and return the result as byte array.
   * 
   * @param value a value to store
   * @return serialized value as bytes, UTF-8 in debug mode and encoded otherwise
   * @throws IOException if writing the JSON fails
   */
  @Nonnull
  public static byte[] toEncodedJsonized( @Nonnull Object value ) throws IOException
  {
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();

    // The two writers produce different byte formats, so data written in debug mode is readable
    // UTF-8 while normal mode output is encoded.
    Writer w;
    // make JSON readable by humans in debug mode
    if( DebugUtils.DEBUG )
    {
      w = new UTF8StreamWriter( baos );
    }
    else
    {
      w = new EncodedWriter( baos );
    }
    Json json = new Json();
    json.toJson( value, w );
    // The writer must be closed before the bytes are read, so that buffered output is flushed into
    // the stream.
    w.close();

    return baos.toByteArray();
  }

  /**
   * Check for maintenance mode.
   * 
   * @return true if maintenance mode is {@link MaintenanceMode#IN_PROGRESS}.
   */
  public static boolean isMaintenanceMode()
  {
    return MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS;
  }
}
