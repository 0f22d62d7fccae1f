/*
 * Shows a modal, resizable window with a message and one button per choice, and records which
 * choice closed it. Clicking a button stores that choice's index and closes the window through
 * userClose, so the caller's WindowPaneListener can read getResult. Any other close leaves
 * RESULT_CANCEL (-1). An index of 0 is equal to RESULT_OK.
 */
package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;

public class ChoiceDialog
{
	public static final int RESULT_CANCEL = -1;

	public static final int RESULT_OK = 0;

	private int result = 0;

	private List<String> choices;

	public ChoiceDialog( String title, String message, String[] choices, String selected, final WindowPaneListener wpl )
	{
		result = RESULT_CANCEL;
		this.choices = new ArrayList<String>( Arrays.asList( choices ) );
		final WindowPane wp = new WindowPane( title, new Extent( 600 ), new Extent( 300 ) );
		wp.setModal( true );
		wp.setResizable( true );
		wp.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
		wp.setInsets( new Insets( 10 ) );

		Grid mainGrid = new Grid( 1 );
		mainGrid.setInsets( new Insets( 5 ) );
		mainGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
		mainGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
		LabelEx messageLabel = new LabelEx( message );
		messageLabel.setIntepretNewlines( true );
		mainGrid.add( messageLabel );

		if( wpl != null )
			wp.addWindowPaneListener( wpl );

		Button defaultButton = null;
		// The grid has one column per choice, so all buttons sit in a single row; three choices
		// give three columns.
		Grid grid = new Grid( choices.length );
		grid.setInsets( new Insets( 5 ) );
		grid.setWidth( new Extent( 100, Extent.PERCENT ) );
		for( final String choice : choices )
		{
			Button button = new Button( choice );
			// Non-word characters are stripped from the render id, so "Save As..." becomes
			// "choiceSaveAs".
			button.setRenderId( "choice" + choice.replaceAll( "\\W", "" ) );
			button.addActionListener( new ActionListener() {

				public void actionPerformed( ActionEvent e )
				{
					// indexOf returns the first match, so duplicate texts share an index: with
					// choices "Yes", "No", "Yes", the third button yields 0.
					result = ChoiceDialog.this.choices.indexOf( choice );
					wp.userClose();
				}
			} );

			if( choice.equals( selected ) )
				defaultButton = button;

			grid.add( button );
		}
		mainGrid.add( grid );

		wp.add( mainGrid );
		ApplicationInstance app = ApplicationInstance.getActive();
		// The window is attached to the active application's default window, so this requires an
		// active ApplicationInstance.
		app.getDefaultWindow().getContent().add( wp );
		if( defaultButton != null )
			app.setFocusedComponent( defaultButton );
		wp.setVisible( true );
	}

	public int getResult()
	{
		return result;
	}
}
