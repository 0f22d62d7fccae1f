/*
 * Creates a subfolder in the folder the chooser currently shows. actionPerformed resolves the
 * target, unwrapping a search view to its base folder, proposes the first free default name and
 * opens an InputDialog. The validator then creates the folder and notifies the chooser, reading
 * targetFolder as last written by actionPerformed.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class NewFolderAction extends AbstractAction {

	private final ChooserState chooser;
	/**
	 * Shared with the anonymous validator. Each actionPerformed call overwrites it before the
	 * dialog is built.
	 */
	private DavFolder targetFolder;

	public NewFolderAction(ChooserState state) {
		this.chooser=state;
	}

	@Override
	public Object getValue(String key) {
		if (SHORT_DESCRIPTION.equals(key)) {
			return Messages.getText("new.dir.tooltip");
		}
		if (SMALL_ICON.equals(key)) {
			return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/new_directory_16.gif"));
		}
		return super.getValue(key);
	}

	public void actionPerformed(ActionEvent e) {
		targetFolder = this.chooser.getCurrentFolder();
		if (targetFolder == null)
			return;

		if (targetFolder instanceof SearchFolder) {
			targetFolder=((SearchFolder)targetFolder).getBaseFolder();
			if (targetFolder==null)
				return;
		}
		String numberPart = "";
		String initialName = Messages.getText("new.dir.dialog.initial");
		// Tries the base name, then the base name plus " (1)", " (2)" and so on up to " (99)",
		// stopping at the first name that getFolder reports as absent. For example, if the base
		// name and its " (1)" form exist, the proposal ends in " (2)". A lookup that throws moves
		// on to the next number, and if no name is free the " (99)" suffix is kept.
		for (int i = 0; i < 100; i++) {
			// check duplicates
			if (i != 0) {
				numberPart = " " + "(" + i + ")";
			}
			try {
				DavFolder existingFolder = targetFolder.getFolder(initialName + numberPart);
				if (existingFolder == null)
					break;
			} catch (Throwable t) {
			}
		}

		// find parent component
		Component parentComponent;
		Object source = e.getSource();
		Component sourceComponent = (Component) source;
		if (sourceComponent.getParent() instanceof JPopupMenu) {
			parentComponent = ((JPopupMenu) sourceComponent.getParent()).getInvoker();
		} else
			parentComponent = (Component) source;

		InputValidator inputValidator = new InputValidator() {

			public String validate(Object listener) {
				if (listener instanceof String) {
					String newFolderName = ((String) listener).trim();
					if (newFolderName.length() == 0) {
						return Messages.getText("error.enter.name.folder");
					}

					// The name was trimmed above. An existing folder of that name, or a false from
					// createFolder, is reported as a message, and only a successful create reaches
					// notifyFolderAction.
					if (targetFolder.getFolder(newFolderName) != null) {
						return Messages.getText("error.notcreate.folder");
					}

					if (!targetFolder.createFolder(newFolderName)) {
						return Messages.getText("error.createerror.folder");
					}
					DavFolder folder = targetFolder.getFolder(newFolderName);
					chooser.notifyFolderAction(targetFolder, folder);
				} else {
					return Messages.getText("error.notvalide");
				}
				return null;
			}
		};

		new InputDialog(Messages.getText("new.dir.dialog.head"), Messages.getText("new.dir.dialog.text"), initialName + numberPart, parentComponent, inputValidator, this.chooser);
	}
}
