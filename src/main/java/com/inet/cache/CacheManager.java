package com.inet.cache;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.internal.MemoryObserver;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.io.File;

import javax.annotation.Nullable;

/**
 * API class for the CacheManager with context specific functions
 *
 */
@InternalApi
public class CacheManager {

    /**
     * Size of a MB.
     */
    private static final int MB = 1024 * 1024;

    /**
     * The size of a guid in the guid pool.
     */
    private static final int GUID_SIZE = Version.getJavaVersion().getMajor() <= 8 ? 112 : 88;

    /**
     * Id for the disk space notification
     */
    private static final GUID diskSpaceNotificationId = GUID.valueOf("ef156vkvawtxp2dflfvlspp1u");

    /**
     * The disk space limit for the notification.
     */
    private static final int DISKSPACE_NOTIFICATION_LIMIT = Math.max( 256, (int)(Runtime.getRuntime().maxMemory()/MB) );

    private CacheManager()
    {
        // hidden
    }

    /**
     * @return the result of the memory check of the memory observer
     */
    public static boolean checkMemory() {
        return MemoryObserver.checkMemory();
    }

    /**
     * Check if enough hard disk memory is available. The directory is the default swap directory.
     *
     * @param minRate the minimum size in byte that should be available
     * @throws IllegalStateException if not enough disk space is available
     */
    public static void checkHardDiskSpace( long minRate ) throws IllegalStateException
    {
        checkHardDiskSpace( minRate, null );
    }

    /**
     * Check if enough hard disk memory is available.
     *
     * @param minRate the minimum size in byte that should be available
     * @param directory the directory
     * @throws IllegalStateException if not enough disk space is available
     */
    public static void checkHardDiskSpace( long minRate, @Nullable File directory ) throws IllegalStateException
    {
        if( directory == null )
        {
            directory = HardDiskExternalDataWriterFactory.getDefaultDir();
        }
        // add some buffer size for files management
        checkHardDiskSpace( directory, (int)( ( minRate + 50000000L ) / 1024 / 1024 ), "disk cache" );
    }

    /**
     * Check if enough hard disk memory is available for the specific component.
     * Note: the parameter minRate is used as fail-safe - an exception is thrown of the available space is not atleast minRate.
     * If we reach the {@link #DISKSPACE_NOTIFICATION_LIMIT} a notification will be published
     * to let the user know about the situation.
     *
     * @param directory the directory of the storage.
     * @param minRate the required size in mb
     * @param componentName the name of the component for the exception, e.g. "report cache"
     * @throws IllegalStateException if not enough disk space is available
     */
    public static void checkHardDiskSpace( File directory, int minRate, String componentName ) throws IllegalStateException
    {
        long freeSpace = HardDiskExternalDataWriterFactory.freeSpace( directory );
        // A zero or negative free space is read as an unknown value, so neither the notification
        // nor the minimum check runs.
        if( freeSpace <= 0 )
        {
            return; // no valid data
        }

        // Round up to nearest integer
        final long freeSpaceInMb = ( freeSpace + MB - 1 ) / MB;
        // Notifications are only touched when a core plugin id exists; the minimum check below
        // runs either way.
        String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
        if( corePluginId != null )
        {
            NotificationManager manager = NotificationManager.getInstance();
            // The limit is the larger of 256 MB and the maximum heap in MB, so a 4096 MB heap
            // raises a warning below 4096 MB free.
            if( freeSpaceInMb < DISKSPACE_NOTIFICATION_LIMIT )
            {
                // The generator always uses the same id, and the anonymous class captures the free
                // space measured by this call.
                manager.registerGenerator( new PermissionNotificationGenerator()
                {

                    @Override
                    public String getPeriodKey()
                    {
                        return null;
                    }

                    @Override
                    public GUID getId()
                    {
                        return diskSpaceNotificationId;
                    }

                    @Override
                    public Notification createNotification()
                    {
                        return new Notification( NotificationManager.I18N.getMsg( "msg.diskspace.title" ),
                                                 NotificationManager.I18N.getMsg( "msg.diskspace",
                                                                                  Long.valueOf( freeSpaceInMb ) ) );
                    }
                } );
            } else
            {
                // Once space is back above the limit, the generator is removed and its state
                // cleared, so a later shortage can raise the notice again.
                manager.unregisterGenerator( diskSpaceNotificationId );
                manager.clearGeneratorState( diskSpaceNotificationId );
            }
        }
        // Checked after the notification update so a failing call still leaves the warning
        // registered.
        if( freeSpaceInMb < (long)minRate )
        {
            throw new IllegalStateException(
                    "Not enough free disk space. " + minRate + " MB is minimum for " + componentName + ". Current free space is: " + freeSpaceInMb
                            + " MB Location: " + directory );
        }
    }

    /**
     * Disable the memory observer.
     */
    public static void stopMemoryObserver()
    {
        MemoryObserver.stopMemoryObserver();
    }

    /**
     * Add a listener.
     *
     * @param listener the listener to add
     */
    public static void addMemoryListener( MemoryListener listener )
    {
        MemoryObserver.addMemoryListener( listener );
    }

    /**
     * @return the combined memory size of all registered {@link MemorySize} and the Guid pool
     */
    public static long getMemorySize() {
        // Each pooled GUID is counted at a fixed size that depends on the Java major version: 112
        // bytes up to Java 8, otherwise 88.
        return MemoryObserver.getMemorySize() + GUID.getPoolCount() * GUID_SIZE;
    }

}
