package com.inet.lib.core;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Base for some interaction functions. The central function is the translation system.
 */
public class LibBase {

    /**
     * The one and only instance of the library.
     */
    private static final LibBase instance = new LibBase();

    /**
     * Return the one and only instance of the library.
     * 
     * @return the instance
     */
    public static final LibBase getInstance() {
        return instance;
    }

    private LogHandler logHandler;

    /**
     * Cache of the loaded icons.
     */
    private Map iconCache;

    /**
     * Fast map of all translations.
     */
    private Map translations;

    /**
     * Constructor of the base.
     */
    private LibBase() {
        // The handler must be set before the bundle is loaded so a missing bundle can still be
        // logged.
        logHandler = new DefaultLogHandler();
        iconCache = new Hashtable();
        translations = new Hashtable();
        try {
            ResourceBundle langBundle = ResourceBundle.getBundle("com.inet.lib.core.LanguageResources");
            commitTranslations(langBundle);
        } catch (MissingResourceException mre) {
            // A missing bundle is only logged; msg then returns keys wrapped in '$' until
            // translations are committed.
            logHandler.error(mre.getMessage());
        }
    }

    /**
     * Return the logging handler for the core library.
     * 
     * @return the handler
     */
    public LogHandler getLogHandler() {
        return logHandler;
    }

    /**
     * Set another log handler. Never set the handler to null. It is used many times. If you set it to null the default instance is used.
     * 
     * @param handler the new handler
     */
    public void setLogHandler(LogHandler handler) {
        logHandler = handler;
        // Null is replaced by a new default handler, so getLogHandler never returns null.
        if (logHandler == null) {
            logHandler = new DefaultLogHandler();
        }
    }

    /**
     * Returns the cached icon specified by the given key. The icon is loaded from the "/com/inet/lib/images/" resource folder as an 
     * <CODE>ImageIcon</CODE>. If the icon is not found in the cache, it will be created and placed in the cache before being 
     * returned.
     * 
     * @param key the key
     * @return the image, or null if the key is null or empty
     */
    public ImageIcon getIcon(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        // The first lookup for a key creates the icon and caches it, so later calls return the
        // same instance.
        ImageIcon res = (ImageIcon)iconCache.get(key);
        if (res == null) {
            // The image path is the folder plus the key exactly, so keys must include the file
            // extension.
            res = new ImageIcon(getResource("/com/inet/lib/images/" + key));
            iconCache.put(key, res);
        }

        return res;
    }

    /**
     * Return the class resource.
     * 
     * @param name path
     * @return the resource
     */
    public URL getResource(String name) {
        return getClass().getResource(name);
    }

    /**
     * Shutdown the program. Here can be added much better a shutdown management. Change this if a shutdown is required.
     * 
     * @param status number for the halt of the VM
     */
    public void exit(int status) {
        System.exit(status);
    }

    /**
     * Translate a message. The string will be translated if the translations have been committed with 
     * {@link #commitTranslations(ResourceBundle)}. The key enclosed in '$' will be returned if a translation does not exist.
     * 
     * @param key the key to lookup
     * @param params optional parameters for a parameterized message
     * @return the translation that corresponds to the given key, or the key enclosed in '$' if the key cannot be found
     */
    public String msg(String key, Object... params) {
        String msg = (String)translations.get(key);
        if (msg == null) {
            // A missing key gives "$key$", for example "$save$" for key "save", and params are not
            // applied.
            msg = "$" + key + "$";
        } else if (params != null && params.length > 0) {
            // Only found messages are formatted, so MessageFormat quote rules apply; a single
            // apostrophe must be doubled.
            msg = MessageFormat.format(msg, params);
        }
        return msg;
    }

    /**
     * Commit a resource bundle. The translations are added as a fast map to the translations.
     * 
     * @param resources the bundle
     */
    public void commitTranslations(ResourceBundle resources) {
        Enumeration keys = resources.getKeys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = resources.getString(key);
            // A later commit overwrites earlier values for the same key.
            translations.put(key, value);
        }
    }

}
