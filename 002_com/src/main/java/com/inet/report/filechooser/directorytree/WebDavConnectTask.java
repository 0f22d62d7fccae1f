/*
 * Checks the connection of the WebDAV root folder captured by a LoadCompleteTask and records any
 * problem as error text on that folder. If an error is present afterwards, it posts
 * nodeStructureChanged for the captured node to the Swing event thread so the tree redraws it.
 */
package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavUtils;

import java.io.IOException;

import javax.swing.SwingUtilities;

class WebDavConnectTask implements Runnable {
    final LoadCompleteTask owner;

    WebDavConnectTask(LoadCompleteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The cast requires capturedFolder to be a WebDavRootFolder; any other folder throws
        // ClassCastException here.
        WebDavRootFolder capturedWebDavFolder = (WebDavRootFolder) owner.capturedFolder;
        WebDavConnector connector = capturedWebDavFolder.getConnector();
        if (connector.isConnected()) {
            // A connected server without a root folder gets one created. Any Throwable from that
            // is turned into the folder's error message.
            if (connector.getRootFolder() == null) {
                try {
                    connector.createRootFolder();
                } catch (Throwable th) {
                    capturedWebDavFolder.setError(WebDavUtils.throwable2Message(th));
                }
            } else {
                try {
                    // Servers that already have a root folder must pass the major version check
                    // for 13. An IOException from the check stores its message as the error.
                    if (!connector.isValidMajorVersion(13)) {
                        capturedWebDavFolder.setError(Msg.getMsg("SetRepositoryLocation.oldServerVersion"));
                    }
                } catch (IOException e) {
                    capturedWebDavFolder.setError(e.getMessage());
                }
            }
        } else {
            capturedWebDavFolder.setError(Msg.getMsg("version.error.401"));
        }
        if (capturedWebDavFolder.getError() != null) {
            // The tree model is changed through invokeLater because Swing models are updated on
            // the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    owner.nodeLoader.treeModel.nodeStructureChanged(owner.capturedNode);
                }
            });
        }
    }
}
