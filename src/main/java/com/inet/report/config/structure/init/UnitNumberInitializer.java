/*
 * Localizes the unit label of a number property and, for the two row source cache keys, recomputes
 * the key's default from the JVM memory limit. maxMemory reports that limit in megabytes, falling
 * back to half of physical memory when no limit is set.
 */
package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.i18n.Msg;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * PropertyInitializer for {@link UnitNumberProperty}
 */
public class UnitNumberInitializer extends PropertyInitializer<UnitNumberProperty> {

    @Override
    public void initializeProperty( UnitNumberProperty property, Configuration config )
    {
        property.setUnitLabel( MsgAdmin.getInstance().getMsg( property.getUnitLabelKey(), Msg.getThreadLocale() ) );
        long maxMemoryMB = maxMemory();

        if( ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE.equals( property.getConfigKey() ) )
        {
            // setDefault changes the shared ConfigKey, not this property. The value is about a
            // tenth of memory in steps of 10: 4096 MB gives round(40.96)=41, so 410.
            ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE
                    .setDefault( String.valueOf( 10 * (int)Math.round( maxMemoryMB / 100d ) ) );
        }
        if( ConfigKey.ROWSOURCE_CACHE_DISK_SIZE.equals( property.getConfigKey() ) )
        {
            // This gives roughly the memory size rounded to a multiple of 10: 4096 MB gives
            // round(409.6)=410, so 4100.
            ConfigKey.ROWSOURCE_CACHE_DISK_SIZE
                    .setDefault( String.valueOf( 10 * (int)Math.round( maxMemoryMB / 10d ) ) );
        }
    }

    @Override
    public Class<?> getType()
    {
        return UnitNumberProperty.class;
    }

    /**
     * Gets the available maximum memory in Mega Bytes. If there is no maximum memory value set, half of the total available
     * physical memory is returned.
     */
    public static long maxMemory()
    {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Runtime.maxMemory returns Long.MAX_VALUE when the JVM has no heap limit.
        if( maxMemory == Long.MAX_VALUE )
        {
            try
            {
                maxMemory = getTotalPhysicalMemorySize() / 2;
            }
            catch( Throwable ex )
            {
                // Any failure, such as the bean not being the com.sun type, returns 200 directly
                // as megabytes, skipping the conversion below.
                return 200;
            }
        }
        // Integer division truncates. For example, half of 8 GiB is 4294967296 bytes, which gives
        // 4096.
        return maxMemory / 1024 / 1024;
    }

    /**
     * Determine the total available physical memory.
     *
     * @return number of bytes
     */
    private static long getTotalPhysicalMemorySize()
    {
        return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean())
                .getTotalPhysicalMemorySize();
    }

}
