/*
 * Requests a trial license key from a remote key service over HTTP and puts the answer into the
 * key field or license list named by targetId. openTrialRequestDialog only opens a type chooser;
 * all the work happens when that chooser closes. Then the chosen type and an IP address read from
 * the panel field named key are checked, the request is sent, the response is read and inserted,
 * and the editor's validator is run again. A bad or loopback IP address and each caught request
 * failure end in a message dialog, with nothing inserted.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.i18n.MessageBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.text.TextComponent;

/**
 * Creates a keyrequest dialog. Adds the key returned from the key server to a ListPanel
 * (LicenseListPanel).
 *
 */
public class TrialKeyRequester {

    /**
     * Used to look up both the IP field and the target components.
     */
    private final ConfigValidator panel;

    /**
     * Id of the field holding the IP address sent with the request.
     */
    private final String key;

    /**
     * Id of the components that receive the key; null means the key is not written into any
     * component.
     */
    private final String targetId;

    /**
     * Its validator, if present, is run again after a key is inserted.
     */
    private final CategorySelectPane editor;

    private final MessageBundle messages;

    /**
     * Kept in a field so the closing listener can read the chosen type.
     */
    private TrialChooserDialog dialog;

    /**
     * Create a new instance of TrialKeyRequester
     *
     * @param messages MessageBundle containing the translations
     * @param panel ConfigValidator containing the needed information (e.g. the IP address)
     * @param editor CategorySelectPane which provides the validator
     * @param key the id of the key-field which is checked
     * @param targetId the id of the component where the key belongs
     */
    public TrialKeyRequester(MessageBundle messages, ConfigValidator panel, CategorySelectPane editor, String key, String targetId) {
        this.messages = messages;
        this.panel = panel;
        this.editor = editor;
        this.key = key;
        this.targetId = targetId;
    }

    /**
     * Tries to request a key from the key server and adds it to the LicenseListPanel. If
     * there is no LicenseListPanel the keys get displayed in a
     * MessageDialog.
     */
    public void openTrialRequestDialog() {
        dialog = new TrialChooserDialog(messages, new WindowPaneListener() {

            private static final long serialVersionUID = 1;

            @Override
            public void windowPaneClosing(WindowPaneEvent e) {
                int type = dialog.getChoosenType();
                // With type 0 nothing is requested; type 2 adds the Plus type parameter below, and
                // any other non-zero type requests without it.
                if (type == 0) {
                    return;
                }

                String result = ""; //$NON-NLS-1$
                StringBuffer urlString = new StringBuffer(
                        "http://www.trialkeys.example/external-services/licensekeyremoterequest_trial.php?ip="); //$NON-NLS-1$
                try {
                    InetAddress localHost = null;
                    // Resolved first because its host name is sent as a query parameter; an
                    // unknown local host ends in the failure dialog.
                    localHost = InetAddress.getLocalHost();

                    ArrayList<Component> components = panel.findComponents(key, false);
                    // Anything other than exactly one IP field ends silently, without a dialog.
                    if (components.size() != 1) {
                        return;
                    }

                    String ip = panel.getComponentValue(components.get(0));
                    if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) { //$NON-NLS-1$
                        new MessageDialog(messages.getMsg("license.noIPSelected.title"), //$NON-NLS-1$
                                messages.getMsg("license.noIPSelected.msg"), //$NON-NLS-1$
                                2);
                        return;
                    }

                    // These two loopback addresses are refused; other 127.x addresses pass this
                    // check.
                    if (ip.equals("127.0.0.1") || ip.equals("127.0.1.1")) { //$NON-NLS-1$ //$NON-NLS-2$
                        new MessageDialog(messages.getMsg("license.localIPNotAllowed.title"), //$NON-NLS-1$
                                messages.getMsg("license.localIPNotAllowed.msg"), //$NON-NLS-1$
                                2);
                        return;
                    }

                    // The IP is appended without encoding; the pattern above limits it to digits
                    // and dots.
                    urlString.append(ip);
                    urlString.append("&version="); //$NON-NLS-1$
                    urlString.append(10);
                    urlString.append("&host="); //$NON-NLS-1$
                    urlString.append(localHost.getHostName());
                    if (type == 2) {
                        urlString.append("&type=Plus"); //$NON-NLS-1$
                    }

                    URLConnection connection = new URL(urlString.toString()).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream connectionStream = connection.getInputStream();
                    // The response may hold at most 512 bytes; reading a 513th byte closes the
                    // stream and throws, which the IOException handler reports as a failed
                    // request.
                    byte[] requestResult = new byte[512];
                    int read = -1;
                    int count = 0;
                    while ((read = connectionStream.read()) != -1) {
                        if (count >= requestResult.length) {
                            connectionStream.close();
                            throw new IOException("Response exceeds " + requestResult.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        requestResult[count] = (byte) read;
                        count++;
                    }
                    connectionStream.close();

                    // Decoded with the platform default charset and not trimmed.
                    result = new String(requestResult, 0, count);

                    // With no target id, or no matching components below, only the generated-key
                    // dialog appears and the response is not written into any component.
                    if (targetId == null) {
                        new MessageDialog(messages.getMsg("license.generatedKey.title"), //$NON-NLS-1$
                                messages.getMsg("license.generatedKey.msg"), //$NON-NLS-1$
                                0);
                        return;
                    }

                    ArrayList<Component> targetComponents = panel.findComponents(targetId, true);
                    if (targetComponents.size() == 0) {
                        new MessageDialog(messages.getMsg("license.generatedKey.title"), //$NON-NLS-1$
                                messages.getMsg("license.generatedKey.msg"), //$NON-NLS-1$
                                0);
                        return;

                    }

                    Button validationButton = null;
                    Component valueField = null;
                    // The last text component or license list found becomes the value field, and a
                    // button among the targets is what allows revalidation.
                    for (Component c : targetComponents) {
                        if (c instanceof TextComponent) {
                            valueField = c;
                        } else if (c instanceof Button) {
                            validationButton = (Button) c;
                        } else if (c instanceof LicenseListPanel) {
                            valueField = c;
                        }
                    }

                    if (valueField != null) {
                        if (valueField instanceof TextComponent) {
                            // A non-empty field gets the key appended after a comma, matching the
                            // comma split in LicenseValidator, e.g. "K1" becomes "K1, K2".
                            if (((TextComponent) valueField).getText().trim().equals("")) { //$NON-NLS-1$
                                ((TextComponent) valueField).setText(result);
                            } else {
                                ((TextComponent) valueField).setText(((TextComponent) valueField).getText() + ", " + result); //$NON-NLS-1$
                            }
                        } else if (valueField instanceof LicenseListPanel) {
                            ((LicenseListPanel) valueField).addLines(result);
                        }
                    }
                    // The validator runs only when the targets include a button, so the field is
                    // checked again with the new key in place.
                    if (validationButton != null && editor.getValidator() != null) {
                        editor.getValidator().validate();
                    }

                } catch (UnknownHostException uhe) {
                    // Each caught failure shows the same generic failure dialog, and any response
                    // read so far is dropped.
                    new MessageDialog(messages.getMsg("license.generateFailed.title"), //$NON-NLS-1$
                            messages.getMsg("license.generateFailed.msg"), //$NON-NLS-1$
                            2);
                } catch (MalformedURLException mfue) {
                    new MessageDialog(messages.getMsg("license.generateFailed.title"), //$NON-NLS-1$
                            messages.getMsg("license.generateFailed.msg"), //$NON-NLS-1$
                            2);
                } catch (IOException ioe) {
                    new MessageDialog(messages.getMsg("license.generateFailed.title"), //$NON-NLS-1$
                            messages.getMsg("license.generateFailed.msg"), //$NON-NLS-1$
                            2);
                } catch (StringIndexOutOfBoundsException fxe) {
                    new MessageDialog(messages.getMsg("license.generateFailed.title"), //$NON-NLS-1$
                            messages.getMsg("license.generateFailed.msg"), //$NON-NLS-1$
                            2);
                }
            }
        });
    }
}
