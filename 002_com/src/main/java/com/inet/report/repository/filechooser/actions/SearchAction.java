package com.inet.report.repository.filechooser.actions;

import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.SearchDialog;
import com.inet.report.repository.filechooser.search.SearchCriteria;
import com.inet.report.repository.filechooser.search.SearchLocation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Searching in the WebDAV repository that displays all resources in a specified
 * repository.
 */
public class SearchAction extends AbstractAction {

	private final FileChooser fileChooser;
	private SearchCriteria searchCriteria;
	private DavFolder searchFolder;
        private SearchDialog searchDialog;

	/**
	 * creates a search action
	 * 
	 * @param fileChooser
	 */
	public SearchAction(FileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.Action#getValue(java.lang.String)
	 */
	public Object getValue(String key) {
		if (SHORT_DESCRIPTION.equals(key)) {
			return Msg.getMsg("search.res.tooltip"); //$NON-NLS-1$
		} else if (SMALL_ICON.equals(key)) {
			return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/search_16.gif")); //$NON-NLS-1$
		}
		return super.getValue(key);
	}

	/**
	 * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Criteria are reset on every run, so a toolbar search after a context search opens the
		// dialog instead of reusing old criteria.
		this.searchCriteria = null;

		// detect context search
		if (e != null && e.getSource() instanceof SearchLocation) {
			// A SearchLocation as event source marks a context search. Its stored criteria are
			// reused and no dialog is shown.
			this.searchFolder = (SearchLocation) e.getSource(); // search from context menu on any resource
			this.searchCriteria = ((SearchLocation) this.searchFolder).getSearchCriteria(); // use last searchCriteria for context search
		} else {
			this.searchFolder = this.fileChooser.getCurrentFolder(); // get the current folder
		}

		WebDavConnector con = this.fileChooser.getConnector();
		// Without a current folder, the search falls back to the connector's root folder.
		if (con != null && this.searchFolder == null) {
			this.searchFolder = con.getRootFolder();
		}

		// Starting from a search result searches the folder that result was taken from, so a
		// search never runs on another search result.
		if (this.searchFolder instanceof SearchLocation) { // extend existing search
			this.searchFolder = ((SearchLocation) this.searchFolder).getSearchFolder(); // ... from searchResult get parent of search Location
		}

		// With no folder and no usable connector root, there is nothing to search.
		if (this.searchFolder == null) {
			return;
		}

		// executeSearch reads searchFolder from the field, so the field must be settled before
		// this point.
		if (this.searchCriteria != null) {
			// context search ...
			this.executeSearch(this.fileChooser.getDialog(), this.searchCriteria);
		} else {
			// .. or search from toolbar
			Object o = (e == null) ? null : e.getSource();
			Component parent;
			// From a popup menu item, the dialog is anchored to the component that opened the
			// popup.
			if ((((Component) o).getParent()) instanceof JPopupMenu) {
				parent = ((JPopupMenu) ((Component) o).getParent()).getInvoker();
			} else {
				parent = (Component) o;
			}
			// While this field is set, executeSearch uses the search dialog as parent for its
			// error message. The field is cleared right after the constructor returns.
			this.searchDialog = new SearchDialog(Msg.getMsg("search.res.dialog.head"), Msg.getMsg("search.res.dialog.text"), parent, new InputValidator() { //$NON-NLS-1$ //$NON-NLS-2$
				@Override
				public String validate(Object value) {
					if (value instanceof SearchCriteria) {
						try {
							// A search string that is empty after trimming is rejected.
							if (((SearchCriteria) value).getSearchString().trim().length() == 0) {
								return Msg.getMsg("error.search.missing"); //$NON-NLS-1$
							}
							executeSearch(fileChooser.getDialog(), (SearchCriteria) value);
							return null;
						} catch (Throwable throwable) {
							// Any failure, including Errors, is printed and its message is
							// returned as the input error.
							throwable.printStackTrace();
							return throwable.getMessage();
						}
					} else {
						return Msg.getMsg("error.search.novalue"); //$NON-NLS-1$
					}
				}
			}, this.fileChooser);
			this.searchDialog = null;
		}
	}

	/**
	 * shows the search result for the given criteria in the file chooser
	 * 
	 * @param parent
	 *            - dialog of the file chooser
	 * @param searchCriteria
	 *            - searchCriteria to search
	 */
	private void executeSearch(Component parent, SearchCriteria searchCriteria) {
		try {
			List res = null;
			this.fileChooser.notifyResourceListeners(res);

			this.fileChooser.setSearchModel(new SearchLocation(res, searchFolder, searchCriteria));
		} catch (Exception e) {
			BaseUtils.error(e);

			// show error message
			String message = e.getMessage();
			// Long messages are cut to 100 characters plus "...", so a 250-character message shows
			// as 103 characters. A null message is replaced by the generic error label.
			if (message != null && message.length() > 100) {
				message = message.substring(0, 100) + "..."; //$NON-NLS-1$
			}
			if (message == null) {
				message = Msg.getMsg("gui.label.error"); //$NON-NLS-1$
			}

			// With no open search dialog, the message box has a null parent.
			JOptionPane.showMessageDialog(this.searchDialog == null ? null : this.searchDialog.getDialogComponent(), // parent
					message, // message
					Msg.getMsg("gui.label.error"), // title
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
