/*
 * Validates one or more license keys entered in a single field of the configuration panel and
 * reflects the outcome in the panel. `validate` finds the key field by id, locks it and the
 * validate button, and checks each comma-separated key through the shared `ConfigurationManager`.
 * It collects one message per key and the licensees into labels found by id suffix. Flags from the
 * valid keys then switch the panel's modes and enabled groups before it is unlocked and refreshed.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.i18n.Localizer;

import java.util.ArrayList;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;

/**
 * Validates the entered license keys and updates the panel
 */
public class CloseListener {
    /**
     * Id searched with `findComponents` to locate the key field; nothing happens in `validate`
     * unless exactly one component matches it.
     */
    private String licenseKey;

    /**
     * Fetched anew at the start of every `validate` call rather than in the constructor.
     */
    private ConfigurationManager configManager;

    /**
     * contains the value of license to examine
     */
    private Component keyField;

    /**
     * Panel that owns the key field, the result labels and the mode flags that `validate` reads
     * and updates.
     */
    private final ConfigValidator panel;

    /**
     * button that starts the validation
     */
    private Button validateButton;

    /**
     * Only stores references; the key field itself is resolved on each `validate` call, so the
     * panel may rebuild its components between calls.
     */
    public CloseListener(String licenseKey, Button validateButton, ConfigValidator panel) {
        this.licenseKey = licenseKey;
        this.validateButton = validateButton;
        this.panel = panel;
    }

    /**
     * validates the license keys, shows the result and updates the state of the panel.
     * The key field is locked while validating.
     */
    public void validate() {
        // Singleton manager that turns each key string into a `LicenseKeyInfo`.
        configManager = ConfigurationManager.getInstance();

        // Stays empty when the field's value is null, so a null value is handled like an empty
        // field.
        String keyText = "";

        // find the license key field
        ArrayList<Component> comps = panel.findComponents(licenseKey, false);

        // if there is only one license key field
        if (comps.size() == 1) {
            // Remembered in the field so the lookups below can derive the result and licensee
            // label ids from its id.
            keyField = comps.get(0);
            keyText = panel.getComponentValue(keyField);

            // store current first group state
            boolean bFirstGroupEnabled = panel.isFirstGroupEnabled();

            // lock the panel for changes
            panel.setLockedMode(true);

            // disable license key field, license key validator button
            validateButton.setEnabled(false);
            // Field and button stay disabled and in the read-only list until the checks finish;
            // both are re-enabled at the end of the method.
            keyField.setEnabled(false);

            // Put into the read-only list only for the duration of the validation and removed
            // again before the panel is unlocked.
            panel.getReadOnlyComponents().add(keyField);
            panel.getReadOnlyComponents().add(validateButton);

            // Flags OR-ed over every key that passes all checks; one plus, cluster or site key is
            // enough to set them for the whole field.
            boolean plus = false;
            boolean valid = false;
            boolean cluster = false;
            boolean site = false;
            // Group number of the last valid cluster key that has one; stays null if there is none
            // and is passed to `setLastKey`.
            String clusterGroupName = null;
            String log = null;
            String licensee = null;
            // Kept outside the loop so the licensee check after the status checks uses the info of
            // the current key.
            LicenseKeyInfo keyInfo = null;

            // find the license key validation result fields
            ArrayList<Component> validationResult = panel.findComponents(keyField.getId() + "_validationResult", true);

            // Labels whose id is the key field id plus "_licensee"; they are emptied first so an
            // earlier result never shows beside a new one.
            ArrayList<Component> licenseeField = panel.findComponents(keyField.getId() + "_licensee", true);
            if (keyText == null) {
                keyText = "";
            }

            //clear licensee field
            for (int i = 0; i < licenseeField.size(); i++) {
                if (licenseeField.get(i) instanceof Label) {
                    Label jName = (Label)licenseeField.get(i);
                    jName.setText("");
                }
            }

            // Only a truly empty string takes this branch; a blank entry such as " " goes to the
            // other branch and is checked as one empty key.
            if (keyText.equals("")) {
                // licence key is empty
                for (int i = 0; i < validationResult.size(); i++) {
                    if (validationResult.get(i) instanceof Label) {
                        Label jName = (Label)validationResult.get(i);
                        jName.setText(Localizer.translate("license.noKeyEntered"));
                    }
                }
            } else {
                // licence key is not empty

                // indicates to user, that the license is validating
                for (int i = 0; i < validationResult.size(); i++) {
                    if (validationResult.get(i) instanceof Label) {
                        Label jName = (Label)validationResult.get(i);
                        jName.setText(Localizer.translate("license.validating"));
                    }
                }

                // Example: "A, B" splits into "A" and " B", and each part is trimmed before
                // lookup; a text with no comma yields one key.
                String[] validateKeys = keyText.trim().split(",");

                // All editable fields are disabled before the keys are checked.
                ConfigPanel.setEnabledAll(panel.getEditableComponents(), false); // disables all editable fields

                // Run through all given keys
                for (int keyNumber = 0; keyNumber < validateKeys.length; keyNumber++) {
                    String tmpKey = validateKeys[keyNumber].trim();

                    // Checks run in a fixed order (expired, version, IP address, CPU count), and
                    // the first failure decides the message. Every path appends exactly one
                    // message, so the nth line of the log belongs to the nth key.
                    keyInfo = configManager.getLicenseKeyInfo(tmpKey);
                    if (keyInfo!=null && keyInfo.isValid()) {
                        // was key is still valid
                        if (keyInfo.isExpired()) {
                            // key is expired
                            if (log == null) {
                                log = Localizer.translate("license.isExpired");
                            } else {
                                log += "\n" + Localizer.translate("license.isExpired");
                            }
                        } else {
                            // key is not expired
                            if (!keyInfo.isValidVersion()) {
                                // key is for a older/newer version
                                if (log == null) {
                                    log = Localizer.translate("license.isNotValidVersion");
                                } else {
                                    log += "\n" + Localizer.translate("license.isNotValidVersion");
                                }
                            } else {
                                if (!keyInfo.isValidIPAddress()) {
                                    // key is for a different IP
                                    if (log == null) {
                                        log = Localizer.translate("license.isNotValidIPAddress");
                                    } else {
                                        log += "\n" + Localizer.translate("license.isNotValidIPAddress");
                                    }
                                } else {
                                    if (!keyInfo.isValidCPUCount()) {
                                        // key is for a different amount of cpu's
                                        if (log == null) {
                                            log = Localizer.translate("license.isNotValidCPUCount");
                                        } else {
                                            log += "\n" + Localizer.translate("license.isNotValidCPUCount");
                                        }
                                    } else {
                                        // Reached only when the key is valid, not expired, and
                                        // matches version, IP address and CPU count.
                                        if (keyInfo.isValid()) {
                                            // key is valid
                                            if (log == null) {
                                                // Example: a valid plus key followed by an expired
                                                // key gives "(Plus) " plus the license text, then a
                                                // newline and the translated expired message.
                                                log = (keyInfo.isPlus() ? "(Plus) " : "") + keyInfo.getLicenseText();
                                            } else {
                                                log += "\n" + (keyInfo.isPlus() ? "(Plus) " : "") + keyInfo.getLicenseText();
                                            }
                                            valid = true;
                                            // A later valid cluster key with a group number
                                            // overwrites the name taken from an earlier one.
                                            if (keyInfo.getGroupNumber() != null) {
                                                if (keyInfo.isCluster()) {
                                                    clusterGroupName = keyInfo.getGroupNumber();
                                                }
                                            }

                                            if (keyInfo.isPlus()) {
                                                plus = true;
                                            }
                                            if (keyInfo.isCluster()) {
                                                cluster = true;
                                            }
                                            if (keyInfo.isSite()) {
                                                site = true;
                                            }
                                        } else {
                                            // key is not valid
                                            if (log == null) {
                                                log = Localizer.translate("license.isNotValid");
                                            } else {
                                                log += "\n" + Localizer.translate("license.isNotValid");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // key is not valid
                        if (log == null) {
                            log = Localizer.translate("license.isNotValid");
                        } else {
                            log += "\n" + Localizer.translate("license.isNotValid");
                        }
                    }
                    // Licensee output
                    if (keyInfo!=null && keyInfo.getLicensee() != null && keyInfo.getLicensee().trim().length() > 0) {
                        if (licensee == null) {
                            // Runs of carriage returns before a line feed are reduced to a single
                            // "\n", so licensee texts ending lines with "\r\n" display like the
                            // others.
                            licensee = keyInfo.getLicensee().trim().replaceAll("\r*\n", "\n");
                        } else {
                            licensee += "\n" + keyInfo.getLicensee().trim().replaceAll("\r*\n", "\n");
                        }
                    }
                }
            }

            // show the validation messages
            if (log != null) {
                // Log is null only when the field was empty, because a non-empty text always
                // yields at least one key and one message. In that case the "no key entered" text
                // set earlier stays.
                for (int i = 0; i < validationResult.size(); i++) {
                    if (validationResult.get(i) instanceof Label) {
                        Label jName = (Label)validationResult.get(i);
                        jName.setText(log);
                    }
                }
            }

            // Empty rather than null so the labels are cleared when no key carries a licensee.
            if(licensee == null) {
            	licensee = "";
            }
            
            // show the licensees
            for (int i = 0; i < licenseeField.size(); i++) {
                if (licenseeField.get(i) instanceof Label) {
                    Label jName = (Label)licenseeField.get(i);
                    jName.setText(licensee);
                }
            }

            // enables license key field, license key validator button
            validateButton.setEnabled(true);
            keyField.setEnabled(true);

            panel.getReadOnlyComponents().remove(keyField);
            panel.getReadOnlyComponents().remove(validateButton);

            // remove the locking of the panel for changes
            panel.setLockedMode(false);

            // Read-only mode follows whether at least one key passed every check.
            panel.setReadOnlyMode(valid);

            panel.setFirstGroupEnabled(plus);
            panel.setExpertEnabled(cluster);
            panel.setAdvancedEnabled(site);

            // Receives null when no valid cluster key had a group number.
            panel.setLastKey(clusterGroupName);

            // if first group state has changed
            if (bFirstGroupEnabled != plus) {
                if (plus) {
                    // enable first group
                    ConfigPanel.setEnabledAll(panel.getComboEntries(), true);
                } else {
                    // disable first group
                    ConfigPanel.setEnabledAll(panel.getComboEntries(), false);
                }
            }

            // Called last, after all mode and group flags are set.
            panel.updateComponents();
        }
    }
}
