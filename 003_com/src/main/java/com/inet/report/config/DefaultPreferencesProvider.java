/*
 * Supplies the Preferences nodes at ConfigurationManager.PREF_NODE_PATH for the system scope (1)
 * and user scope (2), passing readability and writability checks to ConfigurationManager's static
 * methods.
 */
package com.inet.report.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class implements the default version of a PreferencesProvider. 
 * 
 */
class DefaultPreferencesProvider implements PreferencesProvider {

    /**
     * The system node is returned only when it is readable and either already exists or is
     * writeable; otherwise a SecurityException is thrown.
     */
    public Preferences getPreferences(int scope) throws SecurityException {
        if (scope == 1) {
            if (isReadable(scope)) {
                try {
                    Preferences root = PreferencesUtils.systemRoot();
                    
                    if (root.nodeExists(ConfigurationManager.PREF_NODE_PATH)) {
                        return root.node(ConfigurationManager.PREF_NODE_PATH);
                    }
                    
                    // the preferences path does not exist, but is writeable - return it to create and use it
                    if (isWriteable(scope)) {
                        // node() creates a missing path, so this is done only when writeable.
                        return root.node(ConfigurationManager.PREF_NODE_PATH);
                    }
                } catch (BackingStoreException e) {
                    // A BackingStoreException falls through to the SecurityException below.
                    BaseUtils.printStackTrace(e);
                }
            }
            
            throw new SecurityException("cannot read from system prefs");
        } else if (scope == 2) {
            // User scope gets no readability check, and node() creates the path if missing.
            return PreferencesUtils.userRoot().node(ConfigurationManager.PREF_NODE_PATH);
        } else {
            // Temporary scope 4 is kept in memory by ConfigurationManager and has no node here.
            throw new IllegalArgumentException("trying to sync to non-persistent scope "+scope);
        }
    }
    
    public boolean isReadable(int scope) {
        return ConfigurationManager.isReadable(scope);
    }
    
    public boolean isWriteable(int scope) {
        return ConfigurationManager.isWriteable(scope);
    }
}
