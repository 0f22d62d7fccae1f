/*
 * Reloads the chooser's current view. A search result is rebuilt by rerunning the search, and any
 * other folder has its cache cleared and is passed back to setCurrentFolder.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public class RefreshAction2 extends AbstractAction {

	private final ChooserState chooser;

	
	
	public RefreshAction2(ChooserState state) {
		this.chooser=state;
	}
	
	@Override
	public Object getValue(String key) {
		if (SHORT_DESCRIPTION.equals(key))
			return Messages.getText("refresh.res.tooltip");
		if (SMALL_ICON.equals(key))
			return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/refresh_16.gif"));
		return super.getValue(key);
	}

	public void actionPerformed(ActionEvent e) {
		DavFolder folder = this.chooser.getCurrentFolder();
		// A null current folder matches neither branch, so nothing happens.
		if (folder instanceof SearchFolder) {
			SearchFolder searchFolder=(SearchFolder)folder;
			// The search folder travels as the source of a new ActionEvent with id 0 and no
			// command string.
			new SearchAction(this.chooser).actionPerformed(new ActionEvent(searchFolder,0,null));
		} else if (folder != null) {
			folder.clearCache();
			this.chooser.setCurrentFolder(folder);
		}
	}
}
