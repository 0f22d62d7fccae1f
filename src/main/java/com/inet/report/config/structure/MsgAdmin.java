package com.inet.report.config.structure;

import com.inet.report.config.structure.model.DefaulMessageProvider;
import com.inet.report.config.structure.model.MessageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Collect message providers
 *
 */
public class MsgAdmin {

    // List of all message providers
    private List<MessageProvider> messageProvider;

    private static MsgAdmin instance;

    MsgAdmin() {
        messageProvider = new ArrayList<MessageProvider>( 8 );

        ClassLoader loader = getClass().getClassLoader();
        // The order of the bundles sets lookup priority: the first bundle that holds the key wins.
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessages", loader ) ); //$NON-NLS-1$
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessagesTooltips", loader ) ); //$NON-NLS-1$
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigClientMessages", loader ) ); //$NON-NLS-1$
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigServerMessages", loader ) ); //$NON-NLS-1$
    }

    /**
     * Iterate over all message providers and return the key value, which is the first one with the defined key
     * 
     * @param key the resource key
     * @param locale the {@link Locale}
     * @param arguments optional arguments
     * @return the key value
     * @see MessageProvider#getMessage(String, Locale, Object...)
     */
    public synchronized String getMsg( String key, Locale locale, Object... arguments ) {
        for( MessageProvider provider : messageProvider ) {
            // Casting to Object[] passes the varargs array through as the argument list instead of
            // wrapping it in another array.
            String msg = provider.getMessage( key, locale, (Object[])arguments );
            if( msg != null ) {
                return msg;
            }
        }
        // A key that no provider resolves comes back as "$key$", e.g. "$license.noKeyEntered$", so
        // a missing text stays visible instead of being null.
        return "$" + key + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Iterate over all message providers and return the key value, which is the first one with the defined key
     * 
     * @param key the resource key
     * @param locale the {@link Locale}
     * @param control the resource bundle control
     * @param arguments optional arguments
     * @return the key value
     */
    public synchronized String getMsg( String key, Locale locale, ResourceBundle.Control control, Object... arguments ) {
        for( MessageProvider provider : messageProvider ) {
            String msg = provider.getMessage( key, locale, control, arguments );
            if( msg != null ) {
                return msg;
            }
        }
        return "$" + key + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Iterate over all message providers and return the key value, which is the first one with the defined key
     * 
     * @param key the resource key
     * @param arguments optional arguments
     * @return the key value
     * @see MessageProvider#getMessage(String, Locale, Object...)
     */
    public synchronized String getMsg( String key, Object... arguments ) {
        for( MessageProvider provider : messageProvider ) {
            // Uses the JVM default locale, not the locale of any client request.
            String msg = provider.getMessage( key, Locale.getDefault(), arguments );
            if( msg != null ) {
                return msg;
            }
        }
        return "$" + key + "$"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Adds a message provider at the end of the list
     * 
     * @param provider the provider
     * @throws NullPointerException if provider is null
     */
    public synchronized void addProvider( MessageProvider provider ) {
        if( provider == null ) {
            throw new NullPointerException( "MessageProvider cannot be null!" ); //$NON-NLS-1$
        }
        // Appended providers have lower priority than the built-in bundles; duplicates are not
        // rejected.
        messageProvider.add( provider );
    }

    /**
     * Remove a message provider
     * 
     * @param provider the provider
     * @throws NullPointerException if provider is null
     */
    public synchronized void removeProvider( MessageProvider provider ) {
        if( provider == null ) {
            throw new NullPointerException( "MessageProvider cannot be null!" ); //$NON-NLS-1$
        }
        // Only the first equal instance is removed.
        messageProvider.remove( provider );
    }

    /**
     * Return the instance of {@link MsgAdmin}. If not exists, instantiates it.
     * 
     * @return the instance
     */
    public static synchronized MsgAdmin getInstance() {
        if( instance == null ) {
            instance = new MsgAdmin();
        }
        return instance;
    }

    /**
     * Get all registered message providers.
     * 
     * @return copy of the messageProvider
     */
    protected List<MessageProvider> getAllMessageProvider() {
        // The copy is made without taking the lock, so it can race with addProvider.
        return new ArrayList<MessageProvider>( messageProvider );
    }

}
