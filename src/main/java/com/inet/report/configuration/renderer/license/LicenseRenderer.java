/*
 * Swing editor for a list of license keys. A LicensePane holds the keys, a trial button fetches a
 * new key from a remote service, and a label shows the result of checking the keys. Whenever the
 * pane fires "LicenseChanged", the key list is written back as the property value, the presenter
 * is told, and validateAsync starts a background check. validateSync runs each key through
 * LicenseKeyInfo, builds one HTML report, marks each key valid or not in the pane, and enables the
 * trial button only when no key passed every check. The constructor also runs one check for the
 * keys loaded from the property.
 */
package com.inet.report.configuration.renderer.license;

import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.configuration.renderer.BaseRenderer;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Renderer whose value is the list of license key strings; it returns itself as the rendered
 * component.
 */
public class LicenseRenderer extends BaseRenderer<ArrayList<String>> {
    /**
     * The Swing name used for the "btnTrialButton" element
     */
    public static final String NAME_TRIAL_BUTTON = "btnTrialButton";

    /**
     * The Swing name used for the "lblValidationResult" element
     */
    public static final String NAME_VALIDATION_RESULT = "lblValidationResult";

    private static final long serialVersionUID = 1L;

    /**
     * Left-column caption, returned by getLabelElement and bound to the pane through setLabelFor.
     */
    private JLabel lblLicense = new JLabel("");

    private JButton btnTrialButton;

    private LicensePane licensePane;

    private JLabel lblValidationResult;

    /**
     * True while a background validation runs, so that validateAsync starts no second thread;
     * cleared in a finally block when the thread ends.
     */
    private boolean validationRunning;

    public LicenseRenderer( LicenseProperty property, CategoryView.Presenter presenter ) {
        super(property, presenter);

        // The two-column layout puts the caption at cell "0,0" and the panel holding the pane,
        // button and result label at "1,0".
        setLayout(GUIUtils.getDefaultTwoColumnLayout());

        add(lblLicense, "0,0");

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.weightx = 0.5;

        // The stored keys are added before the change listener below is registered, so any event
        // fired while loading them does not reach that listener.
        licensePane = new LicensePane(false);
        panel.add(licensePane, gbc);
        for( String item : property.getValue() ) {
            licensePane.addNewLicense(item, true);
        }

        // On each edit, the whole current key list replaces the property value before validation
        // and the modified notice, so both see the new keys.
        licensePane.addPropertyChangeListener("LicenseChanged", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
                setValue(licensePane.getLicenseKeyList());
                validateAsync();

                // Notify the Designer that the property was modified
                getPresenter().onPropertyModified(false);
            }
        });

        btnTrialButton = new JButton(MsgAdmin.getInstance().getMsg("license.generateTrial"));
        btnTrialButton.setName(NAME_TRIAL_BUTTON);
        // Starts disabled; validateSync enables it when no key is fully valid.
        btnTrialButton.setEnabled(false);

        btnTrialButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent paramActionEvent ) {
                openGenerateTrialPopup();
            }
        });

        // Second column with weightx 0, so extra width goes to the pane column (weight 0.5).
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.weightx = 0;

        panel.add(btnTrialButton, gbc);

        // The result label sits on grid row 2, spans both columns and has a 10 pixel top inset.
        lblValidationResult = new JLabel();
        lblValidationResult.setName(NAME_VALIDATION_RESULT);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 0;

        panel.add(lblValidationResult, gbc);

        add(panel, "1,0");

        lblLicense.setLabelFor(licensePane);
        // First validation of the keys taken from the property.
        validateAsync();
    }

    /**
     * Forwards the state to the caption, pane and trial button; a later validation run sets the
     * button again from its own result.
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled(enabled);
        lblLicense.setEnabled(enabled);
        licensePane.setEnabled(enabled);
        btnTrialButton.setEnabled(enabled);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Keeps the height at least 200 pixels: a preferred height of 150 becomes 200, and 260
        // stays 260.
        d.height = Math.max(200, d.height);
        return d;
    }

    @Override
    public JComponent renderComponent0() {
        return this;
    }

    @Override
    public JLabel getLabelElement() {
        return lblLicense;
    }

    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText(text);
        licensePane.setToolTipText(text);
    }

    /**
     * Asks for a trial type and an IP through GenerateTrialLicenseDialog, requests a key from the
     * remote trial service, and adds the response text to the pane as a new license. A wait cursor
     * covers the request, and an IOException or StringIndexOutOfBoundsException shows the
     * "generateFailed" error dialog instead of adding a key.
     */
    public void openGenerateTrialPopup() {
        // CHECKSTYLE IGNORE CheckCast FOR NEXT 1 LINE
        Window w = ((Window)lblLicense.getTopLevelAncestor());

        GenerateTrialLicenseDialog d = new GenerateTrialLicenseDialog(w);
        int type = d.getChoosenType();
        // Type 0 ends here, before any request or cursor change.
        if( type == 0 ) {
            return;
        }
        String selectedIP = d.getSelectedIp();
        StringBuffer generateTrialURL = new StringBuffer("http://www.vendor.example/external-services/licensekeyremoterequest_trial.php?ip="); //$NON-NLS-1$
        // show waiting

        w.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // check for ip
            if( !selectedIP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") ) { //$NON-NLS-1$
                // show dialog
                JOptionPane.showMessageDialog(w, MsgAdmin.getInstance().getMsg("license.noIPSelected.msg"), MsgAdmin.getInstance().getMsg("license.noIPSelected.title"), JOptionPane.ERROR_MESSAGE);
            } else if( selectedIP.equals("127.0.0.1") || selectedIP.equals("127.0.1.1") ) { //$NON-NLS-1$ //$NON-NLS-2$
                // The two loopback addresses are refused before any request is made.
                JOptionPane.showMessageDialog(w, MsgAdmin.getInstance().getMsg("license.localIPNotAllowed.msg"), MsgAdmin.getInstance().getMsg("license.localIPNotAllowed.title"), JOptionPane.ERROR_MESSAGE);
            } else {
                // append IP
                generateTrialURL.append(selectedIP);
                // append build
                generateTrialURL.append("&version="); //$NON-NLS-1$
                // The query is built from ip, version, the local host name and, for type 2 only,
                // type=Plus.
                generateTrialURL.append(14);
                // append hostname
                String host = InetAddress.getLocalHost().getHostName();
                generateTrialURL.append("&host="); //$NON-NLS-1$
                generateTrialURL.append(host);
                // append type
                if( type == 2 ) {
                    generateTrialURL.append("&type=Plus"); //$NON-NLS-1$
                }
                // make URL connection
                URLConnection connection;
                // Opening and reading the connection can throw IOException, which the catch below
                // turns into an error dialog.
                connection = new URL(generateTrialURL.toString()).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // fetch the license key from the server
                int val;
                // Reads the response one byte at a time into a 512-byte buffer; a 600-byte
                // response stops at 512, the extra read then returns a byte, and the IOException
                // leads to the error dialog.
                byte[] lic = new byte[512];
                int size = 0;
                while( size < lic.length && (val = inputStream.read()) != -1 ) {
                    lic[size] = (byte)val;
                    size++;
                }
                if( size == lic.length && inputStream.read() != -1 ) {
                    inputStream.close();
                    throw new IOException( "License key response exceeds " + lic.length + " bytes" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                inputStream.close();
                // The bytes are decoded with the platform default charset; firing the change runs
                // the listener, which itself calls validateAsync, so the call after it returns
                // early while that run is still going.
                String license = new String(lic, 0, size);
                licensePane.addNewLicense(license, true);
                licensePane.fireLicenseChanged();
                validateAsync();
            }
            //CHECKSTYLE:OFF
        } catch( IOException e ) {
            // CHECKSTYLE:ON
            JOptionPane.showMessageDialog(w, MsgAdmin.getInstance().getMsg("license.generateFailed.msg"), MsgAdmin.getInstance().getMsg("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
            // we could not connect to the server for some reason
        } catch( StringIndexOutOfBoundsException e ) {
            JOptionPane.showMessageDialog(w, MsgAdmin.getInstance().getMsg("license.generateFailed.msg"), MsgAdmin.getInstance().getMsg("license.generateFailed.title"), JOptionPane.ERROR_MESSAGE);
        }
        // Restores the normal cursor after success, refusal or a caught failure.
        w.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Validates the license keys in a background thread.
     */
    public void validateAsync() {
        // A request made while a check runs is dropped, not queued.
        if( validationRunning ) {
            // skip validation when another validation is running
            return;
        }
        validationRunning = true;
        // Placeholder in italics; the trailing breaks give it the height of several report lines
        // while the check runs.
        String preMsg = "<html><i>" + MsgAdmin.getInstance().getMsg("license.validating") + "</i>";
        lblValidationResult.setText(preMsg + "<br/><br/><br/><br/><br/><br/></html>");
        //run the validation in an own thread
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    validateSync();
                } finally {
                    // The finally block clears the flag even if validateSync throws; otherwise no
                    // later validation could start.
                    validationRunning = false;
                }
            }
        });
        t.start();
    }

    /**
     * Checks each key in turn: expired, wrong version, wrong IP address, wrong CPU count, then
     * valid; the first failing check picks that key's message. The first message opens the HTML,
     * and later ones are joined with line breaks. With no keys the text stays null, the label is
     * cleared and the trial button is enabled.
     */
    private void validateSync() {
        LicenseKeyInfo licinfo = null;
        boolean enableTrialButton = true;
        String key;
        String licenseText = null;
        String[] licenses = licensePane.getLicenseKeyArray();
        for( int i = 0; i < licenses.length; i++ ) {
            // The trimmed key is also the one passed to markLicenseValid.
            key = licenses[i].trim();
            licinfo = new LicenseKeyInfo(key);
            boolean licenseValid = false;
            if( licinfo != null && licinfo.isValid() ) {
                if( licinfo.isExpired() ) {
                    if( licenseText == null ) {
                        licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isExpired") + "</b>";
                    } else {
                        licenseText += "<br><br><b>" + MsgAdmin.getInstance().getMsg("license.isExpired") + "</b>";
                    }
                } else if( !licinfo.isValidVersion() ) {
                    if( licenseText == null ) {
                        licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidVersion") + "</b>";
                    } else {
                        licenseText += "<br><br><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidVersion") + "</b>";
                    }
                } else if( !licinfo.isValidIPAddress() ) {
                    if( licenseText == null ) {
                        licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidIPAddress") + "</b>";
                    } else {
                        licenseText += "<br><br><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidIPAddress") + "</b>";
                    }
                } else if( !licinfo.isValidCPUCount() ) {
                    if( licenseText == null ) {
                        licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidCPUCount") + "</b>";
                    } else {
                        licenseText += "<br><br><b>" + MsgAdmin.getInstance().getMsg("license.isNotValidCPUCount") + "</b>";
                    }
                } else if( licinfo.isValid() ) {
                    if( licenseText == null ) {
                        licenseText = "<html>" + ((licinfo.isPlus()) ? "(Plus) " : "") + licinfo.getLicenseText();
                    } else {
                        licenseText += "<br><br>" + ((licinfo.isPlus()) ? "(Plus) " : "") + licinfo.getLicenseText();
                    }
                    enableTrialButton = false;
                    licenseValid = true;
                } else {
                    if( licenseText == null ) {
                        licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isNotValid") + "</b>";
                    } else {
                        licenseText += "<br><b>" + MsgAdmin.getInstance().getMsg("license.isNotValid") + "</b>";
                    }
                }
            } else {
                if( licenseText == null ) {
                    licenseText = "<html><b>" + MsgAdmin.getInstance().getMsg("license.isNotValid") + "</b>";
                } else {
                    licenseText += "<br><br><b>" + MsgAdmin.getInstance().getMsg("license.isNotValid") + "</b>";
                }
            }
            if( licinfo != null ) {
                if( licinfo.getLicensee() != null && licinfo.getLicensee().trim().length() > 0 ) {
                    // The licensee is appended after the key's message, with each newline (and any
                    // carriage returns before it) turned into a break: "A\r\nB" becomes "A<br>B".
                    licenseText += "<br><br>" + licinfo.getLicensee().trim().replaceAll("\r*\n", "<br>");
                }
            }
            licensePane.markLicenseValid(key, licenseValid);
        }
        // The HTML is closed only when at least one key produced text.
        if( licenseText != null ) {
            licenseText += "</html>";

            lblValidationResult.setText(licenseText);
        }
        lblValidationResult.setText(licenseText);
        // One fully valid key is enough to disable the trial button.
        btnTrialButton.setEnabled(enableTrialButton);
    }
}
