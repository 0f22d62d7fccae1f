package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.manage.KeywordDialog;
import com.inet.report.filechooser.manage.NameEditTask;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Supports editing of keywords by displaying them in a dialog and letting the user change them.
 *
 */
public class TagAction extends AbstractAction {

    final FileSelection selection;
    final FileStructureNavigator structure;

    /**
     * Supports editing of keywords by displaying them in a dialog and letting the user change them.
     *
     * @param selection selection model that indicates the files to be tagged
     * @param structure structure model that is informed about the changed files
     */
    public TagAction(FileSelection selection, FileStructureNavigator structure ) {
        this.selection = selection;
        this.structure = structure;
    }

    @Override
    public Object getValue(String key){
        // Values are computed on every call, so putValue for these four keys does not change what
        // is returned. The accelerator is K combined with the platform menu shortcut modifier.
        if( Action.SHORT_DESCRIPTION.equals( key ) ){
            return Msg.getMsg( "action.tagging.tooltip" );
        } else if( Action.NAME.equals( key ) ){
            return Msg.getMsg( "action.tagging.name" );
        } else if( Action.SMALL_ICON.equals( key ) ){
            return AsyncUiUtils.getIcon( "tag_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ){
            return KeyStroke.getKeyStroke( KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        } else {
            return super.getValue( key );
        }
    }

    /**
     * Opens a dialog in which the user can type their keywords and edit what is already set, even down to each single
     * file level.
     *
     * @param event its source is used to find the invoking component
     */
    @Override
    public void actionPerformed(ActionEvent event){
        Object eventSource = event.getSource();
        // The source must be a Component, otherwise a ClassCastException is thrown.
        Component source = (Component)eventSource;
        Component invoker;
        // For a popup menu item, the dialog is anchored to the component the popup was opened on.
        if( source.getParent() instanceof JPopupMenu ){
            //this is because we do not know to expect a normal AbstractButton or a JMenuItem source
            final JPopupMenu parent = (JPopupMenu)source.getParent();
            invoker = parent.getInvoker();
        } else {
            invoker = (Component)eventSource;
        }
        IFile[] files = selection.getFiles();
        if( files == null ){
            //no file selected, so the action should not have been enabled at all
            return;
        } else if( files.length < 1 ){
            //we should have caught this before the action came up
            return;
        }

        /* Create a task that will store the keywords in the selected files */
        NameEditTask task = new NameEditTask() {

            @Override
            public String call() throws Exception {
                if( getValue() != null && getValue() instanceof KeywordArea ){
                    final KeywordArea value = (KeywordArea)getValue();

                    // when something was typed but not yet added, submit the text to get it as keyword
                    SwingUtilities.invokeAndWait( new Runnable() {

                        @Override
                        public void run(){
                            value.submitTypedKeywords();
                        }
                    } );

                    //we want to update all the files that can be accessed for writing
                    boolean firstFile = true;
                    StringBuilder nonWriteableFiles = new StringBuilder();
                    // Reads the selection again when the task runs, not the array checked in
                    // actionPerformed.
                    for( IFile file : selection.getFiles() ){
                        List<String> keywords = value.getKeywords( file );
                        // A null keyword list leaves that file unchanged.
                        if( keywords != null ){
                            boolean setKeywords = file.setKeywords( keywords );
                            if( !setKeywords ){
                                if( firstFile ){
                                    nonWriteableFiles.append( file.getName() );
                                    firstFile = false;
                                } else {
                                    nonWriteableFiles.append( ", " + file.getName() );
                                }
                            }
                        }
                    }
                    // Fired even if some files failed, so the files that were written are shown
                    // again.
                    structure.fireFolderChanged( this, selection.getFolder(), selection.getFiles() );

                    // The returned text is the error message shown to the user; null means every
                    // write succeeded.
                    if( nonWriteableFiles.toString().length() > 0 ){
                        StringBuilder message = new StringBuilder( Msg.getMsg( "action.tagging.error.accessDenied" ) );
                        message.append( "\n" ).append( wrapText( nonWriteableFiles ) ).append( "\n\n" );
                        return message.toString();
                    }
                }
                return null;
            }
        };

        new KeywordDialog( Msg.getMsg( "action.tagging.head" ), Msg.getMsg( "action.tagging.text" ), invoker, task,
                           selection );
    }

    /**
     * Changes and returns the given builder, breaking it every 70 characters. The j term in the
     * index counts the newlines already inserted: 150 characters get breaks at index 71 and 142.
     * At the fourth break everything after index 284 is cut and a line with "..." is appended.
     */
    final String wrapText(StringBuilder editFilenames ){
        int remaining = editFilenames.length();
        int lineBreak = 70;
        int j = 1;
        while( remaining > lineBreak ){
            //insert a new line and keep track of how many have been inserted so far
            editFilenames.insert( j * lineBreak + j, "\n" );
            remaining -= lineBreak;
            if( j < 4 ){
                j++;
            } else {
                //after displaying four rows the text will be cut so the dialog does not become too large
                editFilenames.delete( j * lineBreak + j, editFilenames.length() );
                editFilenames.append( "\n" ).append( "..." );
            }
        }
        return editFilenames.toString();
    }
}
