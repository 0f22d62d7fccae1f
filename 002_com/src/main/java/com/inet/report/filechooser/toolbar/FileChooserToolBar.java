/*
 * Provides a base toolbar that cannot float and keeps the selection model, action registry and
 * chooser panel for its subclasses. The constructor stores these three first and then calls the
 * subclass's buildComponents, so the getters already work during building.
 */
package com.inet.report.filechooser.toolbar;

import java.awt.Component;

import javax.swing.JToolBar;

import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.selection.FileSelection;

/**
 * ToolBar が使用される場合に含まれている情報を表す
 * Object is represented if tool bar is used to
 * present the corresponding information
 */
public abstract class FileChooserToolBar extends JToolBar
{

	private final FileSelection selection;

	private final FileChooserPanel chooser;

	private final ActionRegistry actions;

	public FileChooserToolBar( FileSelection selection, ActionRegistry actions, FileChooserPanel chooser )
	{
		this.selection = selection;
		this.actions = actions;
		this.chooser = chooser;
		setFloatable( false );
		// This runs before the subclass constructor body. Subclass fields that have initializers
		// would be reset after it, so fields set while building must have none.
		buildComponents();
	}

	protected abstract void buildComponents();

	public void addComponent( Component c )
	{
		add( c );
	}

	public FileChooserPanel getChooser()
	{
		return chooser;
	}

	public FileSelection getSelectionModel()
	{
		return selection;
	}

	public ActionRegistry getToolBarActions()
	{
		return actions;
	}
}
