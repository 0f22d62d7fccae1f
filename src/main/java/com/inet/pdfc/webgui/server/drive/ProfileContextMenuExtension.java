/*
 * Adds a "profile" action to the drive context menu at order 51, shown for single files whose
 * metadata file type is "xmlprofile". For a multi-selection it is offered only to users holding
 * the own-comparisons permission.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;

/**
 * {@link ContextMenuExtension} for importing profiles from the drive.
 *
 */
public class ProfileContextMenuExtension extends AbstractContextMenuExtension
{

   /**
    * Constructor
    */
   public ProfileContextMenuExtension()
   {
      super( "profile", "pdfc.profile", 51 );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AddType addForEntry( DriveEntry entry )
   {
      // Entries without the Content feature, such as folders, never get the action.
      if( !entry.hasFeature( Content.class ) )
      {
         return AddType.none;
      }
      
      // Comparing against the literal also covers entries that have no file type set.
      if("xmlprofile".equals(entry.getMetaData( MetaData.FILETYPE ))) 
      {
         return AddType.normal;
      }
      
      return AddType.none;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean addForMultiSelection( DriveEntry homeFolder )
   {
      // The home folder is not consulted; only the system permission decides.
      return SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
   }

}
