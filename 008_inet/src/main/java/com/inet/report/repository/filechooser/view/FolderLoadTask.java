package com.inet.report.repository.filechooser.view;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A background task that reads folder content and read attributes of the
 * resources and returns the resource list when done.
 *
 */
class FolderLoadTask extends DefaultProgressTask {

	private final DavFolder folder;


	/**
	 * @param folder the folder whose content is loaded
	 */
	public FolderLoadTask(DavFolder folder) {
		this.folder = folder;
	}

	/**
	 * Load the folder content and return its resources.
	 * 
	 * @return the resource list which is the result of the task
	 * @throws Exception
	 *             anything that went wrong during the task
	 */
	public List loadResources() throws Exception {
		setCurrentMessage(Messages.getText("progress.readingResources"));
		setCurrentValue(0);

		List resources;
		// A null folder gives a null result, not an empty list.
		if (folder == null) {
			resources = null;
		} else {
			resources = new ArrayList();
			resources.addAll(folder.getResources());
		}
		setCurrentValue(10);
		if (resources != null) {
			double i = 10;
			// For example, 4 resources give 22.5 per step, so progress reads 33, 55, 78 and 100.
			// An empty list never enters the loop, so the unused infinite increment does no harm.
			double increment = 90.0 / resources.size();
			for (Iterator it = resources.iterator(); it.hasNext();) {
				DavResource r = (DavResource) it.next();
				// read permission here to force exceptions to occur in
				// background thread
				r.getPermission();
				i += increment;
				setCurrentValue((int) Math.round(i));
			}
		}
		setCurrentValue(100);
		return resources;
	}

	@Override
	public void cancel() {
	}

	@Override
	public Object call() throws Exception {
		return loadResources();
	}

}
