/*
 * Lets the user copy the resources selected in the file chooser into another repository folder.
 * actionPerformed reads the selection and finds the component to anchor on. It then opens a
 * ResourceEditDialog whose validator passes the dialog input to
 * ResourceTransferHelper.performTransfer with copy set to true. The helper rejects missing sources
 * and name clashes in the target, copies each resource and refreshes the chooser, and its returned
 * text, or null on success, becomes the validator result.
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
 * Action for copy a resource into a target directory.
 */

public class CopyResourceAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which duplicate a resource in the repository.
   *
   * @param chooser the active file chooser
   */
  public CopyResourceAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  /**
   * Label, tooltip and icon are resolved on every lookup instead of being stored, so each
   * SMALL_ICON request builds a new ImageIcon; any other key falls back to the values kept by
   * AbstractAction.
   */
  @Override
  public Object getValue( String key ) {
    if( Action.NAME.equals( key ) ) {
      return Msg.getMsg( "copy.res.dialog.head" );
    } else if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "copy.res.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/duplicate_16.gif" ) );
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
    // A menu item inside a popup is not a useful dialog owner, so the popup's invoker, the
    // component the popup was opened on, becomes the parent instead.
    if( parent.getParent() instanceof JPopupMenu ) {
      parent = ((JPopupMenu)parent.getParent()).getInvoker();
    } else {
      parent = (Component)sender;
    }
    if( resources.length == 0 ) {
      return;
    }

    // The boolean argument is true only for a one-element selection; performTransfer then takes
    // the trimmed NAME entry as the copy's name, while with several resources each copy keeps the
    // source name.
    new ResourceEditDialog( Msg.getMsg( "copy.res.dialog.head" ), Msg.getMsg( "copy.res.dialog.text" ),
                            Msg.getMsg( "copy.res.dialog.label" ), resources.length == 1, resources, parent,
                            new InputValidator() {
                              @Override
                              public String validate( Object object ) {
                                return ResourceTransferHelper.performTransfer( resources, object, resources.length == 1,
                                                                               CopyResourceAction.this.chooser, true );
                              }
                            }, chooser );
  }

}
