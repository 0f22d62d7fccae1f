/*
 * Recognizes small XML comparison profiles in the drive and supplies their search text and
 * metadata. acceptFileTyp screens an entry by its xml suffix and a content size below 16 KiB, and
 * only the metaData and filetype features are accepted. For each entry, getFileTypeHandler creates
 * a ProfileEntryHandler that parses the content lazily, once, as a SourceProfile and builds search
 * text and metadata from its name and description. That metadata marks the file type as
 * xmlprofile, which is the value getFileTypeName checks before returning the localized type name.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The FileType handler for profile in the drive. 
 */
public class ProfileFileTypeHandler implements DriveFileTypeHandler
{
    
    /**
     * Size bound in bytes: 16 * 1024 = 16384, and because acceptFileTyp rejects sizes equal to or
     * above it, the largest accepted content is 16383 bytes.
     */
    private static long MAX_SIZE = 16 * 1024;
    
    /**
     * The XML-Profiles field PROFIL_DESCRIPTION.
     */
    public static final MetaKey<String> PROFILE_DESCRIPTION = new MetaKey<String>("profile.description", false, true) { //$NON-NLS-1$

        @Override
        @Nonnull
        public String getLabel()
        {
            return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg("pdfc.drive.profile.description");
        }

        @Nonnull
        public String formatString( @Nullable String value )
        {
            return value;
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public String formatValue( @Nullable Object value )
        {
            // Values stored under this key are the Strings put by ProfileEntryHandler.getMetaData,
            // so the cast holds for them; a value of another type would throw ClassCastException.
            return formatString( (String)value );
        }
        
    };
    
    /**
       * {@inheritDoc}
       */
      @Override
      @Nonnull
      public String getExtensionName()
      {
          return "pdfc.drive.profilehandler";
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      public boolean acceptFileTyp(@Nonnull DriveEntry forEntry)
      {
          String suffix = DriveFileTypeHandler.getSuffix( forEntry );
          // String.equals compares exactly, so only the suffix xml as returned by getSuffix
          // passes.
          if( !suffix.equals( "xml" ) )
          {
              return false;
          }
          Content content = forEntry.getFeature( Content.class );
          if( content == null )
          {
              return false;
          }
          long size = content.getSize();
          // Example: 16383 bytes passes, exactly 16384 bytes is rejected because the test is >=,
          // and 20000 bytes is rejected.
          if( size >= MAX_SIZE)
          {
              return false;
          }
          return true;
              
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      public boolean acceptFileTyp(@Nonnull DriveEntry entry, FEATURE feature)
      {
          // Only metadata and file type detection are provided for profiles; every other feature
          // is declined.
          switch( feature )
          {
              case metaData:
              case filetype:
                  return true;
              default:
                  return false;
          }
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      @Nullable
      public String getFileTypeName(DriveEntry entry)
      {
          String filetype = entry.getMetaData(MetaData.FILETYPE);
          // This matches the marker ProfileEntryHandler.getMetaData writes for a successfully
          // parsed profile; any other file type yields null.
          if ("xmlprofile".equals(filetype)) 
          {
              return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg("filetype.profile");
          }
          return null;
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      @Nonnull
      public FileTypeDriveEntryHandler getFileTypeHandler(@Nonnull PersistenceEntry contentEntry,
                                                          @Nonnull DriveEntry forDriveEntry)
      {
          // A new handler is made per call, so its parsed profile is cached only for that
          // handler's lifetime.
          return new ProfileEntryHandler(contentEntry);
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      public PreviewGenerator.ImagePreview getThumbnail(@Nonnull DriveEntry forEntry, Thumbnail.Size size, boolean preferQuality)
              throws IOException
      {

          return null;
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      @Nullable
      public Object getFileSpecificDiff(@Nonnull DriveEntry oldEntry, @Nonnull DriveEntry entry)
      {
          return null;
      }
    
    private static class ProfileEntryHandler implements FileTypeDriveEntryHandler
    {
        @Nonnull
        private PersistenceEntry contentEntry;
        
        /**
         * Null until the first loadProfile call; afterwards it holds the parsed SourceProfile or,
         * after a failed parse, a DefaultProfile that only records that loading was attempted.
         */
        private DefaultProfile profile;

        /**
         * True only when parsing succeeded; loadProfile returns this cached outcome on later
         * calls.
         */
        private boolean profileLoaded = false;
        
        public ProfileEntryHandler(@Nonnull PersistenceEntry contentEntry)
        {
            this.contentEntry = contentEntry;
        }
        
        private boolean loadProfile()
        {
            // A non-null profile means loading already ran, so the stream is not read again and a
            // failed parse is never retried by this handler.
            if (profile != null) 
            {
                return profileLoaded;
            }
            try (InputStream contentIs = contentEntry.getInputStream())
            {
                profile = new SourceProfile(contentIs, "xmlprofile");
                profileLoaded = true;
            }
            catch( Exception e )
            {
                // Any exception leaves profileLoaded false but sets profile, so the early return
                // above handles all later calls.
                profile = new DefaultProfile();
            }
            return profileLoaded;
        }
        

        @Nullable
        @Override
        public String getTextForSearch()
        {
            if (loadProfile()) 
            {
                // Name and description are joined with one space so both fields are searchable as
                // a single string.
                return profile.getString("PROFIL_NAME") + " " + profile.getString("PROFIL_DESCRIPTION");
            }
            else 
            {
                return null;
            }
        }

        @Nullable
        @Override
        public Map<MetaKey<?>, Object> getMetaData()
        {
            if (loadProfile()) 
            {
                Map<MetaKey<?>, Object> metaData = new HashMap<>();
                // The file type marker is set for every parsed profile, even when name and
                // description are both missing.
                metaData.put(MetaData.FILETYPE, "xmlprofile");
                String title = profile.getString("PROFIL_NAME");
                // Null or blank values are left out of the map; for example, a name made only of
                // spaces produces no TITLE entry.
                if (title != null && !title.isBlank()) 
                {
                    metaData.put(MetaData.TITLE, title);
                }
                String description = profile.getString("PROFIL_DESCRIPTION");
                if (description != null && !description.isBlank()) 
                {
                    metaData.put(ProfileFileTypeHandler.PROFILE_DESCRIPTION, description);
                }
                return metaData;
            }
            return null;
        }
        
    }

}
