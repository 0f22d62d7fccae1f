package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Refresh the folder tree. Clears the cache of the current folder and
 * reloads the tree from its root.
 */

public class RefreshFolderAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which causes a refresh of the folder tree from the root of
   * the current folder.
   *
   * @param chooser the active file chooser
   */
  public RefreshFolderAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  @Override
  public Object getValue( String key ) {
    if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "refresh.dir.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/refresh_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    DavFolder folder = chooser.getCurrentFolder();
    if( folder != null ) {
      // Only the current folder's cache is cleared; other cached folders in the tree may still
      // show old content after the root is reset.
      folder.clearCache();
      // Resetting the root rebuilds the whole tree from the top, not just the current branch.
      chooser.setRootFolder( folder.getRoot() );
    }
  }

}
