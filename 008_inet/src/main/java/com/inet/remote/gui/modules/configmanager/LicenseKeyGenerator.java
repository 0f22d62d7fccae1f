/*
 * Requests a trial license key over HTTP for an IP address typed into the license page and places
 * the returned key into the page's key component. createDialog opens a LicenseDialog, and its
 * close callback does all the work: it checks the IP, builds the query URL, reads the reply as
 * text, and writes it into a text component or LicenseListPanel found under keyId. When a button
 * is among those components, the license pane's close listener is also invoked. Failures in host
 * lookup, URL building or reading are reported through one generic error dialog.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.text.TextComponent;

/**
 * Generates a new license key via internet.
 *
 */
public class LicenseKeyGenerator {

    /**
     * Resolves the ids below to live components and reads their values.
     */
    private final ConfigValidator componentLookup;

    private final String inputId;

    private final String keyId;

    /**
     * This is used only for its close listener, which is invoked after a key is placed next to a
     * submit button.
     */
    private final CategorySelectPane license;

    private final MessageBundle translator;

    /**
     * Kept in a field so the close callback can ask it for the user's choice.
     */
    private LicenseDialog dialog;

    /**
     * Create a new generator.
     *
     * @param translator the translator delegate of the module.
     * @param componentLookup a component lookup for accessing components on the license page.
     * @param license the parent pane for the generated license key
     * @param inputId the id of the TextField / TextArea for the IP
     * @param keyId the id of the TextField / TextArea / ListPane for the license key
     */
    public LicenseKeyGenerator(MessageBundle translator, ConfigValidator componentLookup, CategorySelectPane license, String inputId, String keyId) {
        this.translator = translator;
        this.componentLookup = componentLookup;
        this.license = license;
        this.inputId = inputId;
        this.keyId = keyId;
    }

    /**
     * Create the {@link LicenseDialog} for selecting a license and generating a new key.
     */
    public void createDialog() {
        dialog = new LicenseDialog(translator, new WindowPaneListener() {

            @Override
            public void windowPaneClosing(WindowPaneEvent ev) {
                // Choice 0 does nothing; choice 2 adds the Plus type to the request, and any other
                // non-zero choice sends the request without a type.
                int choice = dialog.getChoice();
                if (choice != 0) {
                    String key = "";
                    StringBuffer url = new StringBuffer("http://licenses.example/external-services/licensekeyremoterequest_trial.php?ip=");
                    try {

                        // The local host is resolved first, so an UnknownHostException here leads
                        // to the generic failure dialog before the IP is checked.
                        InetAddress ia = InetAddress.getLocalHost();

                        ArrayList components = componentLookup.findComponents(inputId, false);
                        // Zero or several input components end the callback silently.
                        if (components.size() != 1) {
                            return;
                        }

                        String input = componentLookup.getComponentValue((Component)components.get(0));
                        if (!input.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                            new MessageDialog(translator.getText("license.noIPSelected.title"), translator.getText("license.noIPSelected.msg"), 0,
                                              null);
                            return;
                        }

                        if (input.equals("127.0.0.1")) {
                            new MessageDialog(translator.getText("license.localIPNotAllowed.title"), translator.getText("license.localIPNotAllowed.msg"),
                                              0, null);
                            return;
                        }

                        // The query becomes ip=<input>&version=9&host=<local host name>, followed
                        // by &type=Plus for choice 2.
                        url.append(input);
                        url.append("&version=");
                        url.append(9);
                        url.append("&host=");
                        url.append(ia.getHostName());

                        if (choice == 2) {
                            url.append("&type=Plus");
                        }

                        URL urlObj = new URL(url.toString());
                        URLConnection connection = urlObj.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream in = connection.getInputStream();

                        // The reply is read one byte at a time into a 512-byte buffer and then
                        // decoded with the platform default charset.
                        byte[] buffer = new byte[512];
                        int pos = 0;
                        int read = -1;
                        while ((read = in.read()) != -1) {
                            buffer[pos++] = (byte)read;
                        }
                        in.close();
                        key = new String(buffer, 0, pos);

                        // Without a key id the key is fetched but not placed anywhere; only the
                        // generatedKey message is shown.
                        if (keyId == null) {
                            new MessageDialog(translator.getText("license.generatedKey.title"), translator.getText("license.generatedKey.msg"),
                                              1, null);
                            return;
                        }

                        ArrayList keyComponents = componentLookup.findComponents(keyId, true);
                        if (keyComponents.size() == 0) {
                            new MessageDialog(translator.getText("license.generatedKey.title"), translator.getText("license.generatedKey.msg"),
                                              1, null);
                            return;
                        }

                        Button submitButton = null;
                        Component keyComponent = null;
                        // If several text or list components match, the last one in the list is
                        // used; a Button match only records that a submit button exists.
                        Iterator it = keyComponents.iterator();
                        while (it.hasNext()) {
                            Component current = (Component)it.next();
                            if (current instanceof TextComponent) {
                                keyComponent = current;
                            } else if (current instanceof Button) {
                                submitButton = (Button)current;
                            } else if (current instanceof LicenseListPanel) {
                                keyComponent = current;
                            }
                        }
                        if (keyComponent != null) {
                            if (keyComponent instanceof TextComponent) {
                                // A blank field receives the key alone; otherwise the key is
                                // appended after a comma, so AAA plus key BBB becomes AAA, BBB.
                                if (((TextComponent)keyComponent).getText().trim().equals("")) {
                                    ((TextComponent)keyComponent).setText(key);
                                } else {
                                    ((TextComponent)keyComponent).setText(((TextComponent)keyComponent).getText() + ", " + key);
                                }
                            } else if (keyComponent instanceof LicenseListPanel) {
                                ((LicenseListPanel)keyComponent).addPastedText(key);
                            }
                        }

                        // A submit button among the matches triggers the license pane's close
                        // listener, if it has one.
                        if (submitButton != null) {
                            if (license.getCloseListener() != null) {
                                license.getCloseListener().close();
                            }
                        }
                    } catch (UnknownHostException uhe) {
                        // UnknownHostException and MalformedURLException both extend IOException,
                        // so Java requires them to be caught before it; all four handlers show the
                        // same message.
                        new MessageDialog(translator.getText("license.generateFailed.title"), translator.getText("license.generateFailed.msg"),
                                          0, null);
                    } catch (MalformedURLException e) {
                        new MessageDialog(translator.getText("license.generateFailed.title"), translator.getText("license.generateFailed.msg"),
                                          0, null);
                    } catch (IOException ioe) {
                        new MessageDialog(translator.getText("license.generateFailed.title"), translator.getText("license.generateFailed.msg"),
                                          0, null);
                    } catch (StringIndexOutOfBoundsException bounds) {
                        new MessageDialog(translator.getText("license.generateFailed.title"), translator.getText("license.generateFailed.msg"),
                                          0, null);
                    }
                }
            }
        });
    }

}
