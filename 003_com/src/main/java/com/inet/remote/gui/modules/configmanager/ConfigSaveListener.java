/*
 * Handles the save button of the configuration editor: it validates the form, reads a few settings
 * from the form's settings model, and then either saves at once or asks first in a MessageDialog.
 * Everything is reached through the button bar's owner, which supplies the settings model, the
 * configuration being edited, the messages and the module whose buildContent redraws the list
 * after a successful save. Before deciding, it opens a connection to the entered login URL to
 * probe whether it answers as expected. Confirmation is asked when the edited configuration is the
 * active one and the remote interface is turned off, or else when the login URL changed or failed
 * the probe.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.TrustAllSslFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * ConfigSaveListener saves a configuration
 */
class ConfigSaveListener implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in a field so the close listeners below can read which result the user chose.
     */
    private MessageDialog savePrompt;
    final CategorySelectPane pane;
    final CategorySelectPane.ButtonBar buttonBar;

    ConfigSaveListener(CategorySelectPane.ButtonBar buttonBar, CategorySelectPane pane) {
        this.buttonBar = buttonBar;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        // test for configuration setup issues
        buttonBar.owner.validateAndShowMessage();

        // Nothing is saved or asked while validation reports an error; the user then only sees the
        // message shown by the call above.
        if (buttonBar.owner.settingsModel.getError() == null) {

            // check remote interface state after the save
            boolean remoteInterface = false;
            boolean trustAll = false;
            // When several components match a key, the loop keeps the value of the last one; with
            // no match the flag stays false.
            ArrayList<Component> components = buttonBar.owner.settingsModel.findComponents("remoteInterface.enabled", false);
            if (components != null) {
                for (Component component : components) {
                    remoteInterface = Boolean.valueOf(buttonBar.owner.settingsModel.getComponentValue(component));
                }
            }
            //check trust all for login connection 
            components = buttonBar.owner.settingsModel.findComponents("permission.loginurl.trustall", false);
            if (components != null) {
                for (Component component : components) {
                    trustAll = Boolean.valueOf(buttonBar.owner.settingsModel.getComponentValue(component));
                }
            }

            // check if loginUrl is enabled and a valid response is returned
            boolean isLoginUrlEnabled = false;
            String loginUrl = "";
            // The URL text and its enabled state come from the last matching component; a disabled
            // or empty field skips the probe below.
            components = buttonBar.owner.settingsModel.findComponents("permission.loginurl", false);
            if (components != null) {
                for (Component component : components) {
                    loginUrl = buttonBar.owner.settingsModel.getComponentValue(component);
                    isLoginUrlEnabled = component.isEnabled();
                }
            }
            boolean ischanged = false;
            String oldLoginUrl = buttonBar.owner.configuration.get("permission.loginurl", "");
            if (oldLoginUrl.length() > 0 && isLoginUrlEnabled && !oldLoginUrl.equals(loginUrl)) {
                ischanged = true;
            }
            boolean isInvalid = false;
            if (isLoginUrlEnabled && loginUrl.length() > 0) {
                // Assumed invalid until the response proves otherwise, so any exception, a
                // non-HTTP URL or an unexpected status code leaves it true.
                isInvalid = true;
                URLConnection connection;
                HttpURLConnection c = null;
                try {
                    connection = new URL(loginUrl).openConnection();
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "close");
                    ((URLConnection)connection).setConnectTimeout(10000);
                    if (connection instanceof HttpsURLConnection && trustAll) {
                        HttpsURLConnection httpsConnection = ((HttpsURLConnection)connection);
                        httpsConnection.setSSLSocketFactory(TrustAllSslFactory.getSSLSocketFactory());
                        httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        });
                    }
                    if (connection instanceof HttpURLConnection) {
                        c = (HttpURLConnection)connection;
                        c.connect();
                        int r;
                        r = c.getResponseCode();
                        // A 401 counts as a reachable login endpoint that merely requires
                        // credentials.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == r) {
                            isInvalid = false; //not an invalid request but unauthorized
                        }
                        // A 200 response passes only if its body parses as an XML properties
                        // document with a non-empty username entry; a parse failure keeps the URL
                        // invalid.
                        if (HttpURLConnection.HTTP_OK == r) {
                            try {
                                InputStream in = c.getInputStream();
                                Properties p = new Properties();
                                p.loadFromXML(in);
                                in.close();
                                String user = p.getProperty("username");
                                if (user != null && user.length() > 0) {
                                    isInvalid = false;
                                }
                            } catch (IOException e2) {
                                //We are already invalid
                            }
                        }
                    }
                } catch (Throwable th) {
                    // Ignore
                } finally {
                    // Runs after success or exception alike whenever an HTTP connection was
                    // obtained.
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }

            // ask before saving the active configuration with the remote interface disabled
            if (buttonBar.owner.configuration.equals(ConfigurationManager.getInstance().getCurrent()) && !remoteInterface) {
                // This case takes precedence: the prompt appears even if the login URL also
                // changed or failed, and its text speaks only of the remote interface.
                savePrompt = new MessageDialog(buttonBar.owner.messages.getMsg("category_select.question.saving.title"),
                        buttonBar.owner.messages.getMsg("config_select.save.remoteInterface"), 2, 550, new WindowPaneListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void windowPaneClosing(WindowPaneEvent e) {
                        // Only result 1 leads to saving; any other result closes the dialog
                        // without saving.
                        if (savePrompt.getResult() == 1) {
                            // The list view is rebuilt only when saveProperties reports success,
                            // so a failed save leaves the editor in place.
                            if (buttonBar.owner.saveProperties()) {
                                buttonBar.owner.manager.buildContent(buttonBar.owner.configuration);
                            }
                        }
                    }
                });
            } else if (ischanged || isInvalid) {
                // Dialog height grows from 190 to 280 when both notices are shown together.
                int height = 190;
                String message = "";
                // With both conditions the text reads changed notice, blank line, further-more
                // text, blank line, invalid notice; with one condition that notice alone is used.
                // The continue question always follows after a blank line.
                if (ischanged) {
                    message += buttonBar.owner.messages.getMsg("config_select.save.loginUrlChanged");
                }
                if (isInvalid) {
                    if (ischanged) {
                        message += "\n\n";
                        message += buttonBar.owner.messages.getMsg("config_select.save.furtherMore");
                        message += "\n\n";
                        height += 90;
                    }
                    message += buttonBar.owner.messages.getMsg("config_select.save.loginUrlInvalid");
                }
                message += "\n\n";
                message += buttonBar.owner.messages.getMsg("config_select.save.continue");
                savePrompt = new MessageDialog(buttonBar.owner.messages.getMsg("category_select.question.saving.title"),
                        message, 2, 650, height, new WindowPaneListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void windowPaneClosing(WindowPaneEvent e) {
                        if (savePrompt.getResult() == 1) {
                            if (buttonBar.owner.saveProperties()) {
                                buttonBar.owner.manager.buildContent(buttonBar.owner.configuration);
                            }
                        }
                    }
                });
            } else {
                // save configuration
                if (buttonBar.owner.saveProperties()) {
                    // After saving without a prompt, the module returns to the list view with the
                    // saved configuration preselected.
                    buttonBar.owner.manager.buildContent(buttonBar.owner.configuration);
                }
            }

        }
    }
}
