/*
 * Lets the user pick a server file or directory, appends its absolute path to the single component
 * registered under key, and then refreshes the controller. The chooser is kept in a field so the
 * close callback can read its result and selection; any failure while opening it is rethrown
 * unchecked.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class BaClosure4 implements ActionListener {

    final int mode;
    final String key;
    final ConfigPanel configPanel;

    BaClosure4(ConfigPanel configpanel, int mode, String key) {
        configPanel = configpanel;
        this.mode = mode;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            fileChooser = new FileChooserDialog(mode, new WindowPaneListener() {

                @Override
                public void windowPaneClosing(WindowPaneEvent e) {
                    // The field is null until the chooser's constructor returns, so the check
                    // guards against reading it before then.
                    if (fileChooser != null && fileChooser.getResult() == 1) {
                        File choosen = fileChooser.getSelectedFile();
                        if (choosen != null) {
                            ConfigValidator componentLookup = configPanel.controller.getValidator();
                            ArrayList components = componentLookup.findComponents(key, false);
                            // Zero or several matching components leave every value unchanged.
                            if (components.size() == 1) {
                                Component component = (Component)components.get(0);
                                String oldText = componentLookup.getComponentValue(component);
                                String newText = "";
                                if (oldText != null && oldText.length() > 0) {
                                    // Existing entries are kept, separated by a comma and a
                                    // newline: the old value /a/x.jar plus a chosen directory /b
                                    // gives /a/x.jar,\n/b/ on a system whose separator is a slash.
                                    newText = oldText + ",\n";
                                }
                                String filePath = choosen.getAbsolutePath();
                                // Directories get a trailing separator unless the path already
                                // ends with one; plain files are appended as they are.
                                newText = newText + filePath + (choosen.isDirectory() && !filePath.endsWith(File.separator) ? File.separator : "");
                                componentLookup.setComponentValue(component, newText);
                                configPanel.controller.refresh();
                            }
                        }
                    }
                }
            });
        } catch (Throwable e1) {
            throw new RuntimeException("ServerFileChooser could not be opened", e1);
        }
    }

    private FileChooserDialog fileChooser;
}
