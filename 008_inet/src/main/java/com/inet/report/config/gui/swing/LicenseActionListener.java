/*
 * Handles the button actions of the configuration dialog's panels, picking one behaviour per
 * listener from the integer mode given at construction. Modes 0 and 3 open a file chooser that
 * writes the chosen path into a text field or area. Mode 1 validates license keys on a worker
 * thread through LKValidator, and mode 5 checks a signing keystore on a worker thread. Mode 4
 * opens a cluster statistic dialog, and mode 2 requests a trial key over HTTP. The dialog's
 * PropertyValidator finds components by name and reads their values in every mode. After mode 2
 * stores a new key, it calls the LicenseActionListener of a button found under the same field
 * name, so the key can be validated right away.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.PropertyValidator;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Defines the actions of the button actionPerformed method of all panels
 * 
 */
public class LicenseActionListener implements ActionListener {

    /**
     * 0 = FileChooser 1 = Validate 2 = Generate 3 = FileChooser appending to a list 4 = ShowClusterStatistic
     * 5 = ValidateKeystore
     */
    private int mode;

    /**
     * The component each mode works on: the text field or area filled by the chooser, the
     * component whose text is validated in mode 1, the label that shows the keystore result in
     * mode 5, and the source of the IP address and owner frame in mode 2.
     */
    private JComponent target;

    /**
     * kind is compared case-insensitively with "Directory" and is read only in the chooser modes.
     * fieldName is a component name used for lookups; in mode 5 it holds five names separated by
     * '|', and in mode 2 a null value means the generated key is only shown in a message.
     */
    private String kind, fieldName;

    /**
     * Supplies the owner dialog for message boxes, the PropertyValidator used for all component
     * lookups, the controller that refreshes visibility and layout, and the changed flag.
     */
    private ConfigurationDialog context;

    /**
     * Gets the wait cursor while the mode-5 keystore check runs, and the default cursor again once
     * it finishes.
     */
    private ConfigCategoryPanel cursorOwner;

    /**
     * These are fields rather than locals because the anonymous Runnable in mode 5 reads them.
     * Each mode-5 action resets and refills them, and the worker thread reads them after its
     * one-second pause, so they hold whatever the latest action set.
     */
    private String keystore, keyAlias, storePassword, keyPassword, signer;

    /**
     * Only stores the arguments. A mode outside 0 to 5 matches no branch, so actionPerformed then
     * does nothing.
     */
    public LicenseActionListener(int mode, JComponent target, String kind, String fieldName, ConfigurationDialog context,
            ConfigCategoryPanel cursorOwner) {
        super();
        this.target = target;
        this.kind = kind;
        this.fieldName = fieldName;
        this.mode = mode;
        this.context = context;
        this.cursorOwner = cursorOwner;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Both modes behave the same except when the target is a JTextArea: mode 0 replaces its
        // text, while mode 3 appends the new path to the existing list.
        if (mode == 0 || mode == 3) { // File-/Directory Chooser
            JFileChooser fc = new JFileChooser();
            // The title key gets "Directory" or "File" appended. For example, kind "directory"
            // yields "filechooser.title.openDirectory", because the comparison ignores case.
            fc.setDialogTitle(Localizer.translate("filechooser.title.open"
                    + (this.kind.equalsIgnoreCase("Directory") ? "Directory" : "File")));
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            if (this.kind.equalsIgnoreCase("Directory")) {
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
                // Any kind other than "Directory" lets the user pick either files or directories.
                fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }

            // Set the default directory
            if (this.target instanceof JTextField) {
                JTextField field = (JTextField)this.target;

                // The current text may name a path that does not exist yet. For
                // "/data/missing/x.txt", the loop climbs to "/data" if that directory exists and
                // starts the chooser there.
                File dir = new File(field.getText());
                // Find the first existing parent directory of the input
                while (!dir.exists() && dir.getParentFile() != null) {
                    dir = dir.getParentFile();
                }
                // The walk can also stop on an existing plain file, such as the text naming an
                // existing file. In that case isDirectory fails and the chooser keeps its default
                // directory.
                if (dir.exists() && dir.isDirectory()) {
                    // This sets the JVM-wide user.dir system property as well as the chooser's
                    // directory, so any other code that reads that property sees the new value.
                    System.setProperty("user.dir", dir.getAbsolutePath());
                    fc.setCurrentDirectory(dir);
                }
            }

            fc.setMultiSelectionEnabled(false);
            // showDialog blocks until the user approves or cancels, and it uses a translated label
            // on the approve button.
            int returnVal = fc.showDialog(this.context.getDialog(), Localizer.translate("filechooser.button.select"));
            // The selection is read before the switch but used only on APPROVE_OPTION, so
            // cancelling leaves the target and the changed flag untouched.
            File res = fc.getSelectedFile();
            switch (returnVal) {
            case JFileChooser.APPROVE_OPTION:
                // Fill component with value
                if (this.target instanceof JTextField) {
                    ((JTextField)this.target).setText(res.getPath() + (res.isDirectory() ? File.separator : ""));
                }
                // Directory paths get a trailing File.separator. In mode 3, a non-empty area
                // holding "a.jar" becomes "a.jar,\nlib/" after choosing the directory lib; in mode
                // 0, or when the area is blank, the text is replaced.
                if (this.target instanceof JTextArea) {
                    JTextArea field = (JTextArea)this.target;
                    if (mode == 0 || field.getText().trim().equals("")) {
                        field.setText(res.getPath() + (res.isDirectory() ? File.separator : ""));
                    } else {
                        field.append(",\n" + res.getPath() + (res.isDirectory() ? File.separator : ""));
                    }
                }
                // Runs after every approved selection, even when the target is neither a text
                // field nor a text area.
                context.getController().updateVisibility(true);
                context.setChanged(true);
            }
        }

        // The key text is read here on the event thread, and LKValidator works on that snapshot.
        // The button stays null when the event source is not a JButton.
        if (mode == 1) { // Check License keys
            ConfigurationManager cm = ConfigurationManager.getInstance();
            String licenseText = context.getValidator().getComponentValue(this.target);
            JButton button = null;
            if (e.getSource() instanceof JButton) {
                button = (JButton)e.getSource();
            }
            // A new thread is started on each click, so actionPerformed returns at once.
            // LKValidator disables the button and the component while it runs.
            LKValidator validator = new LKValidator(this.target, button, licenseText, cm);
            Thread thread = new Thread(validator);
            thread.start();
        }

        if (mode == 4) { // Show cluster statistic
            // Get the statistic file
            ArrayList<JComponent> comps = context.getValidator().findComponents(fieldName, true);
            if (comps.size() > 0) {
                String statisticFile = null;
                // There should be only one component but try all
                for (int i = 0; i < comps.size(); i++) {
                    String filePath = context.getValidator().getComponentValue(comps.get(i));
                    if (filePath != null) {
                        statisticFile = filePath;
                    }
                }
                // The constructed dialog is not kept in a variable.
                new ClusterStatisticDialog(context, statisticFile);
            }
        }

        if (mode == 5) { // Validate the signing keystore
            // Get all parameter
            String[] names = fieldName.split("\\|");
            // All five values are cleared first, so a value from an earlier click cannot survive
            // when its field is no longer found.
            keystore = null;
            keyAlias = null;
            storePassword = null;
            keyPassword = null;
            signer = null;

            if (names.length == 5) {
                // Each name is looked up with the flag false, unlike mode 4. For every name, the
                // last component with a non-null value wins.
                ArrayList<JComponent> comps = context.getValidator().findComponents(names[0], false);
                if (comps.size() > 0) {
                    for (int i = 0; i < comps.size(); i++) {
                        String fieldvalue = context.getValidator().getComponentValue(comps.get(i));
                        if (fieldvalue != null) {
                            keystore = fieldvalue;
                        }
                    }
                }
                comps = context.getValidator().findComponents(names[1], false);
                if (comps.size() > 0) {
                    for (int i = 0; i < comps.size(); i++) {
                        String fieldvalue = context.getValidator().getComponentValue(comps.get(i));
                        if (fieldvalue != null) {
                            keyAlias = fieldvalue;
                        }
                    }
                }
                comps = context.getValidator().findComponents(names[2], false);
                if (comps.size() > 0) {
                    for (int i = 0; i < comps.size(); i++) {
                        String fieldvalue = context.getValidator().getComponentValue(comps.get(i));
                        if (fieldvalue != null) {
                            storePassword = fieldvalue;
                        }
                    }
                }
                comps = context.getValidator().findComponents(names[3], false);
                if (comps.size() > 0) {
                    for (int i = 0; i < comps.size(); i++) {
                        String fieldvalue = context.getValidator().getComponentValue(comps.get(i));
                        if (fieldvalue != null) {
                            keyPassword = fieldvalue;
                        }
                    }
                }
                comps = context.getValidator().findComponents(names[4], false);
                if (comps.size() > 0) {
                    for (int i = 0; i < comps.size(); i++) {
                        String fieldvalue = context.getValidator().getComponentValue(comps.get(i));
                        if (fieldvalue != null) {
                            signer = fieldvalue;
                        }
                    }
                }
                // Keystore, alias and store password are required, while the key password and
                // signer may stay null. The target must be a JLabel to receive the result;
                // otherwise no check runs.
                if (keystore != null && keyAlias != null && storePassword != null && this.target instanceof JLabel) {
                    // The event source is captured as final so the worker thread can disable it
                    // and enable it again.
                    final JComponent source = (JComponent)e.getSource();
                    Thread keystoreCheckThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The wait cursor, the disabled source and the italic "validating"
                                // text all stay in place while checkKeyStore runs on this worker
                                // thread.
                                LicenseActionListener.this.cursorOwner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                source.setEnabled(false);
                                JLabel label = (JLabel)target;
                                label.setText("<html><i>" + Localizer.translate("Export.sign.validateKeystore.validating")
                                        + "</i></html>");
                                // We give it time to draw
                                Thread.sleep(1000L);
                                // checkKeyStore returns null for a valid keystore and a message
                                // otherwise. That message is appended after the translated
                                // "invalid" text; for example, a result of "bad password" is shown
                                // as the invalid text followed by " bad password".
                                String res = BaseUtils.checkKeyStore(keystore, keyAlias, storePassword, keyPassword, signer);
                                String errStr;
                                if (res == null) {
                                    errStr = Localizer.translate("Export.sign.validateKeystore.isValid");
                                } else {
                                    errStr = Localizer.translate("Export.sign.validateKeystore.invalid") + " " + res;
                                }
                                label.setText(errStr);
                                // The source's enabled state is copied from the label rather than
                                // forced to true.
                                source.setEnabled(label.isEnabled());
                                LicenseActionListener.this.cursorOwner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            } catch (InterruptedException e1) {
                                // If we get here the disabled button is not enabled again and the
                                // result text is not set.
                                e1.printStackTrace();
                            }
                        }
                    });
                    keystoreCheckThread.start();
                }
            }
        }

        if (mode == 2) { // Generate new trial license key
            // Choose Trial,Plus,Cancel
            Frame dialog = JOptionPane.getFrameForComponent(target);
            TrialLicenseChooser tlc = new TrialLicenseChooser(dialog);
            // A type of 0 means the user cancelled, 2 adds "&type=Plus" to the request, and any
            // other value requests without a type parameter.
            int trialType = tlc.getChoosenType();
            if (trialType == 0) { // User has cancelled the dialog
                // Cancelling returns before the local host is resolved or any connection is made.
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            // Generate it
            final String ERROR_KEY = "";
            // licString is replaced by the server response before it is shown or stored. ERROR_KEY
            // is also reused as the action command of the event sent to the button below.
            String licString = ERROR_KEY;
            // URL sample:
            // ...licensekeyremoterequest_trial.php?ip=xx.xx.xx.xx&version=x&host=x&type=Plus
            StringBuffer urlString = new StringBuffer(
                    "http://licensing.example/external-services/licensekeyremoterequest_trial.php?ip=");
            // The wait cursor is set before the try block and reset at its end, both after normal
            // completion and after each of the four caught exceptions.
            dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                // The local host is resolved before the IP address is checked; its host name is
                // used only for the host parameter, and a resolution failure lands in the
                // UnknownHostException handler.
                InetAddress inetAdr = InetAddress.getLocalHost();
                // The ip address here is between the ip= and the version=
                // strings
                String ip = this.context.getValidator().getComponentValue(target);
                if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    JOptionPane.showMessageDialog(this.context.getDialog(),
                            Localizer.translate("license.noIPSelected.msg"),
                            Localizer.translate("license.noIPSelected.title"), JOptionPane.ERROR_MESSAGE);
                } else if (ip.equals("127.0.0.1")) {
                    JOptionPane.showMessageDialog(this.context.getDialog(),
                            Localizer.translate("license.localIPNotAllowed.msg"),
                            Localizer.translate("license.localIPNotAllowed.title"), JOptionPane.ERROR_MESSAGE);
                } else {
                    urlString.append(ip);

                    urlString.append("&version=");
                    urlString.append(9);
                    // Host is the operating system host name
                    urlString.append("&host=");
                    urlString.append(inetAdr.getHostName());
                    if (trialType == 2) {
                        urlString.append("&type=Plus");
                    }

                    // Do the connection
                    URL url = new URL(urlString.toString());
                    // Failures while opening, connecting or reading raise IOException, which is
                    // reported with the common "generate failed" message below.
                    URLConnection connection = url.openConnection();
                    connection.setDoInput(true);
                    // Connect to URL
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    // Get the result
                    byte[] byteArr = new byte[512];
                    // i is the index of the last byte stored, starting at -1. A 40-byte response
                    // leaves i at 39, so the string below has 40 bytes; reading a 513th byte
                    // throws before the buffer could overflow.
                    int b = 0, i = -1;
                    try {
                        while ((b = is.read()) != -1) {
                            if (i + 1 >= byteArr.length) {
                                throw new IOException("License server response exceeds " + byteArr.length + " bytes");
                            }
                            byteArr[++i] = (byte)b;
                        }
                    } finally {
                        is.close();
                    }
                    // The bytes are decoded with the platform default charset.
                    licString = new String(byteArr, 0, i + 1);
                    // With no field name there is nowhere to store the key, so it is only
                    // displayed.
                    if (fieldName == null) {
                        // If no fieldname is given we just display the
                        // generated key because we have no place to put
                        // it into
                        JOptionPane.showMessageDialog(this.context.getDialog(),
                                Localizer.translate("license.generatedKey.msg") + " " + licString,
                                Localizer.translate("license.generatedKey.title"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // Now search for the components of the field name
                        ArrayList<JComponent> comps = context.getValidator().findComponents(fieldName, true);
                        if (comps.size() == 0) {
                            // No component found, so at least show the
                            // generated key
                            JOptionPane.showMessageDialog(this.context.getDialog(),
                                    Localizer.translate("license.generatedKey.msg") + " " + licString,
                                    Localizer.translate("license.generatedKey.title"), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            // Now see if the found components contain a text
                            // component
                            JComponent textComponent = null;
                            JButton generateButton = null;
                            // If several components match, the last text component or LicensePane
                            // and the last JButton found are the ones used.
                            for (JComponent element : comps) {
                                if (element instanceof JTextComponent) {
                                    textComponent = element;
                                } else if (element instanceof JButton) {
                                    generateButton = (JButton)element;
                                } else if (element instanceof LicensePane) {
                                    textComponent = (LicensePane)element;
                                }
                            }
                            if (textComponent != null) {
                                if (textComponent instanceof JTextComponent) {
                                    // A blank text component receives the key alone. Otherwise the
                                    // key is appended after ", ", so "AAA" becomes "AAA, BBB".
                                    if (((JTextComponent)textComponent).getText().trim().equals("")) {
                                        // Empty, the license key is the first entry
                                        ((JTextComponent)textComponent).setText(licString);
                                    } else {
                                        // Concat the license keys
                                        ((JTextComponent)textComponent).setText(((JTextComponent)textComponent).getText() + ", "
                                                + licString);
                                    }
                                } else if (textComponent instanceof LicensePane) {
                                    ((LicensePane)textComponent).addNewLicense(licString, true);
                                }
                                // The dialog is marked changed only when the key was actually
                                // stored in a component.
                                this.context.setChanged(true);
                            }
                            // Now the button.
                            if (generateButton != null) {
                                // Press the button; its action reads the
                                // already updated text field.
                                ActionListener[] listener = generateButton.getActionListeners();
                                // Only LicenseActionListener instances on the button are called,
                                // each with a new event whose source is the button. For a mode-1
                                // listener, this starts LKValidator on the text just updated.
                                for (int i2 = 0; i2 < listener.length; i2++) {
                                    if (listener[i2] instanceof LicenseActionListener) {
                                        ((LicenseActionListener)listener[i2]).actionPerformed(new ActionEvent(generateButton,
                                                ActionEvent.ACTION_PERFORMED, ERROR_KEY));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (UnknownHostException uhe) {
                // The local host or the license server could not be resolved
                JOptionPane.showMessageDialog(this.context.getDialog(),
                        Localizer.translate("license.generateFailed.msg"),
                        Localizer.translate("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
            } catch (MalformedURLException mue) {
                // The request URL could not be built
                JOptionPane.showMessageDialog(this.context.getDialog(),
                        Localizer.translate("license.generateFailed.msg"),
                        Localizer.translate("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
            } catch (IOException ioe) {
                // The license server could not be reached or read
                JOptionPane.showMessageDialog(this.context.getDialog(),
                        Localizer.translate("license.generateFailed.msg"),
                        Localizer.translate("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
            } catch (StringIndexOutOfBoundsException e1) {
                // A string index error is treated as a generation failure and shows the same
                // message as the other three handlers.
                JOptionPane.showMessageDialog(this.context.getDialog(),
                        Localizer.translate("license.generateFailed.msg"),
                        Localizer.translate("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
            }
            // Restores the default cursor after a successful request, a rejected IP address or any
            // of the caught failures.
            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * This is the validation class which validates the license key and sets all fields according to the results.
     */
    private class LKValidator implements Runnable {
        /**
         * The key text read on the event thread; null is replaced by "" at the start of run. Keys
         * are separated by commas.
         */
        private String licenseText;

        private ConfigurationManager configManager;

        private JComponent component;

        private JButton button;

        /**
         * The button may be null when mode 1 was triggered by a source that is not a JButton.
         */
        public LKValidator(JComponent component, JButton button, String licenseText, ConfigurationManager cm) {
            this.licenseText = licenseText;
            this.configManager = cm;
            this.component = component;
            this.button = button;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // The flags gather results over all keys: one valid Plus, cluster or site key is
            // enough to set the matching flag.
            boolean oldAllowedEmpty, isPlus, isCluster, isGroup;
            String licenseInfo = null, keyOffset = null, licensee = null;
            isCluster = isPlus = isGroup = false;
            LicenseKeyInfo lki;
            PropertyValidator validator = context.getValidator();
            // Store status of allowedEmpty
            oldAllowedEmpty = validator.isAllowEmpty();
            // During the run, hideExempt is enabled and the button and component are added to the
            // validator's exempt list. Both steps are undone near the end of run.
            validator.setHideExempt(true);
            // Disable the button so users cannot validate multiple times
            button.setEnabled(false);
            component.setEnabled(false);
            validator.getExemptComponents().add(component);
            validator.getExemptComponents().add(button);
            context.getController().updateVisibility(true);
            context.getController().updateLayout(true);

            // Validate key and set licenseInfo label
            boolean alwaysValid = false;
            // The result labels are found by a naming rule: a component named "licenseKey" reports
            // to "licenseKey_validationResult" and "licenseKey_licensee".
            ArrayList<JComponent> comps = context.getValidator().findComponents(
                    component.getName() + "_validationResult", true);
            ArrayList<JComponent> licensee_comps = context.getValidator().findComponents(
                    component.getName() + "_licensee", true);
            if (licenseText == null) {
                licenseText = "";
            }
            // The licensee labels are cleared first, so names from an earlier validation do not
            // stay visible while the new one runs.
            for (int i = 0; i < licensee_comps.size(); i++) {
                if (licensee_comps.get(i) instanceof JLabel) {
                    ((JLabel)licensee_comps.get(i)).setText("");
                }
            }
            // For empty text the label shows "no key entered", and licenseInfo stays null, so that
            // text is not overwritten later. alwaysValid then stays false, which makes the
            // validator writable.
            if (licenseText.equals("")) {
                for (int i = 0; i < comps.size(); i++) {
                    if (comps.get(i) instanceof JLabel) {
                        ((JLabel)comps.get(i)).setText("<html><i>" + Localizer.translate("license.noKeyEntered")
                                + "</i></html>");
                    }
                }
            } else {
                for (int i = 0; i < comps.size(); i++) {
                    if (comps.get(i) instanceof JLabel) {
                        ((JLabel)comps.get(i)).setText("<html><i>" + Localizer.translate("license.validating")
                                + "</i></html>");
                    }
                }
                // The text is split at commas and each key is trimmed, so "K1, K2" gives "K1" and
                // "K2". Trailing empty entries are dropped by split.
                String[] licenseKeys = licenseText.trim().split(",");
                // Disable all allow empty components
                ConfigCategoryPanel.setComponentsEnabled(context.getValidator().getAllowEmptyComponents(), false);
                for (int i = 0; i < licenseKeys.length; i++) {
                    String lk = licenseKeys[i].trim();
                    // Check for each key if it is valid
                    lki = configManager.getLicenseKeyInfo(lk);
                    boolean localActualValid = false;
                    // The checks run in a fixed order: expired, wrong version, wrong IP address,
                    // wrong CPU count, then valid. Only the first that applies is reported for a
                    // key. Messages for later keys follow "<br><br>", so an expired key followed
                    // by a valid Plus key gives "<html><b>expired text</b><br><br>(Plus) license
                    // text".
                    if (lki != null && lki.isValid()) {
                        if (lki.isExpired()) {
                            if (licenseInfo == null) {
                                licenseInfo = "<html><b>" + Localizer.translate("license.isExpired") + "</b>";
                            } else {
                                licenseInfo += "<br><br><b>" + Localizer.translate("license.isExpired") + "</b>";
                            }
                        } else if (!lki.isValidVersion()) {
                            if (licenseInfo == null) {
                                licenseInfo = "<html><b>" + Localizer.translate("license.isNotValidVersion")
                                        + "</b>";
                            } else {
                                licenseInfo += "<br><br><b>" + Localizer.translate("license.isNotValidVersion")
                                        + "</b>";
                            }
                        } else if (!lki.isValidIPAddress()) {
                            if (licenseInfo == null) {
                                licenseInfo = "<html><b>" + Localizer.translate("license.isNotValidIPAddress")
                                        + "</b>";
                            } else {
                                licenseInfo += "<br><br><b>" + Localizer.translate("license.isNotValidIPAddress")
                                        + "</b>";
                            }
                        } else if (!lki.isValidCPUCount()) {
                            if (licenseInfo == null) {
                                licenseInfo = "<html><b>" + Localizer.translate("license.isNotValidCPUCount")
                                        + "</b>";
                            } else {
                                licenseInfo += "<br><br><b>" + Localizer.translate("license.isNotValidCPUCount")
                                        + "</b>";
                            }
                        } else if (lki.isValid()) {
                            if (licenseInfo == null) {
                                licenseInfo = "<html>" + (lki.isPlus() ? "(Plus) " : "") + lki.getLicenseText();
                            } else {
                                licenseInfo += "<br><br>" + (lki.isPlus() ? "(Plus) " : "") + lki.getLicenseText();
                            }
                            // One valid key among several is enough to set alwaysValid and,
                            // through it, the validator's read-only state.
                            alwaysValid = true;
                            localActualValid = true;
                            // Has to have a group number and also be locked
                            // cluster.
                            if (lki.getGroupNumber() != null && lki.isCluster()) {
                                // When several valid keys have a group number and are cluster
                                // keys, the last of them supplies the key prefix.
                                keyOffset = lki.getGroupNumber();
                            }
                            if (lki.isPlus()) {
                                isPlus = true;
                            }
                            if (lki.isCluster()) {
                                isCluster = true;
                            }
                            if (lki.isSite()) {
                                isGroup = true;
                            }
                        } else {
                            if (licenseInfo == null) {
                                licenseInfo = "<html><b>" + Localizer.translate("license.isNotValid") + "</b>";
                            } else {
                                licenseInfo += "<br><b>" + Localizer.translate("license.isNotValid") + "</b>";
                            }
                        }
                    } else {
                        if (licenseInfo == null) {
                            licenseInfo = "<html><b>" + Localizer.translate("license.isNotValid") + "</b>";
                        } else {
                            licenseInfo += "<br><br><b>" + Localizer.translate("license.isNotValid") + "</b>";
                        }
                    }

                    // The licensee is collected for every key whose info has a non-blank licensee,
                    // whether the key is valid or not. "\n" and "\r\n" line breaks become "<br>".
                    if (lki != null && lki.getLicensee() != null && lki.getLicensee().trim().length() > 0) {
                        if (licensee == null) {
                            licensee = "<html>" + lki.getLicensee().trim().replaceAll("\r*\n", "<br>");
                        } else {
                            licensee += "<br><br>" + lki.getLicensee().trim().replaceAll("\r*\n", "<br>");
                        }
                    }
                    // A LicensePane marks each key separately, as valid or not, using its trimmed
                    // text.
                    if (component instanceof LicensePane) {
                        LicensePane lic = (LicensePane)component;
                        lic.markLicenseValid(lk, localActualValid);
                    }
                }
            }
            // Actually write it to the label
            if (licenseInfo != null) {
                // licenseInfo is null only when the text was empty, in which case the "no key
                // entered" label is kept.
                licenseInfo += "</html>";
                for (int i = 0; i < comps.size(); i++) {
                    if (comps.get(i) instanceof JLabel) {
                        ((JLabel)comps.get(i)).setText(licenseInfo);
                    }
                }
            }

            // Without any licensee, the licensee labels are set to an empty string rather than to
            // an empty html block.
            if (licensee == null) {
                licensee = "";
            } else {
                licensee += "</html>";
            }

            for (int i = 0; i < licensee_comps.size(); i++) {
                if (licensee_comps.get(i) instanceof JLabel) {
                    ((JLabel)licensee_comps.get(i)).setText(licensee);
                }
            }

            // Enable the button and text field again
            button.setEnabled(true);
            // The component and button become usable again only after every key has been checked.
            component.setEnabled(true);
            // Remove from exempt components again
            validator.getExemptComponents().remove(component);
            // Removing them here undoes the exempt entries added at the start of run.
            validator.getExemptComponents().remove(button);
            validator.setHideExempt(false);
            // Write values to validator
            validator.setReadOnly(alwaysValid);
            validator.setAllowEmpty(isPlus);
            validator.setOptionalEnabled(isCluster);
            validator.setLockedEnabled(isGroup);
            validator.setKeyPrefix(keyOffset);

            // Update the combo box items if the allow empty state has changed
            if (oldAllowedEmpty != isPlus) {
                if (isPlus) {
                    ConfigCategoryPanel.setComboItemsAvailable(validator.getComboBoxItems(), true);
                } else {
                    ConfigCategoryPanel.setComboItemsAvailable(validator.getComboBoxItems(), false);
                }
            }
            // The final refresh applies the new validator state to the visible components and
            // their layout.
            context.getController().updateVisibility(true);
            context.getController().updateLayout(true);
        }
    }
}
