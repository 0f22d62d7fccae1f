/*
 * Checks the comma-separated license keys typed into one key field of a ConfigValidator panel and
 * writes the result back into that panel. validate finds the field by its id and asks the
 * ConfigurationManager singleton for a LicenseKeyInfo for each key. It collects one result line
 * per key, plus the licensee names. While it runs, the key field and the validate button are
 * disabled and put in the panel's toggled list with toggling inverted. All of this is undone
 * before the panel's skipping, enforced and read-only flags are set from the valid keys found, and
 * panel.run() is called last.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.i18n.ConfigMessages;

import java.util.ArrayList;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;

/**
 * Handles the key-validation. Asks the {@link ConfigurationManager} if the
 * licensekeys are valid.
 *
 */
public class LicenseValidator {
    /**
     * Id of the key field; validate also builds the ids of the result labels from the found
     * field's id by adding _validationResult and _licensee.
     */
    private String key;

    /**
     * Fetched again from the singleton on each validate call rather than in the constructor.
     */
    private ConfigurationManager configurationManager;

    /**
     * Set by each validate call to the single component found for key; null until the first call
     * gets that far.
     */
    private Component keyField;

    private Button validateButton;

    /**
     * Supplies component lookup and field values, and holds the enforcement flags that validate
     * reads and replaces.
     */
    private final ConfigValidator panel;

    /**
     * Create a new instance of LicenseValidator.
     *
     * @param key the id of the key-field which is checked
     * @param validateButton the button which starts the key-validation
     * @param panel the panel with all the components
     */
    public LicenseValidator(String key, Button validateButton, ConfigValidator panel) {
        super();
        this.key = key;
        this.validateButton = validateButton;
        this.panel = panel;
    }

    /**
     * Validate the key and update the components.
     */
    public void validate() {
        configurationManager = ConfigurationManager.getInstance();
        // Collects one line per checked key, joined by newlines; it stays null only when the key
        // field is empty, so the no-key text is left in the labels.
        String isNotValidMessages = null;

        // The lookup must yield exactly one component; zero or several ends validate silently
        // before anything is disabled, so there is nothing to restore.
        ArrayList<Component> components = panel.findComponents( key, false );

        if( components.size() != 1 ) {
            return;
        }
        keyField = components.get( 0 );
        String keyString = panel.getComponentValue( keyField );

        // Remembered so that select fields are refreshed at the end only when the Plus state has
        // changed.
        boolean oldEnforced = panel.isEnforced();
        // Set by any valid key and passed on as the panel's skipping flag, while Plus and site
        // keys drive the enforced and read-only flags.
        boolean newEnforced = false;
        boolean onePlusLicenseFound = false;
        boolean oneSiteLicenseFound = false;

        // The key field and button stay in the toggled list while disabled; both are removed and
        // the inversion reset only after all labels are written.
        panel.setToggleInverted( true );
        validateButton.setEnabled( false );
        keyField.setEnabled( false );
        panel.getToggledComponents().add( keyField );
        panel.getToggledComponents().add( validateButton );

        LicenseKeyInfo licenseKeyInfo = null;

        String licenseesString = null;

        ArrayList<Component> validationFields = panel.findComponents( keyField.getId() + "_validationResult", true ); //$NON-NLS-1$
        ArrayList<Component> licenseeFields = panel.findComponents( keyField.getId() + "_licensee", true ); //$NON-NLS-1$

        // A null value is treated like an empty entry so the equals and split calls below cannot
        // fail.
        if( keyString == null ) {
            keyString = ""; //$NON-NLS-1$
        }

        // Licensee labels are cleared first, so an empty or all-invalid key list leaves them
        // blank; only Label instances among the found components are written.
        for (int i = 0; i < licenseeFields.size(); i++) {
            if (licenseeFields.get(i) instanceof Label) {
                ((Label) licenseeFields.get(i)).setText(""); //$NON-NLS-1$
            }
        }

        // For an empty key field no keys are checked, and the three license flags all stay false.
        if( keyString.equals("") ) { //$NON-NLS-1$
            for (int i = 0; i < validationFields.size(); i++) {
                if (validationFields.get(i) instanceof Label) {
                    ((Label) validationFields.get(i)).setText(ConfigMessages.getMsg("license.noKeyEntered")); //$NON-NLS-1$
                }
            }
        } else {
            for (int i = 0; i < validationFields.size(); i++) {
                if (validationFields.get(i) instanceof Label) {
                    ((Label) validationFields.get(i)).setText(ConfigMessages.getMsg("license.validating")); //$NON-NLS-1$
                }
            }

            // Keys are split on commas and each one is trimmed, e.g. " K1 ,K2" gives K1 and K2; a
            // field of only blanks still yields one empty key.
            String[] keys = keyString.trim().split( "," ); //$NON-NLS-1$

            // disable all others
            ConfigPane.setAllEnabled( panel.getRequiredComponents(), false );

            // Each key adds exactly one line. That line is the first failing check among expiry,
            // version, IP address and CPU count, or else the license text; a key with no info or
            // an invalid one adds the not-valid text. For K1 expired and K2 a valid Plus key, the
            // labels get the expired text, a newline, then "(Plus) " and K2's license text.
            for( int i = 0; i < keys.length; i++ ) {
                String actKey = keys[i].trim();
                licenseKeyInfo = configurationManager.getLicenseKeyInfo( actKey );
                if( licenseKeyInfo != null && licenseKeyInfo.isValid() ) {
                    if( licenseKeyInfo.isExpired() ) {
                        if( isNotValidMessages == null ) {
                            isNotValidMessages = ConfigMessages.getMsg( "license.isExpired" ); //$NON-NLS-1$
                        } else {
                            isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg( "license.isExpired" ); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    } else if( !licenseKeyInfo.isValidVersion() ) {
                        if( isNotValidMessages == null ) {
                            isNotValidMessages = ConfigMessages.getMsg("license.isNotValidVersion"); //$NON-NLS-1$
                        } else {
                            isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg("license.isNotValidVersion"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    } else if( !licenseKeyInfo.isValidIPAddress() ) {
                        if( isNotValidMessages == null ) {
                            isNotValidMessages = ConfigMessages.getMsg( "license.isNotValidIPAddress" ); //$NON-NLS-1$
                        } else {
                            isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg( "license.isNotValidIPAddress" ); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    } else if( !licenseKeyInfo.isValidCPUCount() ) {
                        if( isNotValidMessages == null ) {
                            isNotValidMessages = ConfigMessages.getMsg( "license.isNotValidCPUCount" ); //$NON-NLS-1$
                        } else {
                            isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg( "license.isNotValidCPUCount" ); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    } else {
                        if( licenseKeyInfo.isValid() ) {
                            if( isNotValidMessages == null ) {
                                isNotValidMessages = (licenseKeyInfo.isPlus() ? "(Plus) " : "") //$NON-NLS-1$ //$NON-NLS-2$
                                        + licenseKeyInfo.getLicenseText();
                            } else {
                                isNotValidMessages = isNotValidMessages + "\n" + (licenseKeyInfo.isPlus() ? "(Plus) " : "") //$NON-NLS-1$ //$NON-NLS-2$
                                        + licenseKeyInfo.getLicenseText();
                            }
                            // One usable key is enough; later invalid keys in the list do not
                            // clear these flags.
                            newEnforced = true;
                            if( licenseKeyInfo.isPlus() ) {
                                onePlusLicenseFound = true;
                            }
                            if( licenseKeyInfo.isSite() ) {
                                oneSiteLicenseFound = true;
                            }
                        } else {
                            if( isNotValidMessages == null ) {
                                isNotValidMessages = ConfigMessages.getMsg( "license.isNotValid" ); //$NON-NLS-1$
                            } else {
                                isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg( "license.isNotValid" ); //$NON-NLS-1$ //$NON-NLS-2$
                            }

                        }
                    }
                } else {
                    if( isNotValidMessages == null ) {
                        isNotValidMessages = ConfigMessages.getMsg( "license.isNotValid" ); //$NON-NLS-1$
                    } else {
                        isNotValidMessages = isNotValidMessages + "\n" + ConfigMessages.getMsg( "license.isNotValid" ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                // Licensee names come from every key that has an info object, even invalid or
                // expired ones; CR-LF line ends are folded to single newlines and the names are
                // joined by newlines.
                if( licenseKeyInfo != null && licenseKeyInfo.getLicensee() != null && licenseKeyInfo.getLicensee().trim().length() > 0 ) {
                    if( licenseesString == null ) {
                        licenseesString = licenseKeyInfo.getLicensee().trim().replaceAll( "\r*\n", "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        licenseesString = licenseesString + "\n" + licenseKeyInfo.getLicensee().trim().replaceAll( "\r*\n", "\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }

            }
        }
        // Replaces the validating text with the collected lines; skipped for an empty field so the
        // no-key text remains.
        if( isNotValidMessages != null ) {
            for (int i = 0; i < validationFields.size(); i++) {
                if (validationFields.get(i) instanceof Label) {
                    ((Label) validationFields.get(i)).setText(isNotValidMessages);
                }
            }
        }

        // An empty string clears the licensee labels when no key named a licensee.
        if( licenseesString == null ) {
            licenseesString = ""; //$NON-NLS-1$
        }
        for (int i = 0; i < licenseeFields.size(); i++) {
            if (licenseeFields.get(i) instanceof Label) {
                ((Label) licenseeFields.get(i)).setText(licenseesString);
            }
        }

        // re-enable key
        validateButton.setEnabled( true );
        keyField.setEnabled( true );
        panel.getToggledComponents().remove( keyField );
        panel.getToggledComponents().remove( validateButton );
        panel.setToggleInverted( false );
        // The flags are replaced, not merged with their previous state, so an empty or fully
        // invalid key list turns all three off.
        panel.setSkipping( newEnforced );
        panel.setEnforced( onePlusLicenseFound );
        panel.setReadOnlyActive( oneSiteLicenseFound );

        // Select fields are refreshed only when the Plus state changes, passing the new state;
        // e.g. going from enforced to no Plus key refreshes with false.
        if( oldEnforced != onePlusLicenseFound ) {
            if( onePlusLicenseFound ) {
                ConfigPane.refreshSelectFields( panel.getSelectOptions(), true );
            } else {
                ConfigPane.refreshSelectFields( panel.getSelectOptions(), false );
            }
        }

        // Called only after all flags above are set.
        panel.run();
    }
}
