/*
 * Performs the copy or move behind the copy and move dialogs and formats the error text they show.
 * transferResources runs three stages in order: existence check, duplicate check in the
 * destination, then the transfer. It returns at the first stage that collects any names, so each
 * error message holds one section, and null signals success once the view is refreshed.
 * abbreviateList shapes each collected name list before it enters a message.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceTransfer {

	/**
	 * con must be a HashMap carrying the destination DavFolder under PATH and, in single mode, the
	 * new name under NAME. Anything else yields the invalid-input message.
	 */
	static String transferResources(DavResource[] resources, Object con, boolean single, final ChooserState chooser, boolean copy) {
		
		if (con instanceof HashMap) {
			Map<String, Object> result = (Map<String, Object>) con;
			final DavFolder destinationFolder = (DavFolder) result.get("PATH");

			String newSingleName = "";
			if (single) {
				newSingleName = ((String) result.get("NAME")).trim();
				if (newSingleName.length() == 0) {					
					return Messages.getText("error.enter.name.resource");
				}
			}

			// report errors
			int count = 0;
			StringBuilder errorMsg = new StringBuilder();

			StringBuilder missing = new StringBuilder();
			boolean isFirst = true;
			for (DavResource resource : resources) {
				if (!resource.exists()) {
					if (isFirst) {
						missing.append(resource.getName());
						isFirst = false;
					} else {
						missing.append(", " + resource.getName());
					}
				}
			}
			if (missing.length() > 0) {
				errorMsg.append(Messages.getText("error.resource.missing") + "\n" + abbreviateList(missing) + "\n\n");
				missing = new StringBuilder();
				count++;
			}

			if (count > 0) {
				return errorMsg.toString();
			}

			StringBuilder duplicate = new StringBuilder();
			isFirst = true;
			for (DavResource resource : resources) {
				if (destinationFolder != null) {
					List<DavResource> destinationResources = destinationFolder.getResources();
					for (DavResource destRes : destinationResources) {
						// In single mode the new name is compared with every destination entry;
						// otherwise each resource's own name is compared. The destination listing
						// is fetched again for each resource.
						if (destRes.getName().equals(single ? newSingleName : resource.getName())) {
							if (isFirst) {
								duplicate.append(single ? newSingleName : resource.getName());
								isFirst = false;
							} else {
								duplicate.append(", " + (single ? newSingleName : resource.getName()));
							}
						}
					}
				}
			}
			if (duplicate.length() > 0) {
				errorMsg.append(Messages.getText("error.duplicate.resource") + "\n" + abbreviateList(duplicate) + "\n\n");
				duplicate = new StringBuilder();
				count++;
			}

			if (count > 0) {
				return errorMsg.toString();
			}
			// check if all resources are copied successfully
			StringBuilder resErrors = new StringBuilder();
			isFirst = true;
			for (DavResource resource : resources) {
				// A null destination skips both the duplicate check and the transfer, yet still
				// reaches the refresh below.
				if (destinationFolder != null) {
					if (copy) {
						// The target path is the destination's getFolder().getPath() plus "/" and
						// the name. A false result only records the name, so resources transferred
						// before a failure stay where they went.
						if (!resource.copy(destinationFolder.getFolder().getPath() + "/" + (single ? newSingleName : resource.getName()))) {
							if (isFirst) {
								resErrors.append(single ? newSingleName : resource.getName());
								isFirst = false;
							} else {
								resErrors.append(", " + (single ? newSingleName : resource.getName()));
							}
						}
					} else {
						if (!resource.move(destinationFolder.getFolder().getPath() + "/" + (single ? newSingleName : resource.getName()))) {
							if (isFirst) {
								resErrors.append(single ? newSingleName : resource.getName());
								isFirst = false;
							} else {
								resErrors.append(", " + (single ? newSingleName : resource.getName()));
							}
						}
					}
				}
			}
			if (resErrors.length() > 0) {
				errorMsg.append(Messages.getText("error.resource.notcopy") + "\n" + abbreviateList(resErrors) + "\n\n");
				resErrors = new StringBuilder();
				count++;
			}

			if (count > 0) {
				return errorMsg.toString();
			}
			if (chooser.getCurrentFolder() instanceof SearchFolder) {
				SearchFolder searchFolder=(SearchFolder) chooser.getCurrentFolder();
				new SearchAction(chooser).actionPerformed(new ActionEvent(searchFolder,0,null));
			}
			else {
				if(destinationFolder!=null)
					destinationFolder.clearCache();
				chooser.setCurrentFolder(destinationFolder);
			}
			
			return null;
		} else {
			return Messages.getText("error.notvalide");
		}
	}

	// wraps the text every 70 characters and cuts it after the fourth line
	static String abbreviateList(StringBuilder orgText) {
		// Edits orgText in place. With 400 characters, newlines go in at 71, 142 and 213; then at
		// 284 the rest is deleted and "\n..." appended. Later passes repeat the insert, delete and
		// append, which leaves four text lines followed by "...".
		int remaining = orgText.length();
		int line = 1;
		while (remaining > 70) {

			orgText.insert(line * 70 + line, "\n");
			remaining -= 70;
			if (line < 4)
				line++;
			else {

				orgText.delete(line * 70 + line, orgText.length());
				orgText.append("\n...");

			}

		}
		return orgText.toString();

	}

}
