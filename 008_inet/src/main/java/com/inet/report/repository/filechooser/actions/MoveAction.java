/*
 * Moves the resources selected in the shared ChooserState into a folder the user picks.
 * actionPerformed reads the selection, chooses a dialog parent and opens a DavItemDialog. Its
 * validator calls ResourceTransfer.transferResources with copy set to false, so the same checks as
 * copying apply but each resource is moved.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.DavItemDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class MoveAction extends AbstractAction {

	private final ChooserState chooser;

	public MoveAction(ChooserState state) {
		this.chooser=state;
	}

	@Override
	public Object getValue(String key) {
		// Text and icon are produced on each lookup rather than stored, so a new ImageIcon is
		// created per SMALL_ICON query.
		if (NAME.equals(key))
			return Messages.getText("move.res.dialog.head");
		if (SHORT_DESCRIPTION.equals(key))
			return Messages.getText("move.res.tooltip");
		if (SMALL_ICON.equals(key))
			return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/move_16.gif"));
		return super.getValue(key);
	}

	public void actionPerformed(ActionEvent e) {
		final DavResource[] resources = chooser.getCurrentResources();
		if (resources == null)
			return;

		// find parent component
		Object source = e.getSource();
		// This casts the source to Component. For a popup menu item, the popup's invoker becomes
		// the parent, so the dialog is anchored where the menu was opened.
		final Component parentComponent = (((Component) source).getParent() instanceof JPopupMenu ? ((JPopupMenu) (((Component) source).getParent())).getInvoker() : ((Component) source));

		// Directory selection dialog
		if (resources.length == 0) {
			return;
		}

		InputValidator inputValidator = new InputValidator() {

			public String validate(Object listener) {
				// A single selection lets the dialog's NAME entry rename the moved resource. A
				// non-null return is the error text shown to the user.
				return ResourceTransfer.transferResources(resources, listener, resources.length == 1, chooser, false);
			}
		};

		new DavItemDialog(
				Messages.getText("move.res.dialog.head"),
				Messages.getText("move.res.dialog.text"),
				Messages.getText("move.res.dialog.label"),
				resources.length == 1,
				resources,
				parentComponent,
				inputValidator,
				this.chooser);
	}
}
