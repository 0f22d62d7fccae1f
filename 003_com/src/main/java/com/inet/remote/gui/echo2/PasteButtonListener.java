package com.inet.remote.gui.echo2;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

// action listener to the paste button
class PasteButtonListener implements ActionListener
{

	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in a field so the close listener can read the result of the dialog it belongs to.
	 */
	private InputDialog dialog;

	final LicenseListPanel panel;

	PasteButtonListener( LicenseListPanel panel )
	{
		this.panel = panel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed( ActionEvent arg0 )
	{
		dialog = new InputDialog( panel.messages.getMsg( "license.paste.title" ), //$NON-NLS-1$
		panel.messages.getMsg( "license.paste.msg" ), null, true, new WindowPaneListener() { //$NON-NLS-1$

			/** The version id to support serializing */
			private static final long serialVersionUID = 1L;

			public void windowPaneClosing( final WindowPaneEvent arg0 )
			{
				// Only a result of 1 adds the entered text; any other result discards it.
				if( dialog.getResult() == 1 )
				{
					String str = dialog.getValue();
					panel.addLines( str );
				}
			}
		} );
	}
}
