/*
 * Asks the user for a name and creates a folder inside the folder shown in the file chooser.
 * actionPerformed stores the target in currentFolder, using the search's base folder when search
 * results are shown, picks a free default name and opens an InputDialog. Its validator runs a
 * CreateFolderTask under a ProgressRunner. The task reads currentFolder and chooser from this
 * action through its owner reference, so both must be set before the dialog validates.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Creates a dialog and folder in the current folder.
 *
 */

public class NewFolderAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  final FileChooserContext chooser;

  /**
   * Rewritten on each actionPerformed and read by CreateFolderTask; package-private so the task
   * can reach it.
   */
  DavFolder currentFolder;

  /**
   * A new action, which creates a new folder in the repository.
   *
   * @param chooser the active file chooser
   */
  public NewFolderAction( final FileChooserContext chooser ) {
    this.chooser = chooser;
  }

  @Override
  public Object getValue( String key ) {
    if( Action.SHORT_DESCRIPTION.equals( key ) ) {
      return Msg.getMsg( "new.dir.tooltip" );
    } else if( Action.SMALL_ICON.equals( key ) ) {
      return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/new_directory_16.gif" ) );
    } else {
      return super.getValue( key );
    }
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    currentFolder = chooser.getCurrentFolder();
    if( currentFolder == null ) {
      return;
    } else if( currentFolder instanceof SearchFolder ) {
      currentFolder = ((SearchFolder)currentFolder).getBaseFolder();
    }
    if( currentFolder == null ) {
      return;
    }

    String suggestion = "";
    String folder = Msg.getMsg( "new.dir.dialog.initial" );
    // Tries the initial name N, then N (1) up to N (99), stopping at the first with no existing
    // subfolder; if N and N (1) exist, N (2) is proposed. If all hundred are taken, N (99) stays
    // as the proposal.
    for( int i = 0; i < 100; i++ ) {
      if( i != 0 ) {
        suggestion = " (" + i + ")";
      }
      // A failing lookup skips that candidate and moves on to the next number.
      try {
        if( currentFolder.getFolder( folder + suggestion ) == null ) {
          break;
        }
      } catch( Throwable ex ) {
        // try another name
      }
    }

    Object sender = e.getSource();
    Component parent = (Component)sender;
    if( parent.getParent() instanceof JPopupMenu ) {
      parent = ((JPopupMenu)parent.getParent()).getInvoker();
    } else {
      parent = (Component)sender;
    }
    // Copied into a final local so the anonymous validator can use it as the owner of the progress
    // display.
    final Component invoker = parent;
    new InputDialog( Msg.getMsg( "new.dir.dialog.head" ), Msg.getMsg( "new.dir.dialog.text" ), folder + suggestion, parent,
                     new InputValidator() {
                       @Override
                       public String validate( Object object ) {
                         // Non-string input is rejected before any task starts. The task's
                         // returned text, or the message of an exception from the runner, becomes
                         // the validator result; null means the folder was created or the task was
                         // cancelled.
                         if( object instanceof String ) {
                           CreateFolderTask task = new CreateFolderTask( NewFolderAction.this, object );
                           ProgressRunner<String> runner = new ProgressRunner<String>( invoker, task );
                           try {
                             String msg = runner.call();
                             return msg == null ? null : msg;
                           } catch( ExecutionException e ) {
                             return e.getMessage();
                           } catch( Exception e ) {
                             return e.getMessage();
                           }
                         } else {
                           return Msg.getMsg( "error.notvalide" );
                         }
                       }
                     }, chooser );
  }

}
