/*
 * Shows an upload pane that takes a configuration file from the browser and imports it into the
 * configuration manager under a name, description and scope chosen in a ConfigNamingDialog. The
 * constructor builds and displays the pane at once. An upload passes its event to uploadFile,
 * which disables the upload control, derives a default name from the file name and opens the
 * naming dialog. When that dialog closes, a confirmed choice is imported from the upload's stream,
 * and in every case the import pane is then closed.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * The Dialog to import a configuration on a server.
 *
 */
public class ConfigImportDialog {

    private final ConfigurationManager configManager;

    /**
     * This is the initial scope offered by the naming dialog, and it is also passed to the import
     * checker.
     */
    private final int scope;

    private final MessageBundle translator;

    private Grid grid;

    private WindowPane window;

    private Label label;

    private UploadSelect uploadSelect;

    /**
     * Import dialog to import a configuration
     *
     * @param configManager the configuration manager
     * @param scope the scope
     * @param translator the translation
     * @param closeListener a close listener. Can be null.
     */
    public ConfigImportDialog(final ConfigurationManager configManager, final int scope, final MessageBundle translator, WindowPaneListener closeListener) {
        this.configManager = configManager;
        this.scope = scope;
        this.translator = translator;

        window = new WindowPane();
        window.setWidth(new Extent(550));
        window.setHeight(new Extent(170));
        window.setTitle(translator.getText("configimport.import.title"));
        if (closeListener != null) {
            window.addWindowPaneListener(closeListener);
        }

        uploadSelect = new UploadSelect();
        uploadSelect.setEnabledSendButtonText(translator.getText("filechooser.button.import"));
        // If adding the listener throws TooManyListenersException, the exception is only printed
        // and the pane is left without an upload handler.
        try {
            uploadSelect.addUploadListener(new UploadListener() {
                public void invalidFileUpload(UploadEvent arg0) {
                    new MessageDialog(translator.getText("configimport.import.error.noFile.title"), translator.getText("configimport.import.error.noFile.msg"),
                                      0, 500, null);
                }

                public void fileUpload(UploadEvent ev) {
                    uploadFile(ev);
                }
            });
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        }

        grid = new Grid(1);
        grid.setInsets(new Insets(10));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));
        window.add(grid);
        label = new Label(translator.getText("configimport.import.selectfile"));
        grid.add(label);

        GridLayoutData upload = new GridLayoutData();
        upload.setAlignment(Alignment.ALIGN_CENTER);
        uploadSelect.setLayoutData(upload);
        uploadSelect.setWidth(new Extent(100, Extent.PERCENT));
        uploadSelect.setHeight(new Extent(40));
        grid.add(uploadSelect);

        // Adding the pane to the active application's default window content is what puts it on
        // screen, so ApplicationInstance.getActive() must return the current instance here.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(window);
        window.setVisible(true);
    }

    private void uploadFile(final UploadEvent ev) {
        String filename = ev.getFileName();
        // Only backslash paths are trimmed, and only when the backslash is past index 0:
        // C:\conf\sales.properties becomes sales.properties, and the extension step below then
        // makes it sales.
        if (filename.lastIndexOf("\\") > 0) {
            filename = filename.substring(filename.lastIndexOf("\\") + 1);
        }
        // Requiring the dot to be past index 0 keeps a name such as .profile whole instead of
        // cutting it down to an empty string.
        if (filename.lastIndexOf(".") > 0) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }

        final ConfigNamingDialog dialog = new ConfigNamingDialog(filename, null, scope, translator);
        label.setText(translator.getText("configimport.import.progressinghint"));
        // Disabling and hiding the upload control stops a second upload while the naming dialog is
        // open.
        grid.setEnabled(false);
        uploadSelect.setEnabled(false);
        uploadSelect.setVisible(false);
        uploadSelect.setSendButtonDisplayed(false);
        dialog.addCloseListener(new WindowPaneListener() {
            public void windowPaneClosing(WindowPaneEvent ev2) {
                // isConfirmed is false both after Cancel and after a close without a button, so
                // only an OK with an unused name reaches the import.
                if (dialog.isConfirmed()) {
                    String name = dialog.getName();
                    int scope = dialog.getScope();
                    String description = dialog.getDescription();

                    InputStream in = null;
                    try {
                        in = ev.getInputStream();
                        // The scope and name come from the naming dialog and may differ from this
                        // pane's scope field.
                        configManager.importFromStream(scope, name, in);
                        in.close();
                        Configuration imported = configManager.get(scope, name);
                        if (description != null && !description.equals("")) {
                            imported.setDescription(description);
                            imported.flush();
                        }
                        new ConfigurationImportChecker(true, ConfigImportDialog.this.scope, name, null).checkForDLLs(imported);
                    } catch (Exception e) {
                        // remove a partly imported configuration
                        Configuration config = configManager.get(scope, name);
                        if (config != null) {
                            configManager.delete(config);
                        }
                        // Any exception, including one from the DLL check, deletes whatever config
                        // now exists under that scope and name and then shows a single generic
                        // error.
                        new MessageDialog(translator.getText("filechooser.errorImport.title"), translator.getText("filechooser.errorImport.msg"),
                                          0, 500, null);
                    } finally {
                        // This runs on every path, so it also closes the stream when a failure
                        // happened before the close in the try block.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                // The import pane closes whether or not the naming was confirmed, so cancelling
                // the naming also ends the import.
                window.userClose();
            }
        });
        dialog.show();
    }

}
