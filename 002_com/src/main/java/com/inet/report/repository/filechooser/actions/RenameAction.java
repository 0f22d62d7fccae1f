/*
 * Offers a Swing action that renames exactly one selected repository resource through a rename
 * dialog. The dialog's validator does the actual work. It rejects a missing resource, a blank name
 * or a name a sibling already uses, then calls rename and refreshes the chooser's view. After a
 * rename inside a search result it re-runs the stored search through a SearchAction; otherwise it
 * clears the parent folder's cache and shows that parent. Every failure yields a localized
 * message, success yields null.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.RenameDialog;
import com.inet.report.repository.filechooser.search.SearchLocation;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Action for renaming a single selected resource.
 */
public class RenameAction extends AbstractAction {
    
    /**
     * Chooser that supplies the selection and receives the refreshed folder after a rename.
     */
    private final FileChooser fileChooser;

    public RenameAction(FileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    /**
     * Supplies name, tooltip and icon on demand from the message bundle and the classpath instead
     * of storing them; any other key falls through to values put on the action.
     */
    public Object getValue(String key) {
        if (NAME.equals(key)) {
            return Msg.getMsg("rename.res.dialog.head");
        } else if (SHORT_DESCRIPTION.equals(key)) {
            return Msg.getMsg("rename.res.tooltip");
        } else if (SMALL_ICON.equals(key)) {
            return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/rename_16.gif"));
        }
        return super.getValue(key);
    }

    /**
     * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {

        // get the resource
        final DavResource[] resources = this.fileChooser.getSelectedResources();
        // A null selection ends the action before any dialog is built.
        if (resources == null) {
            return;
        }

        // get the parent
        Object source = e.getSource();
        Component parent = null;
        // When the action is invoked from a popup menu item, the component that opened the popup
        // becomes the dialog parent; otherwise the event source itself is used.
        if (((Component)source).getParent() instanceof JPopupMenu) {
            parent = ((JPopupMenu)((Component)source).getParent()).getInvoker();
        } else {
            parent = (Component)source;
        }
        if (resources.length == 0) {
            return;
        }
        // Only a single selected resource opens the dialog; two or more selected resources are
        // ignored.
        if (resources.length == 1) {
            // get the resources
            final DavResource resource = resources[0];
            if (resource != null) {
                // The current name is pre-filled, and the validator below closes over this
                // resource, so the rename targets the resource selected when the action started.
                final RenameDialog rd = new RenameDialog(Msg.getMsg("rename.res.dialog.head") //$NON-NLS-1$
                        , Msg.getMsg("rename.res.dialog.text") //$NON-NLS-1$
                        , resource.getName()
                        , parent, new InputValidator() {

                            // Runs the checks and the rename in order; the rename is only tried
                            // after the existence, blank and duplicate checks pass.
                            public String validate(Object value) {
                                if (value instanceof String) {
                                    // make some basic checks of the new name
                                    if (!resource.exists()) {
                                        return Msg.getMsg("error.resource.missing"); //$NON-NLS-1$
                                    }
                                    // Leading and trailing spaces are dropped, so " " counts as
                                    // blank and " a.rpt " is renamed to "a.rpt".
                                    String newName = ((String)value).trim();
                                    if (newName.length() == 0) {
                                        return Msg.getMsg("error.enter.name.resource"); //$NON-NLS-1$
                                    }

                                    // get the resources of same parents in order to test whether a sibling of the same name exists
                                    DavFolder parent = resource.getParent();
                                    if (parent != null) {
                                        DavResource[] resList = parent.getResources();
                                        for (int i = 0; i < resList.length; i++) {
                                            // The comparison is exact and case-sensitive and
                                            // includes the resource itself, so renaming "a.rpt" to
                                            // "a.rpt" is reported as a duplicate while "A.rpt"
                                            // passes this check.
                                            if (resList[i].getName().equals(newName)) {
                                                return Msg.getMsg("error.duplicate.resource"); //$NON-NLS-1$
                                            }
                                        }
                                    }

                                    // rename the resource
                                    if (resource.rename(newName)) { // rename the resource
                                        // A SearchLocation as current folder means the resource
                                        // was renamed while search results were shown.
                                        if (fileChooser.getCurrentFolder() instanceof SearchLocation) {
                                            // did the rename of a resource within a search result
                                            // -> test whether the resource is still part of the search result
                                            SearchLocation searchResult = (SearchLocation)fileChooser.getCurrentFolder();
                                            SearchAction searchAction = new SearchAction(fileChooser);
                                            // Because the event source is the SearchLocation,
                                            // SearchAction reuses that location's stored criteria
                                            // and search folder and runs without opening its
                                            // dialog, so the shown result reflects the new name.
                                            searchAction.actionPerformed(new ActionEvent(searchResult, 0, null)); // re-run context search
                                        } else {
                                            // rename the resource within a normal folder
                                            // -> refresh the parent
                                            if (parent != null) {
                                                // Clearing the cache makes the parent re-read its
                                                // children so the new name appears when it is shown.
                                                parent.clearCache();
                                            }
                                            // If the resource had no parent, this sets the current
                                            // folder to null.
                                            fileChooser.setCurrentFolder(parent);
                                        }
                                        return null;
                                    } else {
                                        // rename returned false, so the typed name is reported as
                                        // not applied.
                                        return Msg.getMsg("error.notrename"); //$NON-NLS-1$
                                    }
                                    
                                } else {
                                    // Any value that is not a String is rejected.
                                    return Msg.getMsg("error.notvalide"); //$NON-NLS-1$
                                }
                            };
                        }, this.fileChooser);
            }
        } else {
            // rename of multiple resources is not supported
        }
    }
}
