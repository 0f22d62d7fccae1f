/*
 * Deletes the resources selected in the file chooser after a single yes/no confirmation.
 * One-element and multi-element selections take separate branches, but both report a resource that
 * no longer exists and a failed delete in error dialogs, then refresh the view. When the chooser
 * shows search results, a SearchFolder, the search is rerun through SearchRefreshAction; otherwise
 * the parent folder's cache is cleared and that folder is reloaded.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Action for deleting one or more resources from the repository.
 */

public class DeleteResourceAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which deletes all selected resources.
   *
   * @param chooser the active file chooser
   */
  public DeleteResourceAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  @Override
  public Object getValue( String key ) {
    if( Action.NAME.equals( key ) ) {
      return Msg.getMsg( "delete.res.dialog.head" );
    } else if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "delete.res.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/delete_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    final DavResource[] resources = chooser.getSelectedResources();
    if( resources == null ) {
      return;
    }

    Object sender = e.getSource();
    Component parent = (Component)sender;
    // For a popup menu entry the popup's invoker becomes the dialog parent, so dialogs appear over
    // the component that opened the menu.
    if( parent.getParent() instanceof JPopupMenu ) {
      parent = ((JPopupMenu)parent.getParent()).getInvoker();
    } else {
      parent = (Component)sender;
    }
    // An empty selection does nothing, just like a null one.
    if( resources.length == 0 ) {
      return;
    } else if( resources.length == 1 ) {
      final DavResource resource = resources[0];
      // A null entry in a one-element selection is skipped silently, without asking for
      // confirmation.
      if( resource != null ) {
        if( JOptionPane.showConfirmDialog( parent, Msg.getMsg( "delete.res.dialog.text" ), Msg.getMsg( "delete.res.dialog.head" ),
                                           JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
          // The missing-resource message does not end the branch: delete is still called and the
          // view still refreshed, so a vanished resource can raise two error dialogs.
          if( !resource.exists() ) {
            JOptionPane.showMessageDialog( parent, Msg.getMsg( "error.resource.missing" ), Msg.getMsg( "gui.label.error" ),
                                           JOptionPane.ERROR_MESSAGE );
          }
          DavFolder parentfolder = resource.getParent();
          if( !resource.delete() ) {
            JOptionPane.showMessageDialog( parent, Msg.getMsg( "error.notdelete.resource" ), Msg.getMsg( "gui.label.error" ),
                                           JOptionPane.ERROR_MESSAGE );
          }
          // With search results shown, the search is repeated by handing a new ActionEvent, whose
          // source is the SearchFolder, to a SearchRefreshAction.
          if( chooser.getCurrentFolder() instanceof SearchFolder ) {
            SearchFolder search = (SearchFolder)chooser.getCurrentFolder();
            new SearchRefreshAction( chooser ).actionPerformed(
                new ActionEvent( search, 0, null ) );
          } else {
            // The cache is cleared first so the reload does not reuse cached folder contents.
            parentfolder.clearCache();
            chooser.refreshFolder( parentfolder );
          }
        }
      }
    } else {
      // The folder refreshed afterwards is the parent of the first resource only; deleting a from
      // folder X and b from folder Y reloads X alone.
      DavFolder parentfolder = resources[0].getParent();
      if( JOptionPane.showConfirmDialog( parent, Msg.getMsg( "delete.res.dialog.text" ), Msg.getMsg( "delete.res.dialog.head" ),
                                         JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
        // Resources are handled one after another with no early exit; each failure shows its own
        // error dialog, so three failed deletes produce three dialogs before the refresh.
        for( DavResource resource : resources ) {
          if( !resource.exists() ) {
            JOptionPane.showMessageDialog( parent, Msg.getMsg( "error.resource.missing" ), Msg.getMsg( "gui.label.error" ),
                                           JOptionPane.ERROR_MESSAGE );
          }
          if( !resource.delete() ) {
            JOptionPane.showMessageDialog( parent, Msg.getMsg( "error.notdelete.resource" ), Msg.getMsg( "gui.label.error" ),
                                           JOptionPane.ERROR_MESSAGE );
          }
        }
        if( chooser.getCurrentFolder() instanceof SearchFolder ) {
          SearchFolder search = (SearchFolder)chooser.getCurrentFolder();
          new SearchRefreshAction( chooser ).actionPerformed(
              new ActionEvent( search, 0, null ) );
        } else {
          parentfolder.clearCache();
          chooser.refreshFolder( parentfolder );
        }
      }
    }
  }

}
