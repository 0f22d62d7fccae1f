/*
 * Deletes the folder currently shown in the file chooser after the user confirms a yes/no dialog.
 * The parent folder is read before the delete, a failed delete is reported in an error dialog, and
 * the chooser is then updated on that parent whether or not the delete succeeded.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Delete a folder in the repository.
 *
 */

public class DeleteFolderAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which deletes the current folder in the repository.
   *
   * @param chooser the active file chooser
   */
  public DeleteFolderAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  /**
   * No NAME key is answered here, so unless a name is put on the action it shows only the icon and
   * the tooltip.
   */
  @Override
  public Object getValue( String key ) {
    if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "delete.dir.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/delete_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    DavFolder folder = chooser.getCurrentFolder();
    if( folder != null ) {
      Object sender = e.getSource();
      Component parent = (Component)sender;
      // When triggered from a popup menu entry, the confirmation dialog is anchored on the
      // component that opened the popup.
      if( parent.getParent() instanceof JPopupMenu ) {
        parent = ((JPopupMenu)parent.getParent()).getInvoker();
      } else {
        parent = (Component)sender;
      }
      if(JOptionPane.showConfirmDialog( parent, Msg.getMsg( "delete.dir.dialog.text" ),
                                     Msg.getMsg( "delete.dir.dialog.head" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION) {
        // Captured before the delete so the chooser can afterwards be refreshed on the folder that
        // held the deleted one.
        DavFolder parentfolder = folder.getParent();
        if( !folder.delete() ) {
          JOptionPane.showMessageDialog( parent, Msg.getMsg( "error.notdelete.folder" ), Msg.getMsg( "gui.label.error" ),
                                         JOptionPane.ERROR_MESSAGE );
        }
        chooser.updateFolder( parentfolder, parentfolder );
      }
    }
  }

}
