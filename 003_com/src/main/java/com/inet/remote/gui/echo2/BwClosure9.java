/*
 * Adds a new file or directory entry to the owning editor's repository table. actionPerformed
 * opens a ServerFileChooser whose closing listener, on result 1 and a non-null selection, looks
 * for the file's URI in the underlying RepositoryTableModel. A new URI is added as a RepositoryRow
 * with Boolean.FALSE and a RowState of 0. The editor then prompts for activation and an
 * EntryChecker is started on the last row, while a URI already present shows the duplicate-entry
 * box. Errors while opening the chooser are logged and reported in a message box.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.BaseUtils;

import echopointng.table.DefaultSortableTableModel;

import java.io.File;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * <code>ActionListener</code> that lets the user add a new file entry to the
 * table of a <code>RepositoryEditor</code>.
 */
class BwClosure9 implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a field because the closing listener, built as an argument to the chooser's own
     * constructor, must read the chooser's result and selected file.
     */
    private ServerFileChooser fileChooser;

    /**
     * Editor whose table, models and messages are used; it is set once in the constructor.
     */
    final RepositoryEditor owner;

    /**
     * Constructor
     *
     * @param owner the repository editor this listener belongs to
     */
    BwClosure9(RepositoryEditor owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        try
        {
            // Show file chooser
            fileChooser = new ServerFileChooser( 1,
                                                 new WindowPaneListener() {
                        private static final long serialVersionUID = 1L;

                        public void windowPaneClosing( WindowPaneEvent p1 ) {
                                                                       // A result other than 1, or an unset field, ends the
                                                                       // listener without changes.
                                                                       if( fileChooser!=null && fileChooser.getResult() == 1 )
                                                                       {
                                                                           File selectedFile = fileChooser.getSelectedFile();

                                                                           // Add the chosen file unless it is already listed
                                                                           if( selectedFile != null )
                                                                           {
                                                                               // Duplicates are judged on the unwrapped model,
                                                                               // comparing the File.toURI() form that is also
                                                                               // stored in the new row.
                                                                               RepositoryTableModel model = (RepositoryTableModel) ( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel();
                                                                               if( !model.containsUri( selectedFile.toURI() ) )
                                                                               {
                                                                                   // The new row starts with Boolean.FALSE and a
                                                                                   // RowState of 0.
                                                                                   owner.tableModel.addEntry( owner.new RepositoryRow( Boolean.FALSE,
                                                                                                                                           selectedFile.toURI(),
                                                                                                                                           owner.new RowState( 0 ) ) );
                                                                                   // The last row index, getRowCount() - 1, is treated
                                                                                   // as the new entry. With three rows after adding,
                                                                                   // activation is prompted for row 2 and the checker
                                                                                   // gets the same index.
                                                                                   owner.promptActivation( owner.table.getModel().getRowCount() - 1 );
                                                                                   owner.new EntryChecker( (RepositoryTableModel) ( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel(),
                                                                                                           owner.table.getModel().getRowCount() - 1 ).start();
                                                                               }
                                                                               else
                                                                                   new com.inet.remote.gui.dialogs.MessageBox( owner.messages.getMsg("Repository.errorDuplicateEntry.title"), owner.messages.getMsg("Repository.errorDuplicateEntry.msg"), 0 );
                                                                           }
                                                                       }
                                                                   } } );
            // Set after construction so directories can be added as well as files.
            fileChooser.setAcceptDirectories( true );
        }
        catch( Throwable t )
        {
            // Any Throwable from building the chooser is logged and shown in a fixed-text error
            // box instead of propagating to the caller.
            BaseUtils.printStackTrace( t );
            new com.inet.remote.gui.dialogs.MessageBox( "Access Error", "ServerFileChooser could not be opened: "+t.getMessage(), 2 );
        }
    }
}
