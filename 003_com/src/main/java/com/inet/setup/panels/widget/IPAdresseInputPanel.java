/*
 * A titled box with a label and one IP entry. In headless mode the entry is text based and filled
 * in with the first non-loopback IPv4 address found on the network interfaces; otherwise it is an
 * IPTextFieldPanel. isValidated first checks the dotted four-part format, each part 0 to 255, then
 * rejects a short list of local addresses, and reports errors through the owning AbstractPanel.
 * The enabled state is passed on to the entry and the label, and getHostName returns the same text
 * as getIPAdresse.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Widget to input a IP Adresse Format "xxx.xxx.xxx.xxx"
 */
public class IPAdresseInputPanel extends JPanel implements IPAdresseSelection{

    private static final long serialVersionUID = 1L;

    private final InstallerFrame parent;
    private JLabel lblIPAdresses;
    private IPEntry txtIPAdresses;
    private final AbstractPanel absPanel;
    /**
     * These addresses are refused even though they match the format.
     */
    private final String[] notAllowedIP = {"0.0.0.0", "127.0.0.1", "127.0.1.1"};
    /**
     * One part is one or two digits, three digits starting with 0 or 1, 200 to 249, or 250 to 255.
     * "255" and "007" match; "256" does not.
     */
    private String number_between_0_and_255 = "(([0-9]{1,2})|([01][0-9]{2})|(2((5[0-5])|([0-4][0-9]))))";

    private String validIpv4 = "("+number_between_0_and_255 + "\\.){3}" + number_between_0_and_255; // OK for "xxx.xxx.xxx.xxx"

    public IPAdresseInputPanel(InstallerFrame parent, AbstractPanel absPanel) {
        this.parent = parent;
        this.absPanel = absPanel;
        setName("IPAdresseInputPanel");
        lblIPAdresses = new JLabel(parent.langpack.getString("CCLicenseKeyPanel.ipAdresse") + ":");
        if (GraphicsEnvironment.isHeadless()) {
            txtIPAdresses = new TextUiIpTextFieldPanel();
            lblIPAdresses.setLabelFor(txtIPAdresses.asComponent());
            Inet4Address defaultIP = getDefaultIPAddress();
            String ip = defaultIP == null ? "" : defaultIP.toString();
            if (ip.startsWith("/")) {
                ip = ip.substring(1);
            }
            txtIPAdresses.setIPAddress(ip);
        } else {
            txtIPAdresses = new IPTextFieldPanel(-1);
        }

        // An empty border with the middle insets pads the content inside the titled border.
        Border innerBorder = BorderFactory.createEmptyBorder(GUIUtils.COMPONENT_INSETS_MIDDLE.top, GUIUtils.COMPONENT_INSETS_MIDDLE.left, GUIUtils.COMPONENT_INSETS_MIDDLE.bottom, GUIUtils.COMPONENT_INSETS_MIDDLE.right);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parent.langpack.getString("CCLicenseKeyPanel.LicenseKeyIP")), innerBorder));

        setLayout(new BorderLayout(10, 0));
        add(lblIPAdresses, BorderLayout.WEST);
        add(txtIPAdresses.asComponent(), BorderLayout.CENTER);
    }


    /**
     * Get a default IP address to use for Headless Ui.
     * @return the first non-loopback IPv4 address of any network interface, null if none found.
     */
    private Inet4Address getDefaultIPAddress() {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first IPv4
            // non-loopback address wins. No match or a SocketException gives null.
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
                NetworkInterface network = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = network.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return (Inet4Address)address;
                    }
                }
            }
            return null;
        } catch (SocketException ex) {
            return null;
        }
    }


    public String getIPAdresse() {
        return txtIPAdresses.getIPAddress();
    }


    /**
     * Set the IP address. Errors while setting it are ignored.
     *
     * @param ip The address to set.
     */
    public void setIPAdresse(String ip) {
        // Any exception from the entry is swallowed, so a rejected value leaves the field as it
        // was.
        try {
            txtIPAdresses.setIPAddress(ip);
        } catch (Exception ex) {
            //do nothing
        }
    }


    /**
     * Überprüft ob Eingaben valide sind.
     */
    public JComponent isValidated() {
        // The format check comes first, so a malformed address never reaches the local-address
        // list.
        String ipAdresse = txtIPAdresses.getIPAddress();
        if (!ipAdresse.matches(validIpv4)) {
            absPanel.emitError(parent.langpack.getString("CCLicenseKeyPanel.license.invalideIP.title"), parent.langpack.getString("CCLicenseKeyPanel.license.invalideIP.msg"));
            return  txtIPAdresses.asComponent();

        }

        for (String ip : notAllowedIP) {
            if (ip.equals(ipAdresse)) {
                absPanel.emitError(parent.langpack.getString("CCLicenseKeyPanel.license.localIPNotAllowed.title"), parent.langpack.getString("CCLicenseKeyPanel.license.localIPNotAllowed.msg"));
                return txtIPAdresses.asComponent();
            }
        }

        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is not called, so isEnabled reports the entry's state rather than the
        // panel's own flag.
        txtIPAdresses.setEnabled(enabled);
        lblIPAdresses.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return txtIPAdresses.isEnabled();
    }

    /**
     * Common interface for the headless text entry and the graphical field panel, so the rest of
     * the class works with either.
     */
    public interface IPEntry {
        JComponent asComponent();

        String getIPAddress();

        void setIPAddress(String address);

        void setEnabled(boolean enabled);

        boolean isEnabled();
    }

    /**
     * The host name is the entered IP text itself.
     */
    public String getHostName() {
        return getIPAdresse();
    }
}
