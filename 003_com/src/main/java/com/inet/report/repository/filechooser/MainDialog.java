/*
 * Dialog whose dispose sets the chooser's result before it closes. If the validator reports no
 * errors and the mode is 1, it creates a resource in the context's current folder, named from the
 * name field. It first checks that the folder exists, that the name is valid and, when the
 * resource already exists, that it is writable and the user confirms overwriting it. In any other
 * mode the result is the context's selected resources, and with validation errors it is null. A
 * failed check or an I/O error returns early, so the dialog stays open. Otherwise the image loader
 * is stopped and the window is disposed.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavUtils;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

class MainDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    final WebDavConnector connector;
    final RepositoryFilechooser$1 owner;
    MainDialog(RepositoryFilechooser$1 chooser, Frame owner, String title, WebDavConnector connector) {
        super(owner, title);
        this.owner = chooser;
        this.connector = connector;
    }

    @Override
    public void dispose() {
        if (this.owner.outer.validator.errorCount() == 0) {
            if (this.owner.mode == 1) {
                DavFolder target = this.owner.outer.context.getCurrentFolder();
                if (target == null || !target.exists()) {
                    JOptionPane.showMessageDialog(this.owner.outer.parentComponent, Msg.getMsg("error.notcreate.resource"), Msg.getMsg("gui.label.error"), 0);
                    return;
                }
                this.owner.outer.saver.prepare();

                try {
                    String resourceName = this.owner.outer.nameField.getFileName();
                    if (!this.owner.outer.isValidName(resourceName)) {
                        JOptionPane.showMessageDialog(this.owner.outer.parentComponent, Msg.getMsg("error.notcreate.resource"), Msg.getMsg("gui.label.error"), 0);
                        return;
                    }

                    WebdavResource resource = WebDavUtils.getResource(target.getFolder(), resourceName);
                    if (resource != null && resource.exists()) {
                        DavResource dav = new DavResource(resource, target);
                        // The error is shown unless bit value 2 of the permission is set: 6 & 2 =
                        // 2 lets it go on, while 5 & 2 = 0 shows the error.
                        if (dav.exists() && (dav.getPermission() & 2) <= 0) {
                            JOptionPane.showMessageDialog(this.owner.outer.parentComponent, Msg.getMsg("error.notcreate.resource"), Msg.getMsg("gui.label.error"), 0);
                            return;
                        }

                        // The option type 0 asks yes/no, and any answer other than 0 (yes) leaves
                        // the dialog open with nothing created.
                        if (JOptionPane.showConfirmDialog(this.owner.outer.parentComponent, Msg.getMsg("confirm.overwrite.msg"), Msg.getMsg("confirm.overwrite.title"), 0) != 0) {
                            return;
                        }
                    }

                    DavResource dav2 = target.createResource(resourceName, null, this.connector);
                    // The result is assigned before the check below, so after a failed creation it
                    // still holds this array while the dialog stays open.
                    this.owner.outer.result = new DavResource[]{dav2};
                    if (dav2 == null || !dav2.exists()) {
                        JOptionPane.showMessageDialog(this.owner.outer.parentComponent, Msg.getMsg("error.notcreate.resource"), Msg.getMsg("gui.label.error"), 0);
                        return;
                    }
                } catch (HttpException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                this.owner.outer.result = this.owner.outer.context.getSelectedResources();
            }
        } else {
            this.owner.outer.result = null;
        }

        // Reached only when the dialog really closes, whether the result is a new resource, the
        // selection or null.
        this.owner.outer.context.getImageLoader().stop();
        super.dispose();
    }
}
