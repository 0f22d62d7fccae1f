/*
 * Confirms and then deletes the selected rows of the owning editor's repository table.
 * actionPerformed checks whether the lowest and highest selected indexes differ and chooses the
 * multi-row or single-row message to match. It then builds a MessageDialog whose closing listener
 * does the deletion. The dialog is kept in a field so that listener can read its result once the
 * dialog closes. Rows are removed only when that result is 1, always from the RepositoryTableModel
 * behind the sortable wrapper, and the delete button is refreshed afterwards.
 */
package com.inet.remote.gui.echo2;

import echopointng.table.DefaultSortableTableModel;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * <code>ActionListener</code> that asks for confirmation and then removes the
 * selected entries from the table of a <code>RepositoryEditor</code>.
 */
class BwClosure11 implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned in actionPerformed and read by the closing listeners. Each listener is created as
     * an argument to the dialog's own constructor, so it cannot refer to a local that is not yet
     * assigned and reaches the result through this field instead.
     */
    private MessageDialog confirmDialog;

    /**
     * Editor whose table, messages and updateDeleteButton are used; it is set once in the
     * constructor.
     */
    final RepositoryEditor owner;

    /**
     * Constructor
     *
     * @param owner the repository editor this listener belongs to
     */
    BwClosure11(RepositoryEditor owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Remove selection from repository list
        if (owner.table.getSelectionModel().getMinSelectedIndex() != owner.table.getSelectionModel().getMaxSelectedIndex() )
        {
            // Lowest and highest indexes differ, for example 2 and 5, so the selection spans
            // several rows and the multi-row text is shown under the same title key as a single
            // deletion.
            confirmDialog = new MessageDialog( owner.messages.getMsg("Repository.deleteSingleRepository.title"),
                                                   owner.messages.getMsg("Repository.deleteMultipleRepository.msg"),
                                                   2,
                                                   500, new WindowPaneListener() {
                                                            private static final long serialVersionUID = 1L;

                                                            public void windowPaneClosing( WindowPaneEvent p1 )
                                                            {
                                                                // Rows are deleted only when the dialog closes with
                                                                // result 1; any other result leaves the table
                                                                // unchanged.
                                                                if( confirmDialog.getResult() == 1 )
                                                                {
                                                                    // iMaxRow receives the lowest selected index and
                                                                    // iMinRow the highest, so the loop counts down from
                                                                    // iMinRow to iMaxRow. Removing from the top down
                                                                    // means that if deleteRow shifts later rows up, the
                                                                    // indexes still to be removed lie below the ones
                                                                    // already gone and stay valid.
                                                                    int iMaxRow = owner.table.getSelectionModel().getMinSelectedIndex();
                                                                    int iMinRow = owner.table.getSelectionModel().getMaxSelectedIndex();
                                                                    // Rows are passed to deleteRow in descending order,
                                                                    // from the highest selected index down to, and
                                                                    // including, the lowest. For a selection of 2..5
                                                                    // this calls deleteRow with 5, 4, 3 and 2.
                                                                    for( int i = iMinRow ; i >= iMaxRow ; --i )
                                                                        ( (RepositoryTableModel)( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel() ).deleteRow( i);
                                                                    // Refreshed after the deletion so the button
                                                                    // reflects the changed table.
                                                                    owner.updateDeleteButton();
                                                                }
                                                            }
                                                        } );
        }
        else
        {
        // Lowest and highest indexes are equal here, so only that one index is deleted and the
        // single-row message is shown.
        confirmDialog = new MessageDialog( owner.messages.getMsg("Repository.deleteSingleRepository.title"),
                                                   owner.messages.getMsg("Repository.deleteSingleRepository.msg"),
                                                   2,
                                                   500, new WindowPaneListener() {
                                                            private static final long serialVersionUID = 1L;

                                                            public void windowPaneClosing( WindowPaneEvent p1 )
                                                            {
                                                                if( confirmDialog.getResult() == 1 )
                                                                {
                                                                    // The lowest selected index is the one row to remove
                                                                    // from the underlying model.
                                                                    int index = owner.table.getSelectionModel().getMinSelectedIndex();
                                                                    ( (RepositoryTableModel)( (DefaultSortableTableModel)owner.table.getModel() ).getUnderlyingTableModel() ).deleteRow( index );
                                                                    owner.updateDeleteButton();
                                                                }
                                                            }
                                                        } );
        }

        // Runs as soon as the dialog is created, before the user has answered, so it reflects the
        // current selection. The closing listeners call it again after deleting.
        owner.updateDeleteButton();
    }
}
