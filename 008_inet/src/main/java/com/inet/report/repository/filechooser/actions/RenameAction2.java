/*
 * Renames a single selected repository resource through an InputDialog prefilled with its current
 * name. actionPerformed takes the selection from the ChooserState and goes on only when it holds
 * exactly one non-null entry. The validator checks the new name, renames the resource and then
 * refreshes the chooser's view.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class RenameAction2 extends AbstractAction {

	private final ChooserState chooser;

	public RenameAction2(ChooserState state) {
		this.chooser=state;
	}

	@Override
	public Object getValue(String key) {
		if (NAME.equals(key))
			return Messages.getText("rename.res.dialog.head");
		if (SHORT_DESCRIPTION.equals(key))
			return Messages.getText("rename.res.tooltip");
		if (SMALL_ICON.equals(key))
			return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/rename_16.gif"));
		return super.getValue(key);
	}

	public void actionPerformed(ActionEvent e) {
		final DavResource[] resources = chooser.getCurrentResources();
		if (resources == null)
			return;

		// find parent component
		Object source = e.getSource();
		// Assumes a Component source. Inside a popup, the menu's invoker becomes the dialog's
		// parent.
		final Component parentComponent = (((Component) source).getParent() instanceof JPopupMenu ? ((JPopupMenu) (((Component) source).getParent())).getInvoker() : ((Component) source));

		// Empty selections and selections of several resources fall through without showing a
		// dialog.
		if (resources.length == 0) {
			return;
		} else if (resources.length == 1) {
			final DavResource selected = resources[0];
			if (selected != null) {
				InputValidator inputValidator = new InputValidator() {
					public String validate(Object listener) {
						if (listener instanceof String) {
							// This is checked when the dialog validates, so a resource removed
							// after the dialog opened is reported instead of renamed.
							if (!selected.exists()) {
								return Messages.getText("error.resource.missing");
							}
							String newResFolderName = ((String) listener).trim();
							if (newResFolderName.length() == 0) {
								return Messages.getText("error.enter.name.resource");
							}

							// check duplicates
							DavFolder parent = selected.getParent();
							// Duplicates are found by exact, case-sensitive comparison with every
							// entry of the parent folder. A resource without a parent skips this
							// check.
							if (parent != null) {
								List<DavResource> parentResources = parent.getResources();
								for (DavResource resource : parentResources) {
									if (resource.getName().equals(newResFolderName)) {
										return Messages.getText("error.duplicate.resource");
									}
								}
							}

							if (!selected.rename(newResFolderName)) {
								return Messages.getText("error.notrename");
							}
							// After a successful rename, a search view is refreshed by rerunning
							// the search. Otherwise the parent's cache is cleared and the parent
							// is set as the current folder, even when it is null.
							if (chooser.getCurrentFolder() instanceof SearchFolder) {
								SearchFolder searchFolder=(SearchFolder) chooser.getCurrentFolder();
								new SearchAction(chooser).actionPerformed(new ActionEvent(searchFolder,0,null));
							}
							else {
								if(parent!=null)
									parent.clearCache();
								chooser.setCurrentFolder(parent);
							}
							
						} else {
							// Any non-String result from the dialog is treated as invalid input.
							return Messages.getText("error.notvalide");
						}
						return null;
					}
				};

				new InputDialog(
						Messages.getText("rename.res.dialog.head"),
						Messages.getText("rename.res.dialog.text"),
						selected.getName(),
						parentComponent,
						inputValidator,
						this.chooser);
			}
			return;
		}
	}
}
