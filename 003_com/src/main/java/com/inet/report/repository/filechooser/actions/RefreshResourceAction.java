package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Refresh the resources of the current folder. Clears the cache of the
 * current folder or repeats the current search.
 */

public class RefreshResourceAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which causes a refresh of the resources in the current
   * folder.
   *
   * @param chooser the active file chooser
   */
  public RefreshResourceAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  @Override
  public Object getValue( String key ) {
    if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "refresh.res.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/refresh_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    DavFolder folder = chooser.getCurrentFolder();
    // A search view reruns its search instead of clearing a cache, so the results reflect the
    // current server state.
    if( folder instanceof SearchFolder ) {
      SearchFolder search = (SearchFolder)folder;
      new SearchRefreshAction( chooser ).actionPerformed( new ActionEvent( search, 0, null ) );
    } else if( folder != null ) {
      // The cache is cleared before the refresh; otherwise the chooser would redraw the old cached
      // listing.
      folder.clearCache();
      chooser.refreshFolder( folder );
    }
  }

}
