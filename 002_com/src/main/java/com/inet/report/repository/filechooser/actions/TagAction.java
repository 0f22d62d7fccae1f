/*
 * Edits the tags of every selected repository resource through a tag dialog. The dialog's
 * validator reads a TagEditor and asks it for each selected resource's tags. It saves them and
 * notifies the chooser of the change. The names of resources whose save failed are joined into one
 * error message, and null is returned when nothing failed.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.manage.InputValidator;
import com.inet.report.repository.filechooser.manage.TagDialog;
import com.inet.report.repository.filechooser.tagging.TagEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Action for editing the tags of the selected DavResources.
 */
public class TagAction extends AbstractAction {
    
    private final FileChooser fileChooser;

    public TagAction(FileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    public Object getValue(String key) {
        if (SHORT_DESCRIPTION.equals(key)) {
            return Msg.getMsg("tag.res.tooltip");
        } else if (SMALL_ICON.equals(key)) {
            return new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/tag_16.gif"));
        }
        return super.getValue(key);
    }

    /**
     * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {

        // get the parent
        Object source = e.getSource();
        Component parent = null;
        // From a popup menu item the popup's invoker becomes the dialog parent, otherwise the
        // event source.
        if (((Component)source).getParent() instanceof JPopupMenu) {
            parent = ((JPopupMenu)((Component)source).getParent()).getInvoker();
        } else {
            parent = (Component)source;
        }
        final DavResource[] selectedResources = this.fileChooser.getSelectedResources();
        if (selectedResources == null) {
            return;
        }
        // No dialog is shown for a null or empty selection.
        if (selectedResources.length < 1) {
            return;
        }

        TagDialog td = new TagDialog(Msg.getMsg("tag.res.dialog.head"), Msg.getMsg("tag.res.dialog.desc.long"), parent, new InputValidator() {
            public String validate(Object value) {
                
                // Values that are not a TagEditor, including null, are accepted without saving
                // anything.
                if (value == null || !(value instanceof TagEditor)) {
                    return null;
                }
                
                TagEditor svtes = (TagEditor)value;
                // checkInput runs before any tags are read from the editor.
                svtes.checkInput();
                
                StringBuilder errors = new StringBuilder();
                boolean first = true;
                // The selection is read again here, at validation time, rather than reusing the
                // array checked before the dialog opened.
                DavResource[] selList = fileChooser.getSelectedResources();
                for (DavResource resource : selList) {
                    List<String> tags = svtes.getTags(resource);
                    // A null tag list skips the resource: nothing is saved and no folder event is
                    // fired for it.
                    if (tags != null) {
                        boolean success = resource.saveTags(tags);
                        if (!success) {
                            if (first) {
                                errors.append(resource.getName());
                                first = false;
                            }
                            else {
                                // Failed names are joined with ", ", so failures on "a" and "b"
                                // give "a, b".
                                errors.append(", " + resource.getName());
                            }
                        }
                        // The folder event is fired after every save attempt, whether it succeeded
                        // or not.
                        fileChooser.fireFolderEvent(resource.getParent(), resource);
                    }
                }
                if (errors.toString().length() > 0) {
                    return Msg.getMsg("error.AccessDeniedException.folder") + "\n" + ActionUtils.formatNames(errors) + "\n\n";
                }
                return null;
            };
        }, this.fileChooser);
    }
}
