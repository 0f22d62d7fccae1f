/*
 * Provides a toolbar that holds only the registry's new-folder and refresh-folder actions, each
 * shown as a standalone segmented button. The superclass constructor calls buildComponents before
 * this constructor removes the border.
 */
package com.inet.report.filechooser.toolbar;

import javax.swing.Action;
import javax.swing.JButton;

import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.selection.FileSelection;

/**
 * This toolbar could by added for overwrite situations to
 * present the corresponding information
 */
public class ActionToolBar extends FileChooserToolBar
{

	public ActionToolBar( FileSelection selection, ActionRegistry actions, FileChooserPanel chooser )
	{
		super( selection, actions, chooser );
		setBorder( null );
	}

	@Override
	protected JButton createActionComponent( Action a )
	{
		JButton b = super.createActionComponent( a );
		// These client properties are read by look-and-feels that support segmented buttons.
		// "only" marks a button that stands alone rather than inside a group.
		b.putClientProperty( "JButton.buttonType", "segmented" );
		b.putClientProperty( "JButton.segmentPosition", "only" );
		return b;
	}

	@Override
	protected void buildComponents()
	{
		add( getToolBarActions().getNewFolderAction() );
		add( getToolBarActions().getRefreshFolderAction() );
	}
}
