package com.inet.adhoc.server.model;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.PasswordData;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * represents a data view
 *
 * @see DataViewVO
 */
public class DataView extends DataViewVO {
    /**
     * flag for valid.
     */
    private boolean valid = true;

    /**
     * counter of created keys
     */
    private static final AtomicInteger keyCounter = new AtomicInteger();

    /**
     * key used to identify this objects
     */
    private String key;

    
    /**
     * Null when the name is not localized; getDisplayName then uses the logical name.
     */
    private LocalizedString displayName2;
    
    private LocalizedString displayDescription;

    /**
     * the last modification time of the resource.
     */
    private final long lastModified;
    
    /**
     * names of password protected datasources
     */
    private List<String> passwordNames = new ArrayList<>();
    /**
     * @param name The logical name as used by the engine
     * @param displayName The translated name
     * @param url The url to the resource
     * @param lastModified last modifications time
     */
    public DataView(String name, String displayName, URL url, long lastModified) {
        super(name, displayName, url);
        this.lastModified = lastModified;
        // The key is "DataView" plus a counter shared by all instances in this JVM, so two views
        // built from the same name still get distinct keys, e.g. the first two objects get
        // "DataView0" and "DataView1".
        key = "DataView"+Integer.toString(keyCounter.getAndIncrement());
    }
    
    
    /**
     * @param name The logical name as used by the engine
     * @param displayName The translated name
     */
    public DataView(String name, String displayName) {
        super(name, displayName);
        // Views built without a resource URL report zero as their modification time.
        this.lastModified = 0;
        key = "DataView"+Integer.toString(keyCounter.getAndIncrement());
    }

    

    /**
     * set the display name. might be null if not localized.
     * @param displayName2 the display name 2
     */
    public void setDisplayName(LocalizedString displayName2) {
        this.displayName2 = displayName2;
    }
    
    /**
     * set the translated description. might be null if not localized.
     * @param displaDescription the displaDescription
     */
    public void setDisplayDescription(LocalizedString displaDescription) {
        this.displayDescription = displaDescription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName(Locale locale) {
        // Falls back to the logical name when no localized name was set or when no translation
        // matches the locale.
        return displayName2!=null ? displayName2.translate(locale, getName() ) : getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayDescription(Locale locale) {
        String displaDescription = "";
        if (displayDescription != null) {
            // The base description is only the fallback for the translation; without a localized
            // description the result is the empty string, never null.
            displaDescription = displayDescription.translate(locale, super.getDisplayDescription(locale));
        }
        return displaDescription;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DataViewVO copy() {
        // Returns this same instance rather than a new object, so any change made through the
        // returned value also changes this view.
        return this;
    }

    /**
     * check if all passwords are available
     * @param passwordData all passwords
     * @return the name of the first missing password 
     */
    public String getMissingPassword(PasswordData passwordData) {
        // Names are checked in the order they were added, and the first one without a password is
        // returned; null means every name has one, including when no names were added.
        if(passwordNames.size() > 0) {
            for(String name : passwordNames) {
                if(passwordData.getPassword( name ) == null) {
                    return name;
                }
            }
        }
        return null;
    }


    /**
     * @return return the number of password
     */
    public int getPasswordCount() {
        return passwordNames.size();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey() {
        return key;
    }


    /**
     * is this a valid data view?
     * @return true: yes
     */
    public boolean isValid() {
        return valid;
    }

    
    /**
     * set the valid flag
     * @param valid the valid
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the last modification time
     */
    public long getLastModified() {
        return lastModified;
    }


    /**
     * add a password reference
     * @param passwordName the passwordName
     */
    public void addPasswordName(String passwordName) {
        // Duplicates are not filtered, so one name added twice counts twice in getPasswordCount.
        passwordNames.add(passwordName );
    }
}
