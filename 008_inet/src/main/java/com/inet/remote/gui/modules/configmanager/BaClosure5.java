/*
 * Lets the user pick a server file or directory and writes its absolute path into the single
 * component registered under key, replacing the old value, then refreshes the controller. The
 * chooser lives in a field so the close callback can read its result and selection; any failure
 * while opening it is rethrown unchecked.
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

class BaClosure5 implements ActionListener {

    final int mode;
    final String key;
    final ConfigPanel configPanel;

    BaClosure5(ConfigPanel configpanel, int mode, String key) {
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
                    // The field is null until the chooser's constructor returns, and only result 1
                    // with a selected file changes anything.
                    if (fileChooser != null && fileChooser.getResult() == 1) {
                        File choosen = fileChooser.getSelectedFile();
                        if (choosen != null) {
                            ConfigValidator componentLookup = configPanel.controller.getValidator();
                            ArrayList components = componentLookup.findComponents(key, false);
                            if (components.size() == 1) {
                                Component component = (Component)components.get(0);
                                String filePath = choosen.getAbsolutePath();
                                // A directory such as /data gets a trailing separator, giving
                                // /data/, unless the path already ends in one; zero or several
                                // matching components leave the value untouched.
                                componentLookup.setComponentValue(component, filePath + (choosen.isDirectory() && !filePath.endsWith(File.separator) ? File.separator
                                    : ""));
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
