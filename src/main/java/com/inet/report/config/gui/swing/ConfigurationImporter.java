/*
 * Drives the import of a configuration file from start to end inside the constructor. A given path
 * is checked, and if it is not usable a file chooser is opened instead. A readable file then goes
 * to continueImporting, which proposes a name taken from the file name. It asks for name,
 * description and scope in a modal ConfigurationNamingDialog and, on OK, hands everything to a
 * ConfigurationImportChecker. Creating an instance runs the whole interaction.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.config.structure.MsgAdmin;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * ConfigurationImporter import a specified or selected file.
 * 
 */
public class ConfigurationImporter {

    /**
     * Owner for the dialogs and the window whose cursor is switched while naming; may be null.
     */
    private Window parent;
    private int scope;

    /**
     * the constructor shows either file dialog or continues import operation with specified file.
     * @param parent JFrame or JDialog
     * @param scope initial scope
     * @param file filename
     */
    public ConfigurationImporter(Window parent, int scope, String file) {
        this.parent = parent;
        this.scope = scope;

        // A path that is missing, is not a regular file or cannot be read does not fail; the user
        // gets the file chooser instead, just as when no path is given.
        if (file != null) {
            File f = new File(file);
            if (!f.exists() || !f.isFile() || !f.canRead()) {
                startimport();
            } else {
                continueImporting(f);
            }
        } else {
            startimport();
        }
    }
    
    /**
     * Loads an icon from the classpath icon folder and returns null when the resource is absent,
     * so callers must accept a missing icon.
     */
    public static ImageIcon getIcon(String filename) {
        URL url = ConfigurationImporter.class.getResource("/com/inet/report/config/icons/" + filename);
        if (url != null) {
            return new ImageIcon(url);
        }
        return null;
    }

    private void startimport() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(MsgAdmin.getInstance().getMsg("filechooser.title.import"));
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(true);

        fc.setFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return "Properties (*.properties)";
            }

            @Override
            public boolean accept(File f) {
                // Directories must pass the filter so the user can navigate into them; the suffix
                // test is case-sensitive, so a file ending in .PROPERTIES only shows under the
                // accept-all filter.
                if (f.isDirectory()) {
                    return true;
                }
                if (f.getName().endsWith(".properties")) {
                    return true;
                }
                return false;

            }
        });

        int result = fc.showDialog(parent, MsgAdmin.getInstance().getMsg("filechooser.button.import"));

        // Only approval is handled; cancel or a chooser error ends the import without any message.
        switch (result) {
        case JFileChooser.APPROVE_OPTION:
            File file = fc.getSelectedFile();
            if (file != null && file.exists()) {
                continueImporting(file);
            } else {
                JOptionPane.showMessageDialog(parent, MsgAdmin.getInstance().getMsg("configimport.import.error.noFile.msg"), MsgAdmin.getInstance()
                        .getMsg("configimport.import.error.noFile.title"), JOptionPane.ERROR_MESSAGE);
            }
            break;
        }

    }

    private void continueImporting(File file) {
        String suggestedname = file.getName();
        // Cuts at the first dot, so my.conf.properties suggests my; a name starting with a dot
        // (index 0) is kept whole.
        if (suggestedname.indexOf(".") > 0) {
            suggestedname = suggestedname.substring(0, suggestedname.indexOf("."));
        }
        ConfigurationNamingDialog cnd = null;
        // Picks the constructor matching the owner type; any other Window, or null, falls through
        // to a null owner, whose cast selects the JFrame overload.
        if (parent instanceof JFrame) {
            cnd = new ConfigurationNamingDialog((JFrame) parent, scope, suggestedname);
        }
        if (parent instanceof JDialog) {
            cnd = new ConfigurationNamingDialog((JDialog) parent, scope, suggestedname);
        }
        if (cnd == null) {
            cnd = new ConfigurationNamingDialog((JFrame) null, scope, suggestedname);
        }
        
        if (parent != null) {
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
        // showDialog blocks because the dialog is modal, so name, description and scope are read
        // only after the user has closed it.
        if (cnd.showDialog() == ConfigurationNamingDialog.BUTTON_OK) {
            String confname = cnd.getConfigurationName();
            String description = cnd.getConfigurationDescription();
            int selectedScope = cnd.getConfigurationScope();
             
            // Lets check what is stored in the file.
            new ConfigurationImportChecker(parent, selectedScope, confname, description, file, true);
            cnd.dispose();
        } else {
            cnd.dispose();
        }
        // Restores the default cursor on both the OK and the cancel path.
        if (parent != null) {
            parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

}
