package com.inet.setup.panels.widget;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Implements an IP address entry editor based on a JTextField.
 */
public class TextUiIpTextFieldPanel extends JTextField implements IPAdresseInputPanel.IPEntry {

    /**
     * Returns this text field as component.
     */
    public JComponent asComponent() {
        return this;
    }

    public String getIPAddress() {
        return getText();
    }

    public void setIPAddress(String ip) {
        setText(ip);
    }

}
