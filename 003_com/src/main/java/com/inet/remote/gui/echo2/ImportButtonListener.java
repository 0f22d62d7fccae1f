package com.inet.remote.gui.echo2;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

// action listener to the import button
class ImportButtonListener implements ActionListener
{

	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	LicenseImportDialog dialog;

	final LicenseListPanel panel;

	ImportButtonListener( LicenseListPanel panel )
	{
		this.panel = panel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent arg0 )
	{
		// The dialog is stored on this listener because ImportListener reads its content through
		// owner.dialog.
		dialog = new LicenseImportDialog( panel.messages, new ImportListener( this ) );
	}
}
