/*
 * Wraps a ConfigurationStore under a scope and name, reading and writing string keys through it
 * and reporting changes to ConfigurationManager. put and putAll write values, stamp a timestamp
 * key with the current time, and then notify listeners of the modified keys, while clear sends a
 * TYPE_CLEAR change. Most reads catch IllegalStateException from the store and fall back to null
 * or empty results, and getProperties hides the timestamp key. Equality compares scope, name,
 * description and visible properties, while ordering uses the name only.
 */
package com.inet.report.config;

import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ConfigTableModel;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * 
 * represents a Configuration
 * 
 */
public class Configuration implements Comparable {

    /**
     * Scope values are distinct bits: 1, 2 and 4.
     */
    public final static int SCOPE_SYSTEM= 1;

    public final static int SCOPE_USER  = 2;

    public final static int SCOPE_TEMP  = 4;
    
    public static final String NAME_TEMP = "<temp copy>"; //$NON-NLS-1$
    

    /**
     * Removed from getProperties; timestamp is rewritten on every change, so hiding it keeps
     * copies comparable.
     */
    private static final ArrayList<String> HIDDEN_KEYS = new ArrayList<String>();

    static {
        HIDDEN_KEYS.add("timestamp"); //$NON-NLS-1$
    }

    /**
     * The description is stored as an ordinary key, so it also appears in getProperties.
     */
    private static String DESCRIPTION_KEY = "config.description"; //$NON-NLS-1$

    private ConfigurationStore store;
    
    private String name;

    private int scope;

    Configuration(ConfigurationStore store, int scope, String name) {
        this.name=name;
        this.scope=scope;
        this.store=store;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the scope.
     */
    public int getScope() {
        return scope;
    }

    /**
     * A store failure yields null, the same as a missing key.
     */
    public String get(String key){
        try {
            return store.get(key, null);
        } catch (IllegalStateException e) {
            BaseUtils.paranoid(e);
            return null;
        }
    }
    
    public String get(String key, String def){
        try {
            return store.get(key, def);
        } catch (IllegalStateException e) {
            BaseUtils.paranoid(e);
            // On a store failure this returns null, not def.
            return null;
        }
    }
    
    public void put(String key, String value) {
        String store1=store.get(key, null);
        // An unchanged value, or null for an absent key, returns early: no write, no timestamp and
        // no event.
        if ((value != null && value.equals(store1)) || (value == null && store1 == null))
            return;
        // A null value removes the key.
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
        store.put("timestamp", String.valueOf(System.currentTimeMillis()));//$NON-NLS-1$
        // Listeners are notified only for a non-null key.
        if (key != null) {
            notifyKeysChanged(Arrays.asList(new String[]{key}));
        }
    }
    
    
    
    public Properties getProperties(){
        Properties p = new Properties();
        try {
            try {
                String[] keys = store.keys();
                for (int i=0; i<keys.length; i++){
                    String key = keys[i];
                    // A key that disappears between keys() and get reads as "".
                    p.put(key, store.get(key, "")); //$NON-NLS-1$
                }
            } catch (BackingStoreException e) {
                // A listing failure is logged and the result stays empty; hidden keys are still
                // removed.
                BaseUtils.error(e);
            }
            for (String hiddenKey : HIDDEN_KEYS) {
                p.remove(hiddenKey);
            }
        } catch (IllegalStateException e) {
            BaseUtils.paranoid(e);
        }
        return p;
    }
    
    public String toString(){
        return ConfigDisplay.toString(getScope(), getName());
    }
    
    public void putAll(Map map){
        putAll(map, false);
    }
    
    /**
     * Every entry is written without comparing old values, so each key is reported even if
     * unchanged. Keys and values must be Strings. The import dialog runs before listeners are
     * notified.
     */
    public void putAll(Map map, boolean isImportDialog){
        List<String> keys = new ArrayList<String>(); 
        for (Object obj : map.keySet()){
            store.put((String)obj, (String)map.get(obj));
            if (obj != null) {
                keys.add((String)obj);
            }
        }
        store.put("timestamp", String.valueOf(System.currentTimeMillis())); //$NON-NLS-1$
        if (isImportDialog) {
            showImportDialog();
        }
        notifyKeysChanged(keys);
    }

    protected void showImportDialog() {
        ConfigurationImportChecker checker = new ConfigurationImportChecker(true, 
                                                                                      getScope(), 
                                                                                      getName(), 
                                                                                      getDescription());
        checker.checkForDLLs(this);
        ConfigTableModel tableModel = checker.initTableModel();
        tableModel.setDataSourceOption(2);
        tableModel.setImportOption(4);
        checker.createDataSources();
    }

    public String getDescription() {
        return get(DESCRIPTION_KEY);
    }
    
    public void setDescription(String description) {
        put(DESCRIPTION_KEY, description);
    }

    public boolean equals(Object o) {
        if( !(o instanceof Configuration)) {
            return false;
        }
        Configuration configuration = (Configuration)o;
        // Description is compared null-safely; name and properties are compared with equals.
        return configuration.getScope() == getScope()
            && configuration.getName().equals(getName())
            && (configuration.getDescription() == null ? getDescription() == null : configuration.getDescription().equals(getDescription()))
            && configuration.getProperties().equals(getProperties());
    }

    public int compareTo(Object o) {
        if (!(o instanceof Configuration)){
            // A non-Configuration argument is compared by its toString text.
            return getName().compareTo(o.toString()); 
        }
        Configuration c = (Configuration)o;
        return getName().compareTo(c.getName());
    }

    public void clear() {
        try {
            store.clear();
            // The TYPE_CLEAR event is sent only when clearing succeeds; on BackingStoreException
            // it is only logged.
            notifyChange(ConfigurationChangeEvent.TYPE_CLEAR);
        } catch (BackingStoreException e) {
            BaseUtils.error(e);
        }
    }

    public boolean isEmpty() {
        try {
            // A store failure reports the configuration as empty.
            return store.keys().length == 0;
        } catch (BackingStoreException e) {
            BaseUtils.error(e);
            return true;
        } catch (IllegalStateException e) {
            BaseUtils.paranoid(e);
            return true;
        }
    }

    public void flush() throws BackingStoreException {
        // A temp scope is never written; otherwise flush happens before sync.
        if (getScope() == SCOPE_TEMP) {
            BaseUtils.paranoid("flushing a temp configuration has no effect!");//$NON-NLS-1$
            return;
        }
        store.flush();
        store.sync();
    }
    
    void sync() throws BackingStoreException{
        // Temp scopes skip sync silently, unlike flush, which logs.
        if (getScope() == SCOPE_TEMP) {
            return;
        }
        store.sync();
    }
    
    protected void notifyChange(int type){
        ConfigurationManager.getInstance().notifyChanged(this, type);
    }

    protected void notifyKeysChanged(List<String> keys) {
        ConfigurationManager.getInstance().notifyModified(this, keys);
    }

}
