/*
 * Handles the Cancel button of the CSV import dialog by sending a DataUpload request whose CSV
 * data page carries no properties through the dialog's controller, then closing the dialog.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.Request;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * @see ActionListener
 */
class CancelListener implements ActionListener
{
    final CsvUploadDialog dialog;

    CancelListener( CsvUploadDialog dialog )
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        Request req = new Request( AHCommand.DataUpload, new Page( PageType.CSVData, null, null ), null );
        // The dialog closes only inside the response callback, so it stays open until the
        // controller reports that the request has completed.
        dialog.controller.sendRequest( req, new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                dialog.userClose();
            }
        }, AHCommand.DataUpload.name(), false );
    }
}
