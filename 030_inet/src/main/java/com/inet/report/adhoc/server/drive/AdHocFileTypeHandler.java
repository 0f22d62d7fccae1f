/*
 * Recognizes drive entries whose name suffix is "adhoc" and supplies their metadata by parsing the
 * stored JSON report. getFileTypeHandler returns an anonymous handler bound to one content entry.
 * Both of that handler's getters call loadMetaData first, which reads the stream once and caches
 * the resulting map. The map always carries the file type, and it also carries the page header
 * title when one is present. Thumbnails and version diffs are not provided; those methods return
 * null.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.report.BaseUtils;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderKeys;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation for AdHoc support of {@link DriveFileTypeHandler} extension point to handle the AdHoc files of the drive.
 *
 */
public class AdHocFileTypeHandler implements DriveFileTypeHandler
{

  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "handler.adhoc";
  }

  @Override
  public boolean acceptFileTyp( @Nonnull DriveEntry entry )
  {
    // The switch compares the suffix exactly, so only the string "adhoc" as returned by getSuffix
    // is accepted.
    switch( DriveFileTypeHandler.getSuffix( entry.getName() ) )
    {
      case "adhoc":
        return true;
      default:
        return false;
    }
  }

  private static void putIfPresent( @Nonnull Map<MetaKey<?>, Object> map, @Nonnull MetaKey<?> key,
                                    @Nullable Object value )
  {
    // Null values and the empty string are skipped, so the map never holds a blank entry. Any
    // other object is stored, including a string made only of spaces.
    if( value != null && !"".equals( value ) )
    {
      map.put( key, value );
    }
  }

  @Nonnull
  @Override
  public FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry contentEntry,
                                                       @Nonnull DriveEntry metaEntry )
  {
    return new FileTypeDriveEntryHandler()
    {

      // Cached result; it stays null until a load reaches the end of the try block, so a failed
      // load is retried on the next call.
      private Map<MetaKey<?>, Object> metaData;

      private String textForSearch;

      /**
       * Parses the json to get the metadata. The result will always be the same for one file.
       * Therefore, this method uses no synchronisation.
       * 
       * @return true if the loading works, false if there was an error
       */
      private boolean loadMetaData()
      {
        // A repeated or concurrent call may rebuild the map, which is harmless because the parsed
        // result is the same each time.
        if( metaData != null )
        {
          return true; // we know it is ready
        }
        // If opening or closing the stream throws, the outer catch returns false and the cache
        // stays empty.
        try( InputStream inputStream = contentEntry.getInputStream() )
        {
          Map<MetaKey<?>, Object> metaMap = new HashMap<>();
          // The file type is added before parsing, so unreadable or malformed content still yields
          // a map holding just this key.
          putIfPresent( metaMap, MetaData.FILETYPE, "adhoc" );
          if( inputStream != null )
          {
            try
            {
              // Any parse error lands in the inner catch; the map with only the file type is then
              // still cached and reported as a success.
              AdHocReport adhoc = new Json().fromJson( inputStream, AdHocReport.class );
              AdHocDefinition pageHeader = adhoc.getPageHeader();
              if( pageHeader != null )
              {
                // The cast assumes the title property is a String; any other type throws
                // ClassCastException, which the inner catch absorbs.
                String titleString = (String)pageHeader.getProperties().get( PageHeaderKeys.TITLE );
                if( !StringFunctions.isEmpty( titleString ) )
                {
                  putIfPresent( metaMap, MetaData.TITLE, titleString );
                }
              }
            }
            catch( Throwable e )
            {
              // can occur if the file has the wrong format
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( e );
              }
            }
          }
          // The field is assigned only once the map is complete, so a caller that sees a non-null
          // value never sees a half-filled map.
          this.metaData = metaMap;
          return true;
        }
        catch( Throwable e )
        {
          // can happen if the file is not readable, FileNotFound for example
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( e );
          }
          return false;
        }
      }

      @Nullable
      @Override
      public String getTextForSearch()
      {
        // Returns null only when the content could not be opened, not when it failed to parse.
        if( loadMetaData() )
        {
          return textForSearch;
        }
        return null;
      }

      @Nullable
      @Override
      public Map<MetaKey<?>, Object> getMetaData()
      {
        // Returns the same cached map instance on every successful call.
        if( loadMetaData() )
        {
          return metaData;
        }
        return null;
      }

    };
  }

  @Nullable
  @Override
  public PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry, @Nonnull Thumbnail.Size size,
                                    boolean considerSmallerSizeType ) throws IOException
  {
    return null;
  }

  @Nullable
  @Override
  public Object getFileSpecificDiff( @Nonnull DriveEntry entryWithOldVersion,
                                     @Nonnull DriveEntry entryWithCurrentVersion )
  {
    return null;
  }

}
