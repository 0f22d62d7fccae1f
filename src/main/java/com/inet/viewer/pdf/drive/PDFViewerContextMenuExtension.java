/*
 * Offers the PDF viewer as a Drive context menu action. A single entry gets it as the default
 * action only when the user holds the VIEWER permission on it, the entry has Content and its name
 * ends in .pdf; otherwise no menu item is added. A multi-selection gets it only when a non-null
 * folder grants VIEWER.
 */
package com.inet.viewer.pdf.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension to open pdf files in pdf viewer
 */
public class PDFViewerContextMenuExtension extends AbstractContextMenuExtension
{

    /**
     * Create a new instance.
     */
    public PDFViewerContextMenuExtension()
    {
        super( "renderer.pdfviewer", "renderer.pdfviewer", 350, new String[] { "VIEWER" } );
    }

    @Override
    public ContextMenuExtension.AddType addForEntry( @Nonnull DriveEntry entries )
    {
        if( !Drive.getInstance().getPermissionChecker().hasPermission( entries.getID(), false, new String[] { "VIEWER" } ) )
        {
            return ContextMenuExtension.AddType.none;
        }
        // Lower-casing first lets "Report.PDF" match, while an entry without the Content feature
        // is skipped even with a .pdf name.
        if( entries.hasFeature( Content.class ) && entries.getName().toLowerCase().endsWith( ".pdf" ) )
        {
            return ContextMenuExtension.AddType.defaultAction;
        }
        return ContextMenuExtension.AddType.none;
    }

    @Override
    public boolean addForMultiSelection( @Nullable DriveEntry folder )
    {
        // A selection without a folder never offers the action, which avoids calling getID on
        // null.
        if( folder == null )
        {
            return false;
        }
        return Drive.getInstance().getPermissionChecker().hasPermission( folder.getID(), false, new String[] { "VIEWER" } );
    }
}
