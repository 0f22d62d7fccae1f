/*
 * Renames the folder currently shown in the file chooser through an InputDialog prefilled with its
 * name. The validator trims the input and rejects an empty name or one already used by a sibling
 * in the parent folder. It then renames the folder and updates the chooser, returning null on
 * success and a localized error text otherwise.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Action for rename a folder in repository.
 */

public class RenameFolderAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final FileChooserContext chooser;

  /**
   * A new action, which renames the current folder in the repository.
   *
   * @param chooser the active file chooser
   */
  public RenameFolderAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  @Override
  public Object getValue( String key ) {
    if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "rename.dir.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/rename_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    final DavFolder folder = chooser.getCurrentFolder();
    if( folder != null ) {
      Object sender = e.getSource();
      Component parent = (Component)sender;
      // A popup menu entry is swapped for the popup's invoker so the input dialog opens over the
      // component that showed the menu.
      if( parent.getParent() instanceof JPopupMenu ) {
        parent = ((JPopupMenu)parent.getParent()).getInvoker();
      } else {
        parent = (Component)sender;
      }
      new InputDialog( Msg.getMsg( "rename.dir.dialog.head" ), Msg.getMsg( "rename.dir.dialog.text" ), folder.getName(), parent,
          new InputValidator() {
        @Override
        public String validate( Object object ) {
          if( object instanceof String ) {
            String name = ((String)object).trim();
            if( name.length() != 0 ) {
              DavFolder parentfolder = folder.getParent();
              if( parentfolder != null ) {
                // The clash check runs before the rename; entering the unchanged name also fails
                // here, because the folder itself is found under that name in its parent.
                if( parentfolder.getFolder( name ) != null ) {
                  return Msg.getMsg( "error.notcreate.folder" );
                }
              }
              if( !folder.rename( name ) ) {
                return Msg.getMsg( "error.notrename" );
              } else if( parentfolder != null ) {
                chooser.updateFolder( parentfolder, parentfolder.getFolder( name ) );
              } else {
                chooser.updateFolder( folder, folder );
              }
              return null;
            }
            // Reached only when the input is empty after trimming.
            return Msg.getMsg( "error.enter.name.folder" );
          } else {
            return Msg.getMsg( "error.notvalide" );
          }
        }
      }, chooser );
    }
  }
}
