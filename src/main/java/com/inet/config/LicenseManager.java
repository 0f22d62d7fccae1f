package com.inet.config;

import com.inet.annotations.InternalApi;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

/**
 * Holder for the License Listeners
 */
@InternalApi
public class LicenseManager
{
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the instance of the License Manager
     */
    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Add a LicenseListener
     *
     * @param listener which need to be called
     */
    public void addLicenseListener( LicenseListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Notify all LicenseListener
     */
    void notifyListeners()
    {
        // Listeners run asynchronously on the common pool, one after another. If one of them
        // throws, the rest are skipped.
        ForkJoinPool.commonPool().execute( () -> {
            // The license is read when the task runs, not when notify is called.
            LicenseInfo licenseInfo = ConfigKeyParser.getCurrent();
            // The iteration works on a snapshot, so listeners added during this run are not
            // called.
            for( LicenseListener listener : listeners )
            {
                listener.licenseChanged( licenseInfo );
            }
        } );
    }

}
