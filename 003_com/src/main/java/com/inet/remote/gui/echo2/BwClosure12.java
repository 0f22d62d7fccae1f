/*
 * Changes the location of the selected repository entry. actionPerformed reads the selected row's
 * URI from the underlying RepositoryTableModel and does nothing more while the table is disabled.
 * Otherwise it opens an AddDatabaseWindow for URIs whose scheme is not file, or a
 * ServerFileChooser for file URIs. Both paths finish the same way: a URI not yet in the model
 * replaces the location cell, the editor prompts for activation and an EntryChecker is started for
 * that row, while a duplicate shows an error box. Failures while opening are reported in a message
 * box, and the edit button is refreshed in every case.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.BaseUtils;

import echopointng.table.DefaultSortableTableModel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * <code>ActionListener</code> that lets the user change the location of the
 * selected entry of a <code>RepositoryEditor</code>.
 */
class BwClosure12 implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned when a file URI is edited and read by the chooser's closing listener. That listener
     * is built as a constructor argument and cannot use a local, and it also checks this field for
     * null before use.
     */
    private ServerFileChooser fileChooser;
    /**
     * Editor whose table, models, messages and helper methods are used; it is set once in the
     * constructor.
     */
    final RepositoryEditor owner;

    /**
     * Constructor
     *
     * @param owner the repository editor this listener belongs to
     */
    BwClosure12(RepositoryEditor owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Everything up to opening a window runs inside this try. Any Throwable, such as a null
        // URI reaching getScheme or a failing cast, ends in the Access Error box below instead of
        // propagating.
        try {
            // The table shows a DefaultSortableTableModel; reading, editing and the duplicate
            // check work on the RepositoryTableModel it wraps.
            RepositoryTableModel model = (RepositoryTableModel) ( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel();

            // Remember selected index
            int selectedIndex = owner.table.getSelectionModel()
                                           .getMinSelectedIndex();

            // Get path of selected entry for predefinition in file chooser
            String path = ".";
            // Echo2's getValueAt takes the column first and the row second; the location cell
            // holds a URI.
            URI uri = (URI) model.getValueAt(RepositoryEditor.LOCATION_COLUMN, selectedIndex);
            // Editing is only possible while the table is enabled
            if (owner.table.isEnabled()) {
                // The scheme is compared without regard to case, so FILE also counts as a file
                // URI. Any other scheme goes to the connection window instead of the file chooser.
                if ( !"file".equalsIgnoreCase( uri.getScheme() ) )
                {
                    // Callback for the connection window; it acts only on a String result and
                    // ignores any other object.
                    AddDatabaseWindow.ConnectionCallback cn = new AddDatabaseWindow.ConnectionCallback() {
                        public void accept( Object o )
                        {
                            if( o instanceof String )
                            {
                                String repositoryURIString = (String)o;
                                URI newRepositoryURI = null;
                                try
                                {
                                    // A string that is not a valid URI only prints a stack trace
                                    // and leaves newRepositoryURI null, so the entry stays as it
                                    // was.
                                    newRepositoryURI = new URI( repositoryURIString );
                                }
                                catch( URISyntaxException e )
                                {
                                    e.printStackTrace();
                                }

                                if( newRepositoryURI != null )
                                {
                                    RepositoryTableModel model = (RepositoryTableModel) ( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel();
                                    // The selection is read again when the callback fires rather
                                    // than reusing the index taken when the window was opened.
                                    int selectedIndex = owner.table.getSelectionModel().getMinSelectedIndex();
                                    // A URI already present in the model is rejected with the
                                    // duplicate-entry box and the cell stays unchanged.
                                    if( !model.containsUri( newRepositoryURI) )
                                    {
                                        owner.tableModel.setValueAt( newRepositoryURI, RepositoryEditor.LOCATION_COLUMN, selectedIndex );
                                        owner.promptActivation( selectedIndex );
                                        // The checker is started for the underlying model and the
                                        // row just changed.
                                        owner.new EntryChecker( model, selectedIndex ).start();
                                    }
                                    else
                                        new com.inet.remote.gui.dialogs.MessageBox( owner.messages.getMsg("Repository.errorDuplicateEntry.title"), owner.messages.getMsg("Repository.errorDuplicateEntry.msg"), 0 );
                                }
                            }
                        }
                    };
                    // The current URI text is passed to the window together with the callback that
                    // applies its result.
                    new AddDatabaseWindow( owner.messages, uri.toString(), cn );
                }
                else
                {
                    try
                    {
                        // The chooser starts at "." unless the URI's path names an existing file
                        // or directory. For example, file:/data/reports gives /data/reports when
                        // it exists, and any exception while checking is swallowed and keeps ".".
                        String sUrl = uri.getPath();
                        if( new File(sUrl).exists() )
                            path = sUrl;
                    }
                    catch( Exception p ){}

                    fileChooser = new ServerFileChooser( 1,
                                                         path, new WindowPaneListener(){
                                                             private static final long serialVersionUID = 1L;

                                                             public void windowPaneClosing( WindowPaneEvent ev )
                                                             {
                                                                 // Only a result of 1 with a chosen file changes the
                                                                 // entry; any other outcome leaves the table
                                                                 // unchanged.
                                                                 if( fileChooser!=null &&
                                                                     fileChooser.getResult() == 1 )
                                                                 {
                                                                     File selectedFile = fileChooser.getSelectedFile();
                                                                     if( selectedFile != null )
                                                                     {
                                                                         RepositoryTableModel model = (RepositoryTableModel) ( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel();

                                                                         int selectedIndex = owner.table.getSelectionModel().getMinSelectedIndex();
                                                                         // File locations are compared in their File.toURI()
                                                                         // form, the same form that is written into the cell.
                                                                         if( !model.containsUri( selectedFile.toURI() ) )
                                                                         {
                                                                             owner.tableModel.setValueAt( selectedFile.toURI(), RepositoryEditor.LOCATION_COLUMN, selectedIndex );
                                                                             owner.promptActivation( selectedIndex );
                                                                             owner.new EntryChecker( model, selectedIndex ).start();
                                                                         }
                                                                         else
                                                                             new com.inet.remote.gui.dialogs.MessageBox( owner.messages.getMsg("Repository.errorDuplicateEntry.title"), owner.messages.getMsg("Repository.errorDuplicateEntry.msg"), 0 );
                                                                     }
                                                                 }
                                                             }
                                                          });
                    // Called after construction so directories can be chosen as well as files.
                    fileChooser.setAcceptDirectories( true );
                }
            }
        } catch (Throwable t) {
            // The error is logged and shown with its message, using fixed text rather than a
            // messages key.
            BaseUtils.printStackTrace( t );
            new com.inet.remote.gui.dialogs.MessageBox( "Access Error", "ServerFileChooser could not be opened: "+t.getMessage(), 2 );
        }

        // Update button states
        owner.updateEditButton();
    }

}
