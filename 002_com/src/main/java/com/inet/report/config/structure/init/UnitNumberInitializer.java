package com.inet.report.config.structure.init;

import com.inet.report.config.Configuration;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.i18n.Msg;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Initializer for {@link UnitNumberProperty}.
 *
 */
public class UnitNumberInitializer extends PropertyInitializer
{

    /**
     * Set the unit label depending on the properties unit label key and maybe defaults, depending on the properties config
     * key.
     * 
     * @param property The property to fill.
     * @param configuration The configuration instance that contains the current configuration values.
     */
    public void setUnitLabelAndDefaults( UnitNumberProperty property, Configuration configuration )
    {
        // The defaults set below are static on ConfigKey, so the last call wins for every
        // configuration.
        property.setUnitLabel( MsgAdmin.getInstance().getMsg( property.getUnitLabelKey(), Msg.getThreadLocale() ) );
        final long memoryMB = maxMemory();
        
        if( ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE.equals( property.getConfigKey() ) )
        {
            // Heap cache default is about 10% of max memory, rounded to tens: 1024 MB gives
            // round(10.24)*10 = 100.
            ConfigKey.ROWSOURCE_CACHE_HEAP_SIZE.setDefault( String.valueOf( (int) Math.round( memoryMB / 100d ) * 10 ) );
        }
        if( ConfigKey.ROWSOURCE_CACHE_DISK_SIZE.equals( property.getConfigKey() ) )
        {
            // Disk cache default is about the max memory itself, rounded to tens: 1024 MB gives
            // round(102.4)*10 = 1020.
            ConfigKey.ROWSOURCE_CACHE_DISK_SIZE.setDefault( String.valueOf( (int) Math.round( memoryMB / 10d ) * 10 ) );
        }
    }

    @Override
    public Class<?> getType()
    {
        return UnitNumberProperty.class;
    }
    
    /**
     * Get the maximal memory in MB. If the runtime reports no limit, half of the total physical memory is used.
     * 
     * @return the memory in MB
     */
    public static long maxMemory()
    {
        long memory = Runtime.getRuntime().maxMemory();
        // Long.MAX_VALUE signals the runtime has no heap limit.
        if( memory == Long.MAX_VALUE )
        {
            try
            {
                memory = getTotalPhysicalMemorySize() / 2;
            }
            catch( Throwable thr )
            {
                // Returned already in MB, skipping the byte conversion below.
                return 200; // use default if fails
            }
        }
        // Converts bytes to MB by integer division, truncating the remainder.
        return memory / 1024 / 1024;
    }
    
    /**
     * Get the total physical memory size.
     * 
     * @return the memory in bytes
     */
    private static long getTotalPhysicalMemorySize()
    {
        // The cast needs the com.sun.management bean; if it is absent, the ClassCastException is
        // caught by maxMemory.
        return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
    }
    
    @Override
    public void initializeProperty( ConfigProperty property, Configuration configuration )
    {
        setUnitLabelAndDefaults( (UnitNumberProperty) property, configuration );
    }
}
