package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;

import java.util.Set;

import javax.annotation.Nonnull;

/**
* {@link ContextMenuExtension} for comparing two documents on the drive.
*
*/
public class CompareContextMenuExtension extends AbstractContextMenuExtension
{

   /**
    * Holds the supported file extensions in an static property
    * to generate them only once by First use.
    *
    */
   private static class SupportedExtensionsHolder 
   {
      
      private static class LazyExtensionsHolder 
      {
         @Nonnull
         private static final Set<String> supportedExtensions;
         static 
         {
            supportedExtensions = DocumentReader.getInstance().getSupportedFileExtensions(); 
         }
      }
      
      /**
       * Get the supported file extensions to check a {@link DriveEntry} in an lazy mode.
       *  
       * @return the supported file extensions.
       */
      public static @Nonnull Set<String> getSupportedExtensions() 
      {
         return LazyExtensionsHolder.supportedExtensions;
      }
   }
   
   /**
    * Constructor
    */
   public CompareContextMenuExtension()
   {
      // Menu entry id "compare", message key "pdfc.compare", sort position 50.
      super( "compare", "pdfc.compare", 50 );
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public AddType addForEntry( @Nonnull DriveEntry entry )
   {
      // Offered only for entries whose suffix is among the formats DocumentReader supports.
      return SupportedExtensionsHolder.getSupportedExtensions().contains( DriveFileTypeHandler.getSuffix( entry ) )
                                                                                                                  ? AddType.normal
                                                                                                                  : AddType.none;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean addForMultiSelection( DriveEntry homeFolder )
   {
      // Multi-selection comparing requires permission to own comparisons.
      return SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
   }

}
