/*
 * Reacts to the license import dialog closing by adding its text to the owner panel's list. A null
 * result from getContent2 adds nothing.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class ImportListener implements WindowPaneListener
{

	/** The version id to support serializing */
	private static final long serialVersionUID = 1L;

	private MessageDialog confirmDialog;

	final ImportButtonListener owner;

	ImportListener( ImportButtonListener owner )
	{
		this.owner = owner;
	}

	@Override
	public void windowPaneClosing( final WindowPaneEvent arg0 )
	{
		final String text = owner.dialog.getContent2();
		if( text != null )
		{
			// A confirmation appears only when the list holds exactly one entry. A result of 1
			// clears the list before the text is added; any other answer keeps the old entry
			// alongside the new one. Zero or several entries skip the question.
			if( owner.panel.listModel.size() == 1 )
			{
				confirmDialog = new MessageDialog( owner.panel.messages.getMsg( "license.replace.title" ), //$NON-NLS-1$
						owner.panel.messages.getMsg( "license.replace.msg" ), //$NON-NLS-1$
						2, new WindowPaneListener() {

							public void windowPaneClosing( final WindowPaneEvent arg0 )
							{
								if( confirmDialog.getResult() == 1 )
								{
									// Removing from the end keeps each remaining index valid while
									// the list shrinks.
									while( owner.panel.listModel.size() > 0 )
										owner.panel.listModel.remove( owner.panel.listModel.size() - 1 );
								}
								owner.panel.addLines( text );
							}
						} );
			}
			else
			{
				owner.panel.addLines( text );
			}
		}
	}
}
