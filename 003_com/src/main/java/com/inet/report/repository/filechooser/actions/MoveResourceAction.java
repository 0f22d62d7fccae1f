/*
 * Lets the user move the resources selected in the file chooser into another repository folder.
 * After resolving the selection and the owning component, it opens a ResourceEditDialog. The
 * dialog's validator calls ResourceTransferHelper.performTransfer with copy set to false, so each
 * resource is moved to the chosen target path after checks for missing sources and duplicate
 * names. A returned text is shown as an error; null means the move finished and the view was
 * refreshed.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.ResourceEditDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Action for move a resource into an other directory.
 */

public class MoveResourceAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which move a resource in the repository.
   *
   * @param chooser the active file chooser
   */
  public MoveResourceAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  /**
   * Each Swing lookup of name, tooltip or icon asks Msg again and loads a fresh icon; other keys
   * use AbstractAction's stored values.
   */
  @Override
  public Object getValue( String key ) {
    if( Action.NAME.equals( key ) ) {
      return Msg.getMsg( "move.res.dialog.head" );
    } else if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "move.res.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/move_16.gif" ) );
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
    // Menu items in a popup are replaced by the popup's invoker so the dialog is positioned over
    // the component the user right-clicked.
    if( parent.getParent() instanceof JPopupMenu ) {
      parent = ((JPopupMenu)parent.getParent()).getInvoker();
    } else {
      parent = (Component)sender;
    }
    if( resources.length == 0 ) {
      return;
    }

    // The false last argument selects move instead of copy in performTransfer. For a single
    // resource the dialog also offers a new name, used as the last path segment of the move
    // target.
    new ResourceEditDialog( Msg.getMsg( "move.res.dialog.head" ), Msg.getMsg( "move.res.dialog.text" ),
                            Msg.getMsg( "move.res.dialog.label" ), resources.length == 1, resources, parent,
                            new InputValidator() {
                              @Override
                              public String validate( Object object ) {
                                return ResourceTransferHelper.performTransfer( resources, object, resources.length == 1,
                                                                               MoveResourceAction.this.chooser, false );
                              }
                            }, chooser );
  }

}
